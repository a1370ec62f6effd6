/*
 * start passes the challenge kind, email, password and hguid as extras. onCreate wires the buttons
 * and gives the extras to a QuickfixTwoFAPresenter, which calls back into this view through
 * TwoFAView. onChallenge records the kind that later submissions use. The select methods are
 * called by the buttons and forward to the presenter, and the on and show methods are the
 * presenter's callbacks, which update the prompt, status line, code field and progress.
 */
package com.evrinor.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.evrinor.android.R;
import com.evrinor.android.api.BzAPIException;
import com.evrinor.android.presenters.QuickfixTwoFAPresenter;
import com.evrinor.android.presenters.TwoFAPresenter;
import com.evrinor.android.utils.PreferencesUtil;
import com.evrinor.android.views.TwoFAView;

/**
 * The second factor of sign-in: asks for the code sent by SMS or shown by an authenticator app
 * and hands it to the presenter, which signs in.
 */
public class TwoFactorAuthActivity extends BaseThemedActivity implements TwoFAView {
    private static final String EXTRA_CHALLENGE = "CHALLENGE";
    private static final String EXTRA_EMAIL = "EMAIL";
    private static final String EXTRA_PASSWORD = "PASSWORD";
    private static final String EXTRA_HGUID = "HGUID";

    private TwoFAPresenter mPresenter;
    /**
     * Stays NONE until the presenter calls onChallenge, and is sent with every submitted code.
     */
    private TwoFAPresenter.ChallengeKind mChallengeKind = TwoFAPresenter.ChallengeKind.NONE;

    private TextView mPromptView;
    private TextView mStatusView;
    private EditText mCodeView;
    private SwitchCompat mTrustDeviceSwitch;
    private Button mSubmitButton;
    private Button mResendButton;
    private View mProgressView;

    /**
     * The password travels as a plain intent extra so that the presenter can finish the sign-in.
     */
    public static void start(Activity activity, TwoFAPresenter.ChallengeKind challengeKind, String email,
                             String password, String hguid) {
        Intent intent = new Intent(activity, TwoFactorAuthActivity.class);
        intent.putExtra(EXTRA_CHALLENGE, challengeKind);
        intent.putExtra(EXTRA_EMAIL, email);
        intent.putExtra(EXTRA_PASSWORD, password);
        intent.putExtra(EXTRA_HGUID, hguid);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_factor_auth);
        mPromptView = findViewById(R.id.two_factor_prompt_text_view);
        mStatusView = findViewById(R.id.two_factor_status_text_view);
        mCodeView = findViewById(R.id.two_factor_code_edit_text);
        mTrustDeviceSwitch = findViewById(R.id.two_factor_trust_device_switch);
        mSubmitButton = findViewById(R.id.two_factor_submit_button);
        mResendButton = findViewById(R.id.two_factor_resend_button);
        mProgressView = findViewById(R.id.two_factor_progress);

        mSubmitButton.setOnClickListener(v -> selectSendCode(mCodeView.getText().toString().trim()));
        mResendButton.setOnClickListener(v -> selectResendCode());
        findViewById(R.id.two_factor_other_user_button).setOnClickListener(v -> selectSignInAsOtherUser());

        Intent intent = getIntent();
        // A missing or non-enum extra gives null, which becomes NONE below.
        TwoFAPresenter.ChallengeKind kind = (TwoFAPresenter.ChallengeKind) intent.getSerializableExtra(EXTRA_CHALLENGE);
        // The presenter is created after all the views are found, because it calls back into this
        // view as soon as onRequest runs.
        mPresenter = new QuickfixTwoFAPresenter(this);
        // The presenter keeps the password and hguid for finishLogin, so this comes first.
        mPresenter.onRequest(kind == null ? TwoFAPresenter.ChallengeKind.NONE : kind,
                intent.getStringExtra(EXTRA_EMAIL), intent.getStringExtra(EXTRA_PASSWORD),
                intent.getStringExtra(EXTRA_HGUID));
    }

    @Override
    public void selectSendCode(String code) {
        if (TextUtils.isEmpty(code)) {
            mCodeView.setError(getString(R.string.error_field_required));
            return;
        }
        // "Trust this device" is also a saved-login option: StartAuthActivity reads it.
        PreferencesUtil.setTrustThisDevice(this, mTrustDeviceSwitch.isChecked());
        mPresenter.submitVerificationCode(mChallengeKind, code, mTrustDeviceSwitch.isChecked(), this);
    }

    @Override
    public void selectSignInAsOtherUser() {
        mPresenter.signInAsOtherUser(this);
        finish();
    }

    @Override
    public void selectResendCode() {
        mPresenter.requestVerificationCodeResend();
    }

    @Override
    public void showError(BzAPIException apiException) {
        onVerificationCodeMismatch();
    }

    @Override
    public void showProgress(boolean enable) {
        mProgressView.setVisibility(enable ? View.VISIBLE : View.GONE);
        mSubmitButton.setEnabled(!enable);
        mResendButton.setEnabled(!enable);
    }

    @Override
    public void onChallenge(TwoFAPresenter.ChallengeKind challengeKind) {
        mChallengeKind = challengeKind;
        boolean sms = challengeKind == TwoFAPresenter.ChallengeKind.SMS;
        mPromptView.setText(sms ? R.string.two_factor_prompt_sms : R.string.two_factor_prompt_totp);
        // Only an SMS code can be sent again.
        mResendButton.setVisibility(sms ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onVerificationCodeResent() {
        showProgress(true);
        mCodeView.setText("");
        mCodeView.setError(null);
        mStatusView.setText(R.string.two_factor_code_resent);
    }

    @Override
    public void onVerificationCodeSubmitted() {
        showProgress(true);
        mCodeView.setError(null);
        mStatusView.setText("");
    }

    @Override
    public void onVerificationCodeMismatch() {
        showProgress(false);
        mCodeView.setError(getString(R.string.two_factor_error_wrong_code));
        mCodeView.requestFocus();
    }

    @Override
    public void onTwoFASuccess() {
        finish();
    }
}
