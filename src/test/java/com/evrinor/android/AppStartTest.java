package com.evrinor.android;

import android.Manifest;
import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.evrinor.android.activity.StartAuthActivity;
import com.evrinor.android.api.B2CreateSession;
import com.evrinor.android.api.BzRetrofit;
import com.evrinor.android.model.V5Authorization;
import com.evrinor.android.session.BackblazeApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DeviceTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTheSignInFormWithRemoteConfigDefaults() {
        BackblazeApplication app = BackblazeApplication.get();
        assertSame(RuntimeEnvironment.getApplication(), app);
        // remote_config_defaults.xml says false and no fetch can succeed here.
        assertFalse(app.isV6Enabled());

        StartAuthActivity activity = Robolectric.buildActivity(StartAuthActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        EditText email = activity.findViewById(R.id.login_email_edit_text);
        assertTrue(email.isEnabled());
    }

    @Test
    public void fingerprintIsOfferedOnlyWithPermissionAndHardware() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        assertFalse(BackblazeApplication.get().canOfferFingerprintAuth());

        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class)))
                .setIsHardwareDetected(true);
        assertTrue(BackblazeApplication.get().canOfferFingerprintAuth());

        shadowOf(app).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        assertFalse(BackblazeApplication.get().canOfferFingerprintAuth());
    }

    @Test
    public void createSessionGoesToTheServiceTheSettingNames() throws Exception {
        StandInSession.start();
        V5Authorization.setApiURL(null);
        Map<String, Object> params = new HashMap<>();
        params.put("identity", new B2CreateSession.Request.Identity(StandInSession.EMAIL, "accountEmail"));
        params.put("clientInfo", new B2CreateSession.Request.ClientInfo("android", "myphone", null));

        Response<B2CreateSession.Response> response =
                BzRetrofit.getInstance().getB2ApiV1().b2CreateSession(params).execute();

        assertEquals(200, response.code());
        assertEquals("password", response.body().challenge.challengeType);
        assertEquals(BuildConfig.SSO_URL, response.body().apiUrl.replaceAll("/$", ""));
    }
}
