/*
 * Runs the first sign-in step: it takes an email, sometimes filled in and sent on its own from
 * stored preferences or after a fingerprint prompt, and opens a session whose challenge type picks
 * the next screen. A "password" challenge passes the email to LoginActivity. An "oauth" challenge
 * fetches the provider's OpenID discovery document on a single-thread executor, builds an
 * authorization-code request and opens it in a browser tab; the result returns through
 * onActivityResult, which sends the code and PKCE verifier to the server. An authenticated reply
 * goes through finishLogin and persistNewSession, which store the session and open the hosts list,
 * while an SMS or TOTP challenge moves on to TwoFactorAuthActivity. The steps share mEmail,
 * mProvider, mAuthRequest and mAuthService on this instance, and the static V5Authorization token
 * and URL, which each server reply overwrites. showProgress swaps the form for the status view
 * around each network step.
 */
package com.evrinor.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.browser.customtabs.CustomTabsIntent;

import com.an.biometric.BiometricUtils;
import com.evrinor.android.BuildConfig;
import com.evrinor.android.R;
import com.evrinor.android.api.B2CreateSession;
import com.evrinor.android.api.B2PresentCredentials;
import com.evrinor.android.api.BzAPIException;
import com.evrinor.android.api.BzRetrofit;
import com.evrinor.android.api.SSO;
import com.evrinor.android.model.AuthStateManager;
import com.evrinor.android.model.Authorization;
import com.evrinor.android.model.B2DownloadPricing;
import com.evrinor.android.model.B2PersistableAccountAuthorization;
import com.evrinor.android.model.V5Authorization;
import com.evrinor.android.presenters.TwoFAPresenter;
import com.evrinor.android.session.B2PermissionChecker;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.FingerprintUtil;
import com.evrinor.android.utils.HguidUtil;
import com.evrinor.android.utils.LogUtils;
import com.evrinor.android.utils.PreferencesUtil;
import com.evrinor.android.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements FingerprintUtil.Callback so the fingerprint prompt started in onCreate reports back
 * through onAuthenticated, onAuthenticationCancelled or onAuthenticationFailed.
 */
public class StartAuthActivity extends BaseThemedActivity implements FingerprintUtil.Callback {
    private static final String TAG = StartAuthActivity.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult for the authorization intent; onActivityResult
     * treats any other code as an error.
     */
    private static final int REQUEST_CODE_AUTH = 100;
    /**
     * Caps the email field at 99 characters through the LengthFilter set in onCreate, so longer
     * input is cut to that length.
     */
    private static final int MAX_EMAIL_LENGTH = 99;
    static final int MAX_PASSWORD_LENGTH = 99;
    static final int MIN_PASSWORD_LENGTH = 4;

    // Boilerplate for the oauth2 dance
    private CustomTabsIntent mAuthIntent;
    /**
     * One-shot latch that lets handleConfigurationRetrievalResult wait until the executor task has
     * built mAuthIntent; each authorization attempt makes a fresh one.
     */
    private CountDownLatch mAuthIntentLatch;
    private AuthorizationRequest mAuthRequest;
    private AuthorizationService mAuthService;
    /**
     * Provider settings taken from the "oauth" session reply; its metadata URI drives discovery,
     * and its redirect URI is sent again with the code in onActivityResult.
     */
    private SSO.Provider mProvider;
    private AuthStateManager mAuthStateManager;
    /**
     * Single-thread executor, so the discovery task and the browser warm-up task run one after the
     * other in the order they were queued.
     */
    private ExecutorService mExecutor;

    // UI references.
    private EditText mEmailView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    private Button mNextButton;
    private ViewGroup mRememberMyLoginLayout;
    private SwitchCompat mRememberMyLoginSwitch;
    private ViewGroup mFingerPrintLayout;
    private SwitchCompat mFingerprintSwitch;

    /**
     * Email for the current attempt; startAuthFlow reloads it from the field, and the SSO
     * callbacks read it afterwards.
     */
    private String mEmail;
    private String mPassword;
    private String mHguid;
    /**
     * Read once in onCreate; when true, the fingerprint switch is shown in place of the
     * remember-login switch.
     */
    private boolean canOfferFingerprintAuth = false;


