/*
 * Takes the email from the starting intent, shows it, and either waits for a typed password or,
 * when a saved-login option is on, submits the saved one at once. attemptLogin checks the password
 * locally, shows the progress row and calls presentPassword, which sends it asynchronously through
 * BzRetrofit. The reply goes to handleReply, which stores the new token and finishes, hands over
 * to TwoFactorAuthActivity, opens CompromisedPasswordActivity, or puts an error on the password
 * field. showProgress and showPasswordError share the three views: the first locks the form while
 * a request is out, and the second unlocks it and shows the message.
 */
package com.evrinor.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrinor.android.R;
import com.evrinor.android.api.B2PresentCredentials;
import com.evrinor.android.api.BzRetrofit;
import com.evrinor.android.model.V5Authorization;
import com.evrinor.android.presenters.TwoFAPresenter;
import com.evrinor.android.utils.PreferencesUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The password step of sign-in, after b2_create_session asked for a password. Presents the
 * password to b2_present_credentials, then signs in, asks for a second factor, or tells why not.
 */
public class LoginActivity extends BaseThemedActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Key that start writes and onCreate reads, so both must use the same string.
     */
    private static final String EXTRA_EMAIL = "EMAIL";

    private EditText mPasswordView;
    private Button mSignInButton;
    private View mStatusView;

    /**
     * Email from the intent, read once in onCreate. It is shown on screen, passed on to
     * finishLogin and TwoFactorAuthActivity, and used to look up the hguid.
     */
    private String mEmail;

    /**
     * Sets no intent flags, so this screen opens on top of the caller, which stays in the task
     * underneath it.
     */
    public static void start(Activity activity, String email) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(EXTRA_EMAIL, email);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mEmail = getIntent().getStringExtra(EXTRA_EMAIL);

        ((TextView) findViewById(R.id.login_password_email_text_view)).setText(mEmail);
        mStatusView = findViewById(R.id.login_password_status);
        mPasswordView = findViewById(R.id.login_password_edit_text);
        // Caps typed passwords as StartAuthActivity caps emails.
        mPasswordView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(StartAuthActivity.MAX_PASSWORD_LENGTH)});
        mSignInButton = findViewById(R.id.login_password_sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // A saved password is used only while a saved-login option is on, as in StartAuthActivity.
        if (PreferencesUtil.getSaveLoginInformation(this) || PreferencesUtil.getUseFingerprint(this)
                || PreferencesUtil.getTrustThisDevice(this)) {
            String savedPassword = PreferencesUtil.getUserPassword(this);
            if (!TextUtils.isEmpty(savedPassword)) {
                mPasswordView.setText(savedPassword);
                // Submits without a tap. attemptLogin still runs its checks, so a saved password
                // shorter than the minimum shows the length error and is never sent.
                attemptLogin();
            }
        }
    }

    /**
     * The empty check comes before the length check, so a blank field shows "required" rather than
     * "invalid". showProgress(true) disables the button and field before the request goes out, so
     * a second tap cannot send a second request while one is pending.
     */
    private void attemptLogin() {
        mPasswordView.setError(null);
        String password = mPasswordView.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showPasswordError(getString(R.string.error_field_required));
            return;
        }
        if (password.length() < StartAuthActivity.MIN_PASSWORD_LENGTH) {
            showPasswordError(getString(R.string.error_invalid_password));
            return;
        }
        showProgress(true);
        presentPassword(password);
    }

    /**
     * The current auth token goes both as the call's first argument and as authToken in the JSON
     * body. Retrofit on Android delivers enqueue callbacks on the main thread, which lets them
     * touch the views directly.
     */
    private void presentPassword(final String password) {
        B2PresentCredentials.Request.Credentials creds = new B2PresentCredentials.Request.Credentials("android");
        creds.credentialsType = "password";
        creds.password = password;
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("authToken", V5Authorization.getAuthToken());
        jsonParams.put("credentials", creds);
        // finishLogin reads these parts of the reply's info.
        jsonParams.put("infoRequested", new String[]{ "accountProfile", "legacyTreeRestore", "b2Profile", "marketing" });
        Call<B2PresentCredentials.Response> call = BzRetrofit.getInstance().getB2ApiV1().b2PresentCredentials(V5Authorization.getAuthToken(), jsonParams);
        call.enqueue(new Callback<B2PresentCredentials.Response>() {
            @Override
            public void onResponse(Call<B2PresentCredentials.Response> call, Response<B2PresentCredentials.Response> response) {
                B2PresentCredentials.Response resp = response.body();
                // A non-200 status and a missing body are treated the same: the status is only
                // logged, and the user sees the generic error.
                if (response.code() != 200 || resp == null) {
                    Log.e(TAG, "B2PresentCredentials failed: http error: " + response.code());
                    showPasswordError(getString(R.string.unknown_error));
                    return;
                }
                handleReply(resp, password);
            }

            @Override
            public void onFailure(Call<B2PresentCredentials.Response> call, Throwable t) {
                // Reached when there is no usable reply at all, such as a network failure, so the
                // message is the connection error rather than the password error.
                Log.e(TAG, "B2PresentCredentials failed " + t.getMessage());
                showPasswordError(getString(R.string.connection_error));
            }
        });
    }

    /**
     * challengeType is lowercased, and becomes "" when absent, so the equals tests below never
     * meet null. For example, "SMS" becomes "sms" and selects ChallengeKind.SMS. isAuthenticated
     * is tested first, so an authenticated reply signs in even if it also carries a challenge.
     */
    private void handleReply(B2PresentCredentials.Response resp, String password) {
        String challengeType = (resp.challenge == null || resp.challenge.challengeType == null)
                ? "" : resp.challenge.challengeType.toLowerCase();
        if (resp.isAuthenticated) {
            // finishLogin dereferences these fields.
            if (resp.authToken == null || resp.info == null || resp.info.legacyTreeRestore == null
                    || resp.info.accountProfile == null || resp.info.accountProfile.accountId == null
                    || resp.info.accountProfile.clusterNum == null) {
                showPasswordError(getString(R.string.unknown_error));
                return;
            }
            // Token and account id are stored before finishLogin, which runs with them in place.
            V5Authorization.setAuthToken(resp.authToken);
            V5Authorization.setAccountID(resp.info.accountProfile.accountId);
            // An empty client token leaves the one saved earlier untouched.
            if (!TextUtils.isEmpty(resp.clientToken)) {
                PreferencesUtil.setClientToken(this, resp.clientToken);
            }
            StartAuthActivity.finishLogin(resp, mEmail, password, StartAuthActivity.getHguid(this, mEmail), this);
            // Finishing removes the password step, so Back does not return to it after sign-in.
            finish();
        } else if (challengeType.equals("sms") || challengeType.equals("totp")) {
            // The challenge reply's token carries the session on to the second factor.
            V5Authorization.setAuthToken(resp.authToken);
            showProgress(false);
            TwoFactorAuthActivity.start(this, challengeType.equals("sms") ? TwoFAPresenter.ChallengeKind.SMS
                    : TwoFAPresenter.ChallengeKind.TOTP, mEmail, password, StartAuthActivity.getHguid(this, mEmail));
            // This session now waits for the second factor only; back leads to a new start.
            finish();
        } else if (resp.credentialProblem != null
                && "compromised_password".equals(resp.credentialProblem.credentialProblemType)) {
            // This screen is not finished, so Back from the compromised-password page returns to
            // this form with its controls unlocked.
            showProgress(false);
            startActivity(new Intent(this, CompromisedPasswordActivity.class));
        } else {
            // Every other reply, including an unknown challenge type, ends up here. The reason is
            // only logged, and the user sees the incorrect-password message.
            Log.e(TAG, "Sign-in refused: " + (resp.credentialProblem == null ? "unknown" : resp.credentialProblem.reason));
            showPasswordError(getString(R.string.error_incorrect_password));
        }
    }

    /**
     * Hides the progress row first, which re-enables the field, so the error shows on a field the
     * user can edit and retry at once.
     */
    private void showPasswordError(String message) {
        showProgress(false);
        mPasswordView.setError(message);
        mPasswordView.requestFocus();
    }

    /**
     * The only place the form is locked or unlocked. Each request path ends by calling it with
     * false, directly or through showPasswordError, except the two success branches, which finish
     * the screen.
     */
    private void showProgress(boolean show) {
        mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        mSignInButton.setEnabled(!show);
        mPasswordView.setEnabled(!show);
    }
}
