/*
 * Runs the two-factor step of sign-in. onRequest stores the password, email and hguid from the
 * first login step and tells the view which challenge to show. submitVerificationCode posts the
 * code to b2PresentCredentials; on an authenticated reply it stores the new auth token and account
 * ID in V5Authorization and hands off to StartAuthActivity.finishLogin.
 * requestVerificationCodeResend asks the same endpoint for a new SMS code and keeps any refreshed
 * token. The password is set only by onRequest, so finishLogin gets null if onRequest did not run
 * first.
 */
package com.evrinor.android.presenters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evrinor.android.activity.StartAuthActivity;
import com.evrinor.android.api.B2PresentCredentials;
import com.evrinor.android.api.BzAPIException;
import com.evrinor.android.api.BzRetrofit;
import com.evrinor.android.model.V5Authorization;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.utils.PreferencesUtil;
import com.evrinor.android.views.TwoFAView;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QuickfixTwoFAPresenter implements TwoFAPresenter {
    private static final String TAG = QuickfixTwoFAPresenter.class.getSimpleName();
    private final TwoFAView twoFAView;
    private String hguid;
    /**
     * Kept from onRequest and passed to finishLogin once the code is accepted.
     */
    private String password;
    private String email; // what was passed into the email field

    public QuickfixTwoFAPresenter(TwoFAView twoFAView) {
        this.twoFAView = twoFAView;
    }

    @Override
    public void submitVerificationCode(ChallengeKind type, String code, boolean isTrustedClient, Activity activity) {
        // The view is updated before the request is sent; the result arrives later in the
        // callbacks.
        twoFAView.onVerificationCodeSubmitted();
        present2FACredentials(V5Authorization.getAuthToken(), type, code, isTrustedClient, activity);
    }

    private void present2FACredentials(String authToken, ChallengeKind kind, String code, boolean isTrustedClient, Activity activity) {
        B2PresentCredentials.Request.Credentials creds = new B2PresentCredentials.Request.Credentials(null);
        creds.code = code;
        // For NONE the switch matches no case, so an empty credentialsType is sent.
        String kindStr = "";
        switch(kind) {
            case SMS:
                kindStr = "sms";
                break;
            case TOTP:
                kindStr = "totp";
                break;
        }
        creds.credentialsType = kindStr;
        creds.enableTrustedClient = isTrustedClient;

        Map<String, Object> request = new HashMap<>();
        request.put("authToken", V5Authorization.getAuthToken());
        request.put("credentials", creds);
        // Asks the server to include these sections; accountProfile and legacyTreeRestore must
        // come back or the success path below rejects the reply.
        String[] info = new String[]{"accountProfile", "legacyTreeRestore", "b2Profile", "marketing"};
        request.put("infoRequested", info);

        // The token goes both as the call argument and in the body. enqueue runs the call
        // asynchronously and reports to the callback below.
        BzRetrofit.getInstance().getB2ApiV1().b2PresentCredentials(V5Authorization.getAuthToken(), request).enqueue(new Callback<B2PresentCredentials.Response>() {
            @Override
            public void onResponse(Call<B2PresentCredentials.Response> call, Response<B2PresentCredentials.Response> response) {
                // Only exactly 200 counts as a reply to parse; any other status, including other
                // 2xx codes, takes the HTTP error path at the end.
                if (response.code() == 200) {
                    B2PresentCredentials.Response body = response.body();
                    if (body != null) {
                        if (body.isAuthenticated) {
                            // Any field that finishLogin or the stored session needs being absent
                            // aborts here, before V5Authorization is touched, so a partial reply
                            // never replaces the stored token.
                            if (body.authToken == null || body.info == null || body.info.legacyTreeRestore == null || body.info.accountProfile == null || body.info.accountProfile.accountId == null || body.info.accountProfile.email == null || body.info.accountProfile.clusterNum == null) {
                                twoFAView.showProgress(false);
                                twoFAView.showError(new BzAPIException(BzAPIException.ExceptionType.UNKNOWN_ERROR));
                                Log.e(TAG, "SSO failed. Missing credentials.");
                                return;
                            }
                            // Replaces the pre-challenge token with the one issued after the code
                            // was accepted.
                            V5Authorization.setAuthToken(body.authToken);
                            V5Authorization.setAccountID(body.info.accountProfile.accountId);

                            // Saved only when the reply has a non-empty client token, so a
                            // previously stored one is otherwise left as is.
                            if (!TextUtils.isEmpty(body.clientToken)) {
                                PreferencesUtil.setClientToken(BackblazeApplication.get().getApplicationContext(), body.clientToken);
                            }

                            // This local variable shadows the hguid field set by onRequest.
                            String hguid = StartAuthActivity.getHguid(activity, body.info.accountProfile.email); // use the registered email address, not what the user typed

                            StartAuthActivity.finishLogin(body, body.info.accountProfile.email, password, hguid, activity);
                        } else {
                            // A rejected code logs the server's reason when one is given, but the
                            // user sees the same generic error as every other failure.
                            if (body.credentialProblem == null || body.credentialProblem.reason == null) {
                                Log.e(TAG, "SSO failed. reason: unknown");
                            } else {
                                Log.e(TAG, "SSO failed. reason: " + body.credentialProblem.reason);
                            }
                            twoFAView.showProgress(false);
                            twoFAView.showError(new BzAPIException(BzAPIException.ExceptionType.UNKNOWN_ERROR));
                        }
                    } else {
                        twoFAView.showProgress(false);
                        twoFAView.showError(new BzAPIException(BzAPIException.ExceptionType.UNKNOWN_ERROR));
                    }
                    // Stops a handled 200 reply from also falling through to the HTTP error
                    // branch.
                    return;
                }
                Log.e(TAG, "B2PresentCredentials failed: http error: " + response.code());
                twoFAView.showProgress(false);
                twoFAView.showError(new BzAPIException(BzAPIException.ExceptionType.UNKNOWN_ERROR));
            }

            @Override
            public void onFailure(Call<B2PresentCredentials.Response> call, Throwable t) {
                // Reached when the call fails without an HTTP response, so there is no status code
                // to log.
                Log.e(TAG, "B2PresentCredentials failed " + t.getMessage());
                twoFAView.showProgress(false);
                twoFAView.showError(new BzAPIException(BzAPIException.ExceptionType.UNKNOWN_ERROR));
            }
        });
    }

    @Override
    public void signInAsOtherUser(Context context) {
        // Restarts the login flow from the beginning.
        StartAuthActivity.start(context);
    }

    @Override
    public void requestVerificationCodeResend() {
        twoFAView.onVerificationCodeResent();
        presentCredentialsForSMSResend();
    }

    private void presentCredentialsForSMSResend() {
        B2PresentCredentials.Request.Credentials creds = new B2PresentCredentials.Request.Credentials(null);
        // No code is set here; resendCode with type "sms" asks for a new SMS code whatever
        // challenge kind is showing.
        creds.resendCode = true;
        creds.credentialsType = "sms";

        // Add keys to the json object.
        Map<String, Object> request = new HashMap<>();
        request.put("authToken", V5Authorization.getAuthToken());
        request.put("credentials", creds);
        // Only accountProfile is requested, since this reply is read just for its authToken.
        String[] info = new String[]{"accountProfile"};
        request.put("infoRequested", info);

        BzRetrofit.getInstance().getB2ApiV1().b2PresentCredentials(V5Authorization.getAuthToken(), request).enqueue(new Callback<B2PresentCredentials.Response>() {
            @Override
            public void onResponse(Call<B2PresentCredentials.Response> call, Response<B2PresentCredentials.Response> response) {
                if (response.code() == 200) {
                    B2PresentCredentials.Response body = response.body();
                    // A new token is stored so the next submit uses it; on every failure path here
                    // progress is hidden and no error is shown.
                    if (body != null && body.authToken != null) {
                        V5Authorization.setAuthToken(body.authToken);
                        twoFAView.showProgress(false);
                    } else {
                        Log.e(TAG, "resend code failed");
                        twoFAView.showProgress(false);
                    }
                } else {
                    Log.e(TAG, "B2PresentCredentials failed: http error: " + response.code());
                    twoFAView.showProgress(false);
                }
            }

            @Override
            public void onFailure(Call<B2PresentCredentials.Response> call, Throwable t) {
                Log.e(TAG, "B2PresentCredentials failed " + t.getMessage());
                twoFAView.showProgress(false);
            }
        });
    }

    @Override
    public void onRequest(ChallengeKind challenge, String email, String password, String hguid) {
        // Each call overwrites the values from any earlier challenge.
        this.hguid = hguid;
        this.password = password;
        this.email = email;
        twoFAView.onChallenge(challenge);
    }
}
