/*
 * Puts the settings layout into BaseActivity's content frame and sets the theme radio group from
 * the stored theme. A change is saved, then applied at once. The sign-out button hands the whole
 * sign-out to SessionManager.
 */
package com.evrinor.android.activity;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.evrinor.android.R;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.PreferencesUtil;
import com.evrinor.android.utils.ThemeHelper;

/**
 * Settings, opened from the drawer: the theme (light, dark or the system's) and signing out.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attaches the settings layout inside BaseActivity's content_frame, which keeps the drawer
        // and action bar around it.
        getLayoutInflater().inflate(R.layout.activity_settings, findViewById(R.id.content_frame), true);

        RadioGroup themes = findViewById(R.id.settings_theme_group);
        ThemeHelper.Theme theme = PreferencesUtil.getTheme();
        // Any stored value other than light or dark checks the "system" button.
        themes.check(theme == ThemeHelper.Theme.light ? R.id.settings_theme_light
                : theme == ThemeHelper.Theme.dark ? R.id.settings_theme_dark : R.id.settings_theme_system);
        // The listener is added after check, so setting the initial button neither saves nor
        // reapplies the theme.
        themes.setOnCheckedChangeListener((group, checkedId) -> {
            ThemeHelper.Theme chosen = (checkedId == R.id.settings_theme_light) ? ThemeHelper.Theme.light
                    : (checkedId == R.id.settings_theme_dark) ? ThemeHelper.Theme.dark : ThemeHelper.Theme.system;
            PreferencesUtil.setTheme(chosen);
            ThemeHelper.applyTheme(chosen);
        });

        findViewById(R.id.settings_sign_out_button).setOnClickListener(v -> {
            // Disabled at once, so repeated taps start only one sign-out.
            v.setEnabled(false);
            SessionManager.logoutUser(this);
        });
    }
}
