/*
 * Settings screen that keeps two radio groups in step with stored settings: the startup choice and
 * the additional app. On creation each group is checked from the saved child index. Its listener
 * writes the new index back as soon as the user checks another button, so nothing has to be saved
 * when the screen closes.
 */
package ru.quaralix.sdklauncher3.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.ArrayMap;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ru.quaralix.sdklauncher3.CommonFunctions;
import ru.quaralix.sdklauncher3.DevModelDependencyHelper;
import ru.quaralix.sdklauncher3.R;

public class SettingsActivity extends AppCompatActivity {
    private CommonFunctions commFunc_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The listeners below use this helper, so it has to exist before they are attached.
        commFunc_ = new CommonFunctions(getApplicationContext());

        RadioGroup rgStartup = findViewById(R.id.rgStartup);
        checkByIdx(rgStartup, commFunc_.readIntSetting("startup_state_idx"));
        rgStartup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Saves the checked button's position in the group rather than its view id, the
                // form that checkByIdx reads back on the next start.
                commFunc_.saveSetting("startup_state_idx", group.indexOfChild(group.findViewById(checkedId)));
            }
        });

        RadioGroup rgAddApp = findViewById(R.id.rgAddApp);
        ArrayMap<String, String> appsList = DevModelDependencyHelper.getAvailableAppsList();
        // Buttons are added in list order and labelled with the keys, so a stored index refers to
        // the entry at that position of the list.
        for (int i = 0; i < appsList.size(); i++) {
            RadioButton rbApp = new RadioButton(this);
            rbApp.setText(appsList.keyAt(i));
            rgAddApp.addView(rbApp);
        }
        // Must follow the loop, because before the buttons exist the child count is zero and
        // nothing can be checked.
        checkByIdx(rgAddApp, commFunc_.readIntSetting("addapp_rb_id"));
        rgAddApp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                commFunc_.saveSetting("addapp_rb_id", group.indexOfChild(group.findViewById(checkedId)));
                // The package name is derived from the index just saved, so this call has to come
                // after the line above.
                commFunc_.saveSetting("addapp_package_name", commFunc_.getAdditionalAppPackageNameByIdx());
            }
        });
    }

    /**
     * An index outside 0 to childCount - 1, such as a negative value or 4 with four children,
     * leaves the group unchanged.
     */
    private void checkByIdx(RadioGroup group, int idx) {
        if (idx >= 0 && idx < group.getChildCount()) {
            group.check(group.getChildAt(idx).getId());
        }
    }
}
