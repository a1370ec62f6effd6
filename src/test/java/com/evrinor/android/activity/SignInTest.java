/*
 * Signs in through the app's own screens against the server that StandInSession.start() provides.
 * It covers email checks, password sign-in and its errors, SMS and TOTP second factors, single
 * sign-on with PKCE through AppAuth, remembered and fingerprint sign-in, the compromised-password
 * notice and the trusted-device skip. Each test begins at StartAuthActivity via launch and follows
 * the app from screen to screen. A button click queues an activity start, awaitStarted polls the
 * application's started-activity queue for the expected class, and the test builds that activity
 * from the intent, since Robolectric does not create it. Values saved through PreferencesUtil
 * carry over between launches within a test, which the remembered, fingerprint and trusted-device
 * tests rely on.
 */
package com.evrinor.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.evrinor.android.DeviceTestRunner;
import com.evrinor.android.R;
import com.evrinor.android.StandInSession;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.PreferencesUtil;
import com.evrinor.standin.StandInServer;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import static com.evrinor.android.activity.Screens.idle;
import static com.evrinor.android.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in (jobs 1-6) from the launcher screen against the stand-in service. */
@RunWith(DeviceTestRunner.class)
public class SignInTest {
    /**
     * Shared secret of the TOTP account, passed to StandInServer.totpCode with the current time to
     * compute the code the server expects.
     */
    private static final String TOTP_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"; // tina's, seed.json
    /**
     * Set by setUp before each test; the server also reports the last SMS code it sent to an
     * address.
     */
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() {
        server = StandInSession.start();
        app = RuntimeEnvironment.getApplication();
    }

    // ---- jobs, tried as a user would

