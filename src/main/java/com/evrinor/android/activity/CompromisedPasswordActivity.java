package com.evrinor.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import com.evrinor.android.R;
import com.evrinor.android.api.BzAPIException;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

/**
 * Tells the user that the service found their password in a data breach; "Learn more" opens the
 * web page that explains what to do.
 */
public class CompromisedPasswordActivity extends BaseThemedActivity {

    @BindView(R.id.learn_more_button)
    Button mLearnMoreButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compromised_password);
        // Finds the committed CompromisedPasswordActivity_ViewBinding by name.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.learn_more_button)
    void onLearnMoreClicked() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.compromised_password_learn_more_url)));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            BzAPIException.showAlertDialog(this, new BzAPIException(BzAPIException.ExceptionType.NO_APPLICATION_FOR_VIEW));
        }
    }
}
