package ru.quaralix.sdklauncher3.activities;

import android.app.Activity;

// Declared disabled as a home activity: enabling it makes Android ask again for the home app.
public class FakeLauncherActivity extends Activity {
}
