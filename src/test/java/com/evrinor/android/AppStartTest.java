/*
 * Checks a cold start under DeviceTestRunner. It confirms that the application object is the one
 * Robolectric created and that the remote-config flag reads its default. It then checks that the
 * sign-in activity shows its form with the email field ready for input.
 */
package com.evrinor.android;

import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.evrinor.android.activity.StartAuthActivity;
import com.evrinor.android.session.BackblazeApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(DeviceTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTheSignInFormWithRemoteConfigDefaults() {
        BackblazeApplication app = BackblazeApplication.get();
        assertSame(RuntimeEnvironment.getApplication(), app);
        // remote_config_defaults.xml says false and no fetch can succeed here.
        assertFalse(app.isV6Enabled());

        // setup() drives the activity through create, start, post-create, resume and visible, so
        // the form is checked as a user would first see it.
        StartAuthActivity activity = Robolectric.buildActivity(StartAuthActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        EditText email = activity.findViewById(R.id.login_email_edit_text);
        assertTrue(email.isEnabled());
    }
}