    @Test
    public void emptyAndInvalidEmailShowFieldErrors() {
        StartAuthActivity start = launch();
        EditText email = start.findViewById(R.id.login_email_edit_text);
        // The click checks the field before any request: an empty email gives the required-field
        // error, and malformed text gives the invalid-email error.
        enterEmail(start, "");
        assertEquals(start.getString(R.string.error_field_required), String.valueOf(email.getError()));
        enterEmail(start, "not-an-email");
        assertEquals(start.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
    }

    @Test
    public void passwordSignsInAndAWrongOneShowsAnErrorAndStays() {
        LoginActivity login = passwordStep(launch(), "pat@example.com");
        // A wrong password keeps the user on the password screen: the error appears once the
        // server has answered, and no activity is started.
        EditText password = type(login, R.id.login_password_edit_text, "wrong-pass");
        login.findViewById(R.id.login_password_sign_in_button).performClick();
        waitFor("password error", () -> password.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The same LoginActivity then takes the right password; success starts the computers list
        // and stores the user id and email in the session.
        type(login, R.id.login_password_edit_text, "pat-pass");
        login.findViewById(R.id.login_password_sign_in_button).performClick();
        awaitStarted(HostsAndBucketsListActivity.class);
        assertTrue(SessionManager.isLoggedIn(app));
        assertEquals("7c3e91a2b5d4", SessionManager.getAuthorization(app).getUserId());
        assertEquals("pat@example.com", SessionManager.getUserEmailAddress(app));
    }

    @Test
    public void smsCodeWrongThenResentThenRight() {
        TwoFactorAuthActivity twoFA = secondFactor("sam@example.com", "sam-pass");
        assertEquals(View.VISIBLE, twoFA.findViewById(R.id.two_factor_resend_button).getVisibility());
        String first = server.lastSmsCode("sam@example.com");
        // The wrong code is any six digits other than the one sent: 111111 if the sent code
        // happens to be 000000, otherwise 000000.
        EditText code = submitCode(twoFA, first.equals("000000") ? "111111" : "000000");
        waitFor("code error", () -> code.getError() != null);
        assertNull(shadowOf(app).getNextStartedActivity());

        twoFA.findViewById(R.id.two_factor_resend_button).performClick();
        // The resend counts as done only when the server holds a new code and the progress view is
        // gone, so the next submit is not made while the resend is still running.
        waitFor("new code", () -> !first.equals(server.lastSmsCode("sam@example.com"))
                && twoFA.findViewById(R.id.two_factor_progress).getVisibility() == View.GONE);
        submitCode(twoFA, server.lastSmsCode("sam@example.com"));
        awaitStarted(HostsAndBucketsListActivity.class);
        assertEquals("5a1f0e9d8c7b", SessionManager.getAuthorization(app).getUserId());
    }

    @Test
    public void totpSignsInWithTheCurrentCode() {
        TwoFactorAuthActivity twoFA = secondFactor("tina@example.com", "tina-pass");
        // A TOTP account gets no resend button; its code is computed from the shared secret for
        // the current time.
        assertEquals(View.GONE, twoFA.findViewById(R.id.two_factor_resend_button).getVisibility());
        submitCode(twoFA, StandInServer.totpCode(TOTP_SECRET, System.currentTimeMillis()));
        awaitStarted(HostsAndBucketsListActivity.class);
        assertEquals("9d8e7f6a5b4c", SessionManager.getAuthorization(app).getUserId());
    }

    @Test
    public void singleSignOnWithPkceEndsSignedIn() throws Exception {
        installBrowser();
        StartAuthActivity start = launch();
        enterEmail(start, "sofia@example.com");
        // Discovery, then AppAuth's authorization request (started for a result).
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // The one-element array keeps the request the lambda dequeued, because each poll removes
        // the entry it returns from the queue.
        waitFor("authorization request", () -> (request[0] = shadowOf(start).getNextStartedActivityForResult()) != null);
        assertEquals(AuthorizationManagementActivity.class.getName(), request[0].intent.getComponent().getClassName());

        // AppAuth's activity opens the browser on the authorization URL ...
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, request[0].intent).setup();
        Uri authorize = shadowOf(app).getNextStartedActivity().getData();
        // S256 is the PKCE method in which the challenge is a SHA-256 hash of a verifier that
        // AppAuth keeps for the token request.
        assertEquals("S256", authorize.getQueryParameter("code_challenge_method"));
        assertNotNull(authorize.getQueryParameter("code_challenge"));
        // ... the provider answers with a redirect to the app ...
        HttpURLConnection browser = (HttpURLConnection) new URL(authorize.toString()).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the app's redirect URI
        // with the response, can be read directly.
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        Uri redirect = Uri.parse(browser.getHeaderField("Location"));
        // ... which the manifest routes to AppAuth's receiver, back to AppAuth's activity, to the app.
        Intent view = new Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity proves the manifest routes that redirect to RedirectUriReceiverActivity,
        // as the handoff from a browser would.
        assertEquals(RedirectUriReceiverActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(RedirectUriReceiverActivity.class, view).create();
        // The receiver forwards the redirect as a new intent to AuthorizationManagementActivity;
        // the pause, stop, newIntent, start, resume order mirrors a return from the browser, after
        // which AppAuth sets RESULT_OK with the response.
        management.pause().stop().newIntent(shadowOf(app).getNextStartedActivity()).start().resume();
        ShadowActivity shadowManagement = shadowOf(management.get());
        assertEquals(Activity.RESULT_OK, shadowManagement.getResultCode());
        // The result is delivered to StartAuthActivity under the original request intent, which
        // lets the app finish the sign-in.
        shadowOf(start).receiveResult(request[0].intent, Activity.RESULT_OK, shadowManagement.getResultIntent());

        awaitStarted(HostsAndBucketsListActivity.class);
        assertEquals("3b4c5d6e7f80", SessionManager.getAuthorization(app).getUserId());
    }

    @Test
    public void rememberedLoginSignsInByItselfAtStart() {
        StartAuthActivity start = launch();
        ((SwitchCompat) start.findViewById(R.id.start_auth_remember_login_check_box)).setChecked(true);
        // Remember is switched on before signing in, so the next launch can go to LoginActivity
        // and on to the computers list without any typing.
        signIn(start, "pat@example.com", "pat-pass");

        // Next start: no typing at all.
        launch();
        // The queued LoginActivity is built here, since Robolectric only records the start.
        Robolectric.buildActivity(LoginActivity.class, awaitStarted(LoginActivity.class)).setup();
        awaitStarted(HostsAndBucketsListActivity.class);
        assertTrue(SessionManager.isLoggedIn(app));
    }

    @Test
    public void fingerprintRecognisedSignsInAndCancelShowsTheFormAndClears() {
        ShadowFingerprintManager sensor = enableFingerprint();
        StartAuthActivity start = launch();
        ((SwitchCompat) start.findViewById(R.id.start_auth_fingerprint_check_box)).setChecked(true);
        signIn(start, "pat@example.com", "pat-pass");

        // Next start: the prompt, a recognised finger, signed in.
        launch();
        // With fingerprint on, the next launch shows the prompt dialog; a recognised finger leads
        // through the password step to the computers list.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        sensor.authenticationSucceeds();
        Robolectric.buildActivity(LoginActivity.class, awaitStarted(LoginActivity.class)).setup();
        awaitStarted(HostsAndBucketsListActivity.class);

        // Next start: the prompt cancelled shows the form and forgets the saved sign-in.
        StartAuthActivity third = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the handling that the cancel button posted.
        idle();
        assertEquals(View.VISIBLE, third.findViewById(R.id.login_form).getVisibility());
        // Cancelling clears the saved email, password and fingerprint flag, unlike three failed
        // fingers, which keep the email.
        assertNull(PreferencesUtil.getUserEmail(app));
        assertNull(PreferencesUtil.getUserPassword(app));
        assertFalse(PreferencesUtil.getUseFingerprint(app));
    }

    @Test
    public void compromisedPasswordShowsTheNoticeWithLearnMore() {
        LoginActivity login = passwordStep(launch(), "chris@example.com");
        type(login, R.id.login_password_edit_text, "chris-pass");
        login.findViewById(R.id.login_password_sign_in_button).performClick();
        CompromisedPasswordActivity notice = Robolectric.buildActivity(CompromisedPasswordActivity.class,
                awaitStarted(CompromisedPasswordActivity.class)).setup().get();
        notice.mLearnMoreButton.performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(notice.getString(R.string.compromised_password_learn_more_url), web.getDataString());
        assertFalse(SessionManager.isLoggedIn(app));
    }

    // ---- rules and branches these jobs rest on

    @Test
    public void passwordFieldRulesSendNothingUntilMet() {
        LoginActivity login = passwordStep(launch(), "pat@example.com");
        EditText password = type(login, R.id.login_password_edit_text, "");
        login.findViewById(R.id.login_password_sign_in_button).performClick();
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());
        type(login, R.id.login_password_edit_text, "abc"); // MIN_PASSWORD_LENGTH is 4
        login.findViewById(R.id.login_password_sign_in_button).performClick();
        assertEquals(login.getString(R.string.error_invalid_password), password.getError().toString());
        // The status view stays hidden, showing that no request was sent for the rejected values.
        assertEquals(View.GONE, login.findViewById(R.id.login_password_status).getVisibility());
        // 150 'x' characters are typed; the field caps input at MAX_PASSWORD_LENGTH, so its text
        // is cut to that length.
        type(login, R.id.login_password_edit_text, new String(new char[150]).replace('\0', 'x'));
        assertEquals(StartAuthActivity.MAX_PASSWORD_LENGTH, password.getText().length());
    }

    @Test
    public void threeUnrecognisedFingersShowTheFormAndKeepOnlyTheEmail() {
        ShadowFingerprintManager sensor = enableFingerprint();
        // The saved preferences set up the fingerprint path directly, without signing in first.
        PreferencesUtil.setUseFingerprint(app, true);
        PreferencesUtil.setUserEmail(app, "pat@example.com");
        PreferencesUtil.setUserPassword(app, "pat-pass");
        StartAuthActivity start = launch();
        sensor.authenticationFails();
        sensor.authenticationFails();
        // Two failures keep the prompt up and the form hidden; the third closes the prompt, shows
        // the form and drops only the saved password.
        assertEquals(View.GONE, start.findViewById(R.id.login_form).getVisibility());
        sensor.authenticationFails();
        idle();
        assertEquals(View.VISIBLE, start.findViewById(R.id.login_form).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("pat@example.com", PreferencesUtil.getUserEmail(app));
        assertNull(PreferencesUtil.getUserPassword(app));
    }

    @Test
    public void turningFingerprintOffAgainUnlocksTheEmailField() {
        enableFingerprint();
        StartAuthActivity start = launch();
        PreferencesUtil.setUserEmail(app, "pat@example.com");
        SwitchCompat fingerprint = start.findViewById(R.id.start_auth_fingerprint_check_box);
        EditText email = start.findViewById(R.id.login_email_edit_text);
        // Turning fingerprint on disables the email field, and turning it off enables it again.
        fingerprint.setChecked(true);
        assertFalse(email.isEnabled());
        fingerprint.setChecked(false);
        assertTrue(email.isEnabled());
    }

    @Test
    public void singleSignOnWhoseProviderCannotBeReachedShowsTheFormAgain() {
        StartAuthActivity start = launch();
        // the provider's discovery document can't be fetched: its certificate is not trusted
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        try {
            enterEmail(start, "sofia@example.com");
            waitFor("discovery error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            StandInSession.start();
        }
        // After the error dialog, the login form is visible again.
        assertEquals(View.VISIBLE, start.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void trustedDeviceSkipsTheSecondFactorNextTime() {
        TwoFactorAuthActivity twoFA = secondFactor("sam@example.com", "sam-pass");
        ((SwitchCompat) twoFA.findViewById(R.id.two_factor_trust_device_switch)).setChecked(true);
        // With the trust switch on, a correct code makes the app save the trust flag and a client
        // token.
        submitCode(twoFA, server.lastSmsCode("sam@example.com"));
        awaitStarted(HostsAndBucketsListActivity.class);
        assertTrue(PreferencesUtil.getTrustThisDevice(app));
        assertNotNull(PreferencesUtil.getClientToken(app));

        // The next start signs in by itself with the saved password, and no code is asked.
        String code = server.lastSmsCode("sam@example.com");
        // The last SMS code was read before this launch; an equal code afterwards shows that no
        // new code was sent, so no second factor was asked.
        launch();
        Robolectric.buildActivity(LoginActivity.class, awaitStarted(LoginActivity.class)).setup();
        awaitStarted(HostsAndBucketsListActivity.class);
        assertEquals(code, server.lastSmsCode("sam@example.com"));
    }

    @Test
    public void twoFactorScreenWantsACodeAndCanGoBackToAnotherUser() {
        TwoFactorAuthActivity twoFA = secondFactor("tina@example.com", "tina-pass");
        // An empty code is refused at once with the required-field error, before any request.
        EditText code = submitCode(twoFA, "");
        assertEquals(twoFA.getString(R.string.error_field_required), code.getError().toString());
        // Other user starts StartAuthActivity and finishes the two-factor screen.
        twoFA.findViewById(R.id.two_factor_other_user_button).performClick();
        assertEquals(StartAuthActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(twoFA.isFinishing());
    }

    // ---- steps

    private StartAuthActivity launch() {
        StartAuthActivity start = Robolectric.buildActivity(StartAuthActivity.class).setup().get();
        // idle lets work posted during setup, such as a fingerprint prompt or a remembered
        // sign-in, run before the test inspects the screen.
        idle();
        return start;
    }

    private static void enterEmail(StartAuthActivity start, String email) {
        type(start, R.id.login_email_edit_text, email);
        start.findViewById(R.id.login_sign_in_button).performClick();
    }

    private LoginActivity passwordStep(StartAuthActivity start, String email) {
        enterEmail(start, email);
        // LoginActivity is built from the intent that StartAuthActivity queued.
        return Robolectric.buildActivity(LoginActivity.class, awaitStarted(LoginActivity.class)).setup().get();
    }

    private void signIn(StartAuthActivity start, String email, String password) {
        LoginActivity login = passwordStep(start, email);
        type(login, R.id.login_password_edit_text, password);
        login.findViewById(R.id.login_password_sign_in_button).performClick();
        awaitStarted(HostsAndBucketsListActivity.class);
    }

    /**
     * For a two-factor account, the right password leads to TwoFactorAuthActivity instead of the
     * computers list.
     */
    private TwoFactorAuthActivity secondFactor(String email, String password) {
        LoginActivity login = passwordStep(launch(), email);
        type(login, R.id.login_password_edit_text, password);
        login.findViewById(R.id.login_password_sign_in_button).performClick();
        return Robolectric.buildActivity(TwoFactorAuthActivity.class,
                awaitStarted(TwoFactorAuthActivity.class)).setup().get();
    }

    private static EditText submitCode(TwoFactorAuthActivity twoFA, String code) {
        EditText field = type(twoFA, R.id.two_factor_code_edit_text, code);
        twoFA.findViewById(R.id.two_factor_submit_button).performClick();
        return field;
    }

    private static EditText type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
        return field;
    }

    private ShadowFingerprintManager enableFingerprint() {
        // Grants the permission, reports detected hardware and one enrolled finger, and returns
        // the sensor shadow so a test can report matches or failures.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        return sensor;
    }

    /** A browser the package manager knows, as AppAuth needs one to build its request. */
    private void installBrowser() {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.browser";
        // The package carries signatures, because AppAuth reads a browser package's signatures
        // when it picks one.
        info.signatures = new Signature[]{new Signature("0a0b")};
        packages.installPackage(info);
        ComponentName browser = new ComponentName(info.packageName, info.packageName + ".Browser");
        packages.addActivityIfNotPresent(browser);
        // The filter covers VIEW with BROWSABLE and DEFAULT on http and https, the kind of intent
        // used to find browsers.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
    }

    private Intent awaitStarted(Class<? extends Activity> cls) {
        // Each poll dequeues one started intent and keeps it only if it targets cls, so starts of
        // other activities queued before it are dropped; the array holds the match across lambda
        // calls.
        Intent[] found = new Intent[1];
        waitFor("started " + cls.getSimpleName(), () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
