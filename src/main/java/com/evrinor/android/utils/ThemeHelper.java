/*
 * Turns the stored theme choice into an AppCompat night mode and reports whether the current
 * configuration is in night mode. setThemeFromPreference reads the saved choice through
 * PreferencesUtil.getTheme and passes it to applyTheme.
 */
package com.evrinor.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

public class ThemeHelper {

    public enum Theme {
        light,
        dark,
        system
    }

    public static void applyTheme(ThemeHelper.Theme theme) {
        switch (theme) {
            case light:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case dark:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case system:
                // Following the system night setting needs API 29 or higher; older devices go dark
                // when battery saver is on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                }
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
        }
    }

    public static void setThemeFromPreference() {
        ThemeHelper.Theme theme = PreferencesUtil.getTheme();
        ThemeHelper.applyTheme(theme);
    }

    /**
     * Masks uiMode down to its night bits. When those bits are undefined, both this method and
     * isLightTheme return false.
     */
    public static boolean isDarkTheme(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isLightTheme(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_NO;
    }
}
