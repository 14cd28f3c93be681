package ru.quaralix.sdklauncher3.activities;

import android.support.v7.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
}
