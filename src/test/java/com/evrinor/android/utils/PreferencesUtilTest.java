/*
 * Checks that clearSaveLoginInformation turns the save-login flag off. Setting it to true first
 * shows that the false comes from the clearing and not from a default.
 */
package com.evrinor.android.utils;

import android.content.Context;

import com.evrinor.android.DeviceTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;

@RunWith(DeviceTestRunner.class)
public class PreferencesUtilTest {
    @Test
    public void clearingTheSaveLoginFlagTurnsItOff() {
        Context app = RuntimeEnvironment.getApplication();
        PreferencesUtil.setSaveLoginInformation(app, true);
        PreferencesUtil.clearSaveLoginInformation(app);
        assertFalse(PreferencesUtil.getSaveLoginInformation(app));
    }
}
