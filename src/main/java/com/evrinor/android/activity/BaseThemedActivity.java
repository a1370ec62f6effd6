/*
 * Base activity for subclasses that should pick up the theme setting when created, after
 * AppCompatActivity's own onCreate has run.
 */
package com.evrinor.android.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evrinor.android.utils.ThemeHelper;

public class BaseThemedActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Applies the theme stored in the preferences.
    ThemeHelper.setThemeFromPreference();
  }
}