    /**
     * Starts this screen from any Context with a plain explicit intent and no extras.
     */
    public static void start(Context context) {
        Intent i = new Intent(context, StartAuthActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        canOfferFingerprintAuth = BackblazeApplication.get().canOfferFingerprintAuth();

        mExecutor = Executors.newSingleThreadExecutor();
        mAuthStateManager = AuthStateManager.getInstance(this);

        // The no-title feature is requested before setContentView because Android rejects window
        // features requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_SECURE keeps the window contents out of screenshots and non-secure displays while
        // credentials are on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_start_auth);

        // The saved email and password are loaded only when one of the three saved-login
        // preferences is on; otherwise mEmail and mPassword stay null and the field starts empty.
        if (PreferencesUtil.getSaveLoginInformation(this) || PreferencesUtil.getUseFingerprint(this)
                || PreferencesUtil.getTrustThisDevice(this)) {
            mEmail = PreferencesUtil.getUserEmail(this);
            mPassword = PreferencesUtil.getUserPassword(this);
        }

        mEmailView = findViewById(R.id.login_email_edit_text);
        mEmailView.setEnabled(true);
        mEmailView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_EMAIL_LENGTH)});

        if (mEmail != null) {
            mEmailView.setText(mEmail);
        }

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = findViewById(R.id.login_status_message);

        mNextButton = findViewById(R.id.login_sign_in_button);
        mNextButton.setVisibility(View.VISIBLE);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAuthFlow();
            }
        });

        mRememberMyLoginLayout = findViewById(R.id.remember_login_switch_layout);
        mRememberMyLoginSwitch = findViewById(R.id.start_auth_remember_login_check_box);
        // The switch starts from the stored preference, so a returning user sees the choice made
        // last time.
        mRememberMyLoginSwitch.setChecked(PreferencesUtil.getSaveLoginInformation(this));

        mRememberMyLoginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking stores only the current mEmail with a null password, and unchecking
                // wipes both; either way the saved-login flag follows the switch.
                if(compoundButton.isChecked()){
                    PreferencesUtil.setRememberLoginPreferences(true, mEmail, null);
                    PreferencesUtil.setSaveLoginInformation(StartAuthActivity.this, true);
                } else {
                    PreferencesUtil.setRememberLoginPreferences(false, null, null);
                    PreferencesUtil.setSaveLoginInformation(StartAuthActivity.this, false);
                }
            }
        });

        mFingerPrintLayout = findViewById(R.id.fingerprint_switch_layout);
        mFingerprintSwitch = findViewById(R.id.start_auth_fingerprint_check_box);

        if (canOfferFingerprintAuth) {
            mRememberMyLoginLayout.setVisibility(View.GONE);
            mFingerPrintLayout.setVisibility(View.VISIBLE);
            mFingerprintSwitch.setChecked(PreferencesUtil.getUseFingerprint(this));

            mFingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        // Fingerprint use is turned on only if BiometricUtils reports an available
                        // fingerprint. The email is then taken from mEmail, or from the stored
                        // email when mEmail is empty, and the field is locked to that address.
                        if (BiometricUtils.isFingerprintAvailable(StartAuthActivity.this)) {
                            PreferencesUtil.setUseFingerprint(StartAuthActivity.this, true);

                            String email = "";
                            if (!TextUtils.isEmpty(mEmail)) {
                                email = mEmail;
                            } else {
                                email = PreferencesUtil.getUserEmail(StartAuthActivity.this);
                            }

                            // If neither source has an email, the field is left editable and
                            // unchanged.
                            if (!TextUtils.isEmpty(email)) {
                                mEmailView.setText(email);
                                mEmailView.setEnabled(false);
                            }
                        } else {
                            BzAPIException.showAlertDialog(StartAuthActivity.this,
                                    new BzAPIException(BzAPIException.ExceptionType.NO_FINGERPRINT_REGISTERED));
                            // Unchecking here fires this listener again with isChecked false, so the else
                            // branch also runs and clears the stored email and password.
                            mFingerprintSwitch.setChecked(false);
                            PreferencesUtil.setUseFingerprint(StartAuthActivity.this, false);
                        }
                    } else {
                        // Turning fingerprint off drops the stored email and password, and shows
                        // the Next button and unlocks the email field again.
                        mNextButton.setVisibility(View.VISIBLE);
                        mEmailView.setEnabled(true);
                        PreferencesUtil.clearUserEmail(StartAuthActivity.this);
                        PreferencesUtil.clearUserPassword(StartAuthActivity.this);
                        PreferencesUtil.setUseFingerprint(StartAuthActivity.this, false);
                    }
                }
            });

        } else {
            // Without fingerprint support, only the remember-login switch is shown.
            mRememberMyLoginLayout.setVisibility(View.VISIBLE);
            mFingerPrintLayout.setVisibility(View.GONE);
        }


        // If no saved-login option is enabled, clear saved credentials
        boolean useFingerprint = PreferencesUtil.getUseFingerprint(this);
        boolean trustThisDevice = PreferencesUtil.getTrustThisDevice(this);
        boolean saveLoginInformation = PreferencesUtil.getSaveLoginInformation(this);

        if (!useFingerprint && !saveLoginInformation && !trustThisDevice) {
            PreferencesUtil.clearUserEmail(this);
            PreferencesUtil.clearUserPassword(this);
        }

        String email = PreferencesUtil.getUserEmail(this);

        // Startup takes one of three paths. If fingerprint is offered and enabled and an email is
        // stored, the fingerprint prompt runs and success calls startAuthFlow. Otherwise, if any
        // saved-login flag is on and both email and password were loaded, sign-in starts at once.
        // Otherwise the form is shown. For example, remember-login on with a saved email but no
        // saved password falls through to the form.
        if (canOfferFingerprintAuth && !TextUtils.isEmpty(email) && useFingerprint) {
            FingerprintUtil fingerprintUtil = new FingerprintUtil();
            fingerprintUtil.setup(this, email, this);
        } else if ((trustThisDevice || useFingerprint || saveLoginInformation) && (!TextUtils.isEmpty(mEmail) && !TextUtils.isEmpty(mPassword))) {
            startAuthFlow();
        } else {
            // show login Screen
            findViewById(R.id.login_form).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAuthenticated() {
        // Fingerprint success reuses the normal flow, which reads the email from the field that
        // onCreate filled in.
        startAuthFlow();
    }

    @Override
    public void onAuthenticationCancelled() {
        // A cancelled prompt falls back to the login form and clears the stored user preferences
        // through SessionManager.
        findViewById(R.id.login_form).setVisibility(View.VISIBLE);
        SessionManager.clearUserSharedPrefs(this);
    }

    @Override
    public void onAuthenticationFailed() {
        // A failed prompt also shows the form, but clears through the separate
        // clearUserSharedPrefsFailed call.
        findViewById(R.id.login_form).setVisibility(View.VISIBLE);
        SessionManager.clearUserSharedPrefsFailed(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void startAuthFlow() {
        // Clears any error left by an earlier attempt before validating again.
        mEmailView.setError(null);

        View focusView = null;
        // The email is read from the field, not from the stored value, and surrounding spaces are
        // removed before validation and sending.
        mEmail = mEmailView.getText().toString().trim();

        String lastLoggedInUser = PreferencesUtil.getUserEmail(this);
        // When the trimmed email differs from the last stored user email,
        // SessionManager.clearUserSharedPrefs runs before the new session is requested; a null
        // stored email skips this.
        if (mEmail != null && lastLoggedInUser != null && !lastLoggedInUser.equals(mEmail)) {
            SessionManager.clearUserSharedPrefs(this);
        }

        boolean cancel = false;

        // Validation stops at the first problem. An empty field gets the required error; otherwise
        // StringUtil.isEmail decides whether the invalid-email error is shown. In both cases focus
        // moves to the field and no request is sent.
        if (TextUtils.isEmpty(mEmail)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!StringUtil.isEmail(mEmail)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
            // Progress hides the form until the reply arrives; every failure branch in this
            // callback turns it off again.
            showProgress(true);


            Map<String, Object> jsonParams = new HashMap<>();
            // Session request body: the identity is the email tagged "accountEmail", and the
            // client info carries the stored client token, which a later SSO reply may replace.
            jsonParams.put("identity", new B2CreateSession.Request.Identity(mEmail, "accountEmail"));
            jsonParams.put("clientInfo", new B2CreateSession.Request.ClientInfo("android", "myphone", PreferencesUtil.getClientToken(this)));

            // V5Authorization's API URL is set to BuildConfig.SSO_URL before the session call is
            // built; a usable reply replaces it with resp.apiUrl.
            V5Authorization.setApiURL(BuildConfig.SSO_URL);
            Call<B2CreateSession.Response> call = BzRetrofit.getInstance().getB2ApiV1().b2CreateSession(jsonParams);
            call.enqueue(new Callback<B2CreateSession.Response>() {
                @Override
                public void onResponse(Call<B2CreateSession.Response> call, Response<B2CreateSession.Response> response) {
                    // Any status other than 200, including other 2xx codes, shows the generic
                    // error toast and ends the attempt.
                    if (response.code()  != 200){
                        showProgress(false);
                        showServerErrorToast(StartAuthActivity.this);
                        Log.e(TAG, "b2_create_session error " + response.code());
                        return;
                    }
                    B2CreateSession.Response resp = response.body();
                    // A body without a challenge type cannot pick the next step, so it is handled
                    // like a server error.
                    if (resp == null || resp.challenge == null || resp.challenge.challengeType == null) {
                        showProgress(false);
                        showServerErrorToast(StartAuthActivity.this);
                        Log.e(TAG, "b2_create_session bad response");
                        return;
                    }
                    // The token and URL are stored before branching; the SSO branch reads this
                    // token back in onActivityResult when it presents the code.
                    V5Authorization.setAuthToken(resp.authToken);
                    V5Authorization.setApiURL(resp.apiUrl);
                    // Challenge names are matched exactly and case-sensitively, so "Password" or
                    // "OAUTH" fall to the default error branch.
                    switch (resp.challenge.challengeType) {
                        case "password":
                            // Password sign-in continues in LoginActivity with the email; this
                            // screen is not finished, and its progress view is hidden.
                            LoginActivity.start(StartAuthActivity.this, mEmail);
                            showProgress(false);
                            break; // give the user a chance to type a password.
                        case "oauth":
                            try {
                                // makeProvider may throw BzAPIException, which is shown as a
                                // dialog. mProvider must be set before startSSO because discovery
                                // reads its metadata URI.
                                mProvider = SSO.makeProvider(resp);
                                startSSO(resp);
                            } catch (BzAPIException e) {
                                showProgress(false);
                                e.getAlertDialog(StartAuthActivity.this).show();
                            }
                            break;
                        default:
                            showProgress(false);
                            showServerErrorToast(StartAuthActivity.this);
                            Log.e(TAG, "unexpected challenge type: " + resp.challenge.challengeType);
                            break;
                    }
                }

                @Override
                public void onFailure(Call<B2CreateSession.Response> call, Throwable t) {
                    // When no reply arrives at all, the toast shows the connection-error text
                    // instead of the generic one.
                    Log.e(TAG, "onFailure = " + t.getMessage());
                    showProgress(false);
                    showServerErrorToast(StartAuthActivity.this, getResources().getString(R.string.connection_error));
                }
            });
        }
    }

    /**
     * Both toast helpers show a long toast centred on screen; this one takes its text from the
     * caller, and the other uses the unknown-error string.
     */
    private void showServerErrorToast(Context context, String message){
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showServerErrorToast(Context context){
        Toast toast = Toast.makeText(context, getString(R.string.unknown_error), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * An AuthorizationService left from an earlier attempt is disposed before being replaced,
     * releasing that instance's resources when the user retries SSO.
     */
    private void startSSO(B2CreateSession.Response resp) {
        if (mAuthService != null) {
            Log.i(TAG, "Discarding existing AuthService instance");
            mAuthService.dispose();
        }
        // Records the Android authorize URL from the challenge and sets the API URL from the
        // response again.
        SSO.setAuthorizeURL(resp.challenge.authorizeUrls.android);
        V5Authorization.setApiURL(resp.apiUrl);
        mAuthService = createAuthorizationService();
        // The request and the intent are cleared so nothing from an earlier attempt is reused;
        // both are rebuilt once discovery succeeds.
        mAuthRequest = null;
        mAuthIntent = null;
        // Discovery is queued on the single-thread executor, so the fetch is started off the
        // calling thread.
        mExecutor.submit(() -> { getOpenIDDiscoveryDocument();});
    }

    private AuthorizationService createAuthorizationService() {
        AppAuthConfiguration.Builder authConfigBuilder = new AppAuthConfiguration.Builder();
        // AnyBrowserMatcher lets AppAuth open the authorization page in any installed browser;
        // DefaultConnectionBuilder supplies the connections it uses.
        authConfigBuilder.setBrowserMatcher(AnyBrowserMatcher.INSTANCE);
        authConfigBuilder.setConnectionBuilder(DefaultConnectionBuilder.INSTANCE);
        return new AuthorizationService(this, authConfigBuilder.build());
    }

    private void getOpenIDDiscoveryDocument() {
        // AppAuth fetches and parses the provider's metadata URI and passes the resulting
        // configuration, or an exception, to handleConfigurationRetrievalResult.
        AuthorizationServiceConfiguration.fetchFromUrl(mProvider.metadataUri,
                (@Nullable AuthorizationServiceConfiguration config, @Nullable AuthorizationException ex) -> {handleConfigurationRetrievalResult(config, ex);}, DefaultConnectionBuilder.INSTANCE);
    }

    private void handleConfigurationRetrievalResult(@Nullable AuthorizationServiceConfiguration config, @Nullable AuthorizationException ex) {
        // A missing configuration ends the attempt with an authorization-error dialog; the
        // exception itself is only logged.
        if (config == null) {
            showProgress(false);
            BzAPIException exception = new BzAPIException(BzAPIException.ExceptionType.AUTHORIZATION_ERROR);
            exception.getAlertDialog(this).show();
            Log.i(TAG, "Failed to retrieve discovery document", ex);
            return;
        }
        // A new AuthState built from the discovered configuration replaces any earlier one, and
        // the request below reads the configuration back from it.
        mAuthStateManager.replace(new AuthState(config));

        // Authorization-code request built from the provider's client ID, redirect URI and scope.
        // AppAuth's builder adds a PKCE code verifier by default, and onActivityResult sends it
        // later with the code.
        mAuthRequest = new AuthorizationRequest.Builder(
                mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration(),
                mProvider.clientId, ResponseTypeValues.CODE,
                mProvider.redirectUri)
                .setScope(mProvider.authorizationScope).build();

        // The warm-up task builds the Custom Tabs intent for the request URI on the executor and
        // counts the latch down. The await below blocks until that has happened, so the request
        // intent is not built before mAuthIntent exists.
        mAuthIntentLatch = new CountDownLatch(1);
        mExecutor.execute(
                () -> {
                    Log.i(TAG, "Warming up browser instance for auth request");
                    CustomTabsIntent.Builder intentBuilder =
                            mAuthService.createCustomTabsIntentBuilder(mAuthRequest.toUri());
                    mAuthIntent = intentBuilder.build();
                    mAuthIntentLatch.countDown();
                });

        try {
            showProgress(true);
            mAuthIntentLatch.await();
            Intent intent = mAuthService.getAuthorizationRequestIntent(
                    mAuthRequest,
                    mAuthIntent);
                // The browser result comes back through onActivityResult under REQUEST_CODE_AUTH.
                startActivityForResult(intent, REQUEST_CODE_AUTH);
        } catch (InterruptedException ie) {
            Log.w(TAG, "Interrupted while waiting for auth intent");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any other request code, or a null result intent, is shown as an unknown-error dialog.
        if (requestCode != REQUEST_CODE_AUTH || intent == null) {
            showProgress(false);
            BzAPIException exception = new BzAPIException(BzAPIException.ExceptionType.UNKNOWN_ERROR);
            exception.getAlertDialog(this).show();
            return;

        }
        // A null response means the intent holds an error instead. Its message, or "unknown
        // exception", is logged, and the form returns without a dialog.
        AuthorizationResponse authParams = AuthorizationResponse.fromIntent(intent);
        if (authParams == null) {
            showProgress(false);
            AuthorizationException ex = AuthorizationException.fromIntent(intent);
            String exReason = "unknown exception";
            if (ex != null && ex.getMessage() != null) {
                exReason = ex.getMessage();
            }
            Log.e(TAG, exReason);
            return;
        }
        // mProvider supplies the redirect URI below; if it is null here, the attempt ends with an
        // unknown-error dialog.
        if (mProvider == null) {
            showProgress(false);
            BzAPIException exception = new BzAPIException(BzAPIException.ExceptionType.UNKNOWN_ERROR);
            exception.getAlertDialog(this).show();
            return;
        }

        // The server receives the authorization code, the type "oauth", the redirect URI used in
        // the request, and the PKCE verifier from mAuthRequest that pairs with the challenge sent
        // to the provider.
        B2PresentCredentials.Request.Credentials ssoCreds = new B2PresentCredentials.Request.Credentials("android");
        ssoCreds.code = authParams.authorizationCode;
        ssoCreds.credentialsType = "oauth";
        ssoCreds.redirectUri = mProvider.redirectUri.toString();
        ssoCreds.codeVerifier = mAuthRequest.codeVerifier;
        Map<String, Object> jsonParams = new HashMap<>();
        // The session token from b2_create_session is sent both as the call's first argument and
        // inside the body.
        jsonParams.put("authToken", V5Authorization.getAuthToken());
        jsonParams.put("credentials", ssoCreds);
        // Asks for five info sections; finishLogin reads accountProfile, legacyTreeRestore,
        // b2Profile and marketing from the reply.
        String[] infoRequested = new String[]{ "accountProfile", "oauth", "legacyTreeRestore", "b2Profile", "marketing" };
        jsonParams.put("infoRequested", infoRequested);
        Call<B2PresentCredentials.Response> call = BzRetrofit.getInstance().getB2ApiV1().b2PresentCredentials(V5Authorization.getAuthToken(), jsonParams);
        call.enqueue(new Callback<B2PresentCredentials.Response>() {
            @Override
            public void onResponse(Call<B2PresentCredentials.Response> call, Response<B2PresentCredentials.Response> response) {
                // Non-200 replies and empty bodies only log and hide progress; no message is shown
                // to the user.
                if (response.code() != 200) {
                    Log.e(TAG, "B2PresentCredentials failed: http error: " + response.code());
                    showProgress(false);
                    return;
                }
                B2PresentCredentials.Response resp = response.body();
                if (resp == null) {
                    showProgress(false);
                    return;
                }
                if (resp.isAuthenticated) {
                    // finishLogin reads info, legacyTreeRestore and accountProfile without null
                    // checks, so they are checked here, along with the token, account ID, email
                    // and cluster; a missing one logs and stops.
                    if (resp.authToken == null || resp.info == null || resp.info.legacyTreeRestore == null ||
                        resp.info.accountProfile == null || resp.info.accountProfile.accountId == null
                        || resp.info.accountProfile.email == null || resp.info.accountProfile.clusterNum == null) {
                        Log.e(TAG, "SSO failed. Missing credentials.");
                        showProgress(false);
                        return;
                    }
                    // The new token and account ID replace the session values. A non-empty client
                    // token from the reply is saved for the next session request's client info.
                    V5Authorization.setAuthToken(resp.authToken);
                    V5Authorization.setAccountID(resp.info.accountProfile.accountId);
                    if (!TextUtils.isEmpty(resp.clientToken)) {
                        PreferencesUtil.setClientToken(StartAuthActivity.this, resp.clientToken);
                    }
                    // SSO uses the email typed on this screen for the hguid and passes an empty
                    // password, which persistNewSession does not store.
                    mHguid = getHguid(StartAuthActivity.this, mEmail);
                    finishLogin(resp, mEmail, "", mHguid, StartAuthActivity.this);
                } else if (resp.challenge == null || resp.challenge.challengeType == null) {
                    // Not authenticated and no usable challenge: the credential problem's reason,
                    // or "unknown", is logged and the form returns.
                    String reason = "unknown";
                    if (resp.credentialProblem != null && resp.credentialProblem.reason != null) {
                        reason = resp.credentialProblem.reason;
                    }
                    Log.e(TAG, "SSO failed. reason: " + reason);
                    showProgress(false);
                } else {
                    TwoFAPresenter.ChallengeKind challengeKind = TwoFAPresenter.ChallengeKind.NONE;
                    V5Authorization.setAuthToken(resp.authToken);
                    // The challenge type is lowercased first, so "SMS" and "TOTP" also match. Any
                    // other type shows the wrong-account-for-SSO dialog, and no second-factor
                    // screen opens.
                    switch(resp.challenge.challengeType.toLowerCase()) {
                        case "sms":
                            challengeKind = TwoFAPresenter.ChallengeKind.SMS;
                            break;
                        case "totp":
                            challengeKind = TwoFAPresenter.ChallengeKind.TOTP;
                            break;
                        default:
                            showProgress(false);
                            BzAPIException exception = new BzAPIException(BzAPIException.ExceptionType.WRONG_ACCOUNT_FOR_SSO);
                            exception.getAlertDialog(StartAuthActivity.this).show();
                            break;
                    }
                    if (challengeKind != TwoFAPresenter.ChallengeKind.NONE) {
                        // Second-factor entry continues in TwoFactorAuthActivity with the email
                        // and two empty strings.
                        TwoFactorAuthActivity.start(StartAuthActivity.this, challengeKind, mEmail, "", "");
                    }
                }
            }

            @Override
            public void onFailure(Call<B2PresentCredentials.Response> call, Throwable t) {
                Log.e(TAG, "B2PresentCredentials failed " + t.getMessage());
                showProgress(false);
            }
        });
    }

    /**
     * Returns the hguid stored for the given email address, creating and storing a new one if none exists.
     */
    public static String getHguid(Activity activity, String email) {
        String hguid = PreferencesUtil.getUserHguid(activity, email);
        // Only a null lookup creates a new value; any non-null stored string, even an empty one,
        // is returned as it is.
        if (hguid == null) {
            hguid = HguidUtil.getHguid(activity);
            PreferencesUtil.setUserHguid(activity, email, hguid);
        }
        return hguid;
    }

    /**
     * Make the session
     */
    public static void finishLogin(B2PresentCredentials.Response apiResponse, String accountEmail, String password,
                                   String hguid, final Activity activity) {

        // The access status becomes the last constructor argument below, which is true only for
        // VALID.
        B2PermissionChecker.B2AccessStatus accessStatus = B2PermissionChecker.checkAPIResponse(apiResponse);

        B2PersistableAccountAuthorization b2Authorization = null;

        // Precondition: apiResponse.info, its legacyTreeRestore and its accountProfile must be
        // non-null, while b2Profile and marketing are optional. Without a b2Profile,
        // b2Authorization stays null and is passed on as null.
        if (apiResponse.info.b2Profile != null) {
            b2Authorization = new B2PersistableAccountAuthorization(
                    apiResponse.info.b2Profile.accountId, apiResponse.authToken, apiResponse.apiUrl,
                    apiResponse.info.b2Profile.downloadUrl, apiResponse.info.b2Profile.recommendedPartSize,
                    apiResponse.info.b2Profile.absoluteMinimumPartSize, apiResponse.info.b2Profile.allowed,
                    SessionManager.makeUserAgent(activity), apiResponse.info.b2Profile.authorizationToken,
                    accessStatus == B2PermissionChecker.B2AccessStatus.VALID
            );
        }

        if (b2Authorization != null) {
            final B2PersistableAccountAuthorization b2 = b2Authorization;
            // The storage client is built on the application's thread pool, so this method does
            // not wait for it; b2 is a final copy so the runnable can capture it.
            BackblazeApplication.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    BackblazeApplication.makeB2StorageClient(activity, b2);
                }
            });
        }

        // The Authorization takes the token, tree-browsing URL, account ID and cluster number,
        // with an empty string as the last argument.
        final Authorization authorization =  new Authorization(
                apiResponse.authToken, apiResponse.info.legacyTreeRestore.treeBrowsingUrl, apiResponse.info.accountProfile.accountId,
                apiResponse.info.accountProfile.clusterNum, "");
        persistNewSession(activity, authorization, accountEmail, password,  hguid, b2Authorization);

        // Pricing figures are saved only when the reply has a marketing section; otherwise this
        // method leaves stored pricing untouched.
        if (apiResponse.info.marketing != null) {
            B2DownloadPricing marketingData = new B2DownloadPricing(
                    apiResponse.info.marketing.b2FreeDownloadGBPerDay,
                    apiResponse.info.marketing.b2FreeStorageGBPerMonth,
                    apiResponse.info.marketing.b2DownloadCostPerGB,
                    apiResponse.info.marketing.b2StorageCostPerGBPerMonth
            );
            PreferencesUtil.setB2DownloadPricing(activity, marketingData);
        }
        
        Intent intent = new Intent(activity, HostsAndBucketsListActivity.class);
        // CLEAR_TOP removes the activities stacked above an existing hosts-list instance before it
        // is shown; the calling activity is not finished here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void persistNewSession(Activity activity, Authorization authorization, String accountEmail, String password,  String hguid, B2PersistableAccountAuthorization b2Authorization) {

        // The login session is created first, then log tagging is set from the account email and
        // the authorization's user ID.
        SessionManager.createLoginSession(activity, authorization, accountEmail, password, hguid, b2Authorization);
        // Set user information for log tagging
        LogUtils.getInstance().initUser(accountEmail, authorization.getUserId(), activity);

        // Email and password are saved only when a saved-login option is on, and each only when
        // non-empty, so an SSO sign-in with password "" keeps any stored password.
        if (PreferencesUtil.getUseFingerprint(activity) || PreferencesUtil.getSaveLoginInformation(activity) || PreferencesUtil.getTrustThisDevice(activity)) {
            if (!TextUtils.isEmpty(password)) {
                PreferencesUtil.setUserPassword(activity, password);
            }
            if (!TextUtils.isEmpty(accountEmail)) {
                PreferencesUtil.setUserEmail(activity, accountEmail);
            }
        }
        // The default cluster is stored per email on every call, whatever the saved-login options
        // are.
        PreferencesUtil.setUserDefaultCluster(activity, accountEmail, authorization.getClusterNum());
        LogUtils.getInstance().logEvent(LogUtils.EventType.SIGN_IN, LogUtils.ParamKey.USER_ID, authorization.getUserId());
    }

    /**
     * Shows or hides the progress UI, hiding or showing the login form accordingly.
     */
    private void showProgress(final boolean show) {

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Both views are made visible before fading so the fade can be seen; each end listener
        // then sets the final state. With show true, the status view fades to 1 and stays, while
        // the form fades to 0 and becomes GONE; show false reverses this.
        mLoginStatusView.setVisibility(View.VISIBLE);
        mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        mLoginFormView.setVisibility(View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The AuthorizationService is disposed only if an SSO attempt created one.
        if (mAuthService != null) {
            mAuthService.dispose();
        }
        // Lets the thread of this creation's executor end once its queued tasks are done.
        mExecutor.shutdown();
    }

}
