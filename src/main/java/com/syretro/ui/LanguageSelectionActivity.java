package com.syretro.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * The language choice screen; the app has only its one language yet, so nothing starts it.
 */
public class LanguageSelectionActivity extends AppCompatActivity {
    public static boolean LOG_ON = true;
}
