/*
 * Robolectric tests for the settings screen and the CommonFunctions lookups behind it. option
 * finds a radio button by its label. The tests pick options and check their effect on
 * MainActivity: that choices are checked again when the screen reopens, that an out-of-range index
 * gives an empty package, that labels are taken from installed package info, and that the app list
 * depends on the device model. The static install, idle and nextStartedPackage helpers come from
 * MainActivityTest.
 */
package ru.quaralix.sdklauncher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quaralix.sdklauncher3.MainActivityTest.FR;
import static ru.quaralix.sdklauncher3.MainActivityTest.idle;
import static ru.quaralix.sdklauncher3.MainActivityTest.install;
import static ru.quaralix.sdklauncher3.MainActivityTest.nextStartedPackage;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.Html;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import ru.quaralix.sdklauncher3.activities.MainActivity;
import ru.quaralix.sdklauncher3.activities.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Returns null when no button has that label, which lets tests assert that an option is
     * absent.
     */
    static RadioButton option(SettingsActivity settings, int groupId, String text) {
        RadioGroup group = settings.findViewById(groupId);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        return null;
    }

    static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void settingsPickTheAdditionalAndTheAutostartApp() {
        install(FR);
        install("com.anydesk.anydeskandroid");
        install("ru.android.mtskassa");
        // The settings screen is opened with the very intent the settings icon started, and home
        // is paused and stopped as it would be when covered.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.imgSettings).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        home.pause().stop();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        option(settings, R.id.rgAddApp, "AnyDesk").performClick();
        // Both choices are stored by the listeners when clicked, so finish needs no further save
        // step.
        option(settings, R.id.rgStartup, "РМК").performClick();
        settings.finish();

        // After restart the autostart uses the new RMK choice, so the mtskassa package starts once
        // three seconds have passed, and the additional-app button now starts the chosen package.
        home.restart().resume();
        idle(3);
        assertEquals("ru.android.mtskassa", nextStartedPackage());
        home.get().findViewById(R.id.btnStartAnother1).performClick();
        assertEquals("com.anydesk.anydeskandroid", nextStartedPackage());
    }

    @Test
    public void savedChoicesAreCheckedWhenTheScreenOpensAgain() {
        SettingsActivity settings = openSettings();
        option(settings, R.id.rgAddApp, "TeamViewer").performClick();
        option(settings, R.id.rgStartup, "Ничего").performClick();

        // A second instance reads the stored indexes again, and index 3 is the position of the
        // "Ничего" option in its group.
        settings = openSettings();
        assertTrue(option(settings, R.id.rgAddApp, "TeamViewer").isChecked());
        assertTrue(option(settings, R.id.rgStartup, "Ничего").isChecked());
        assertEquals(3, new CommonFunctions(settings).readIntSetting("startup_state_idx"));
    }

    @Test
    public void additionalAppPackageIsEmptyWithoutAValidIndex() {
        CommonFunctions commFunc = new CommonFunctions(RuntimeEnvironment.getApplication());
        // With nothing saved the result is empty, and a stored index of 4 gives an empty string as
        // well because no entry matches it.
        assertEquals("", commFunc.getAdditionalAppPackageNameByIdx());
        commFunc.saveSetting("addapp_rb_id", 4);
        assertEquals("", commFunc.getAdditionalAppPackageNameByIdx());
    }

    @Test
    public void installedPackagesTakeAStyledLabel() {
        PackageInfo styled = new PackageInfo();
        styled.packageName = "ru.android.styled";
        styled.applicationInfo = new ApplicationInfo();
        styled.applicationInfo.packageName = styled.packageName;
        // The label is a styled Spanned, but the map key is the plain string "Styled", so the
        // label has to be turned into plain text before it is used as a key.
        styled.applicationInfo.nonLocalizedLabel = Html.fromHtml("<b>Styled</b>");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(styled);
        assertEquals("ru.android.styled",
                new CommonFunctions(RuntimeEnvironment.getApplication()).getAllInstalledPackages().get("Styled"));
    }

    @Test
    public void posDroidIsOfferedOnP1000Only() {
        // The default model does not offer this option. After setting the model to P1000 it
        // appears, and clicking it saves its package name.
        assertEquals(null, option(openSettings(), R.id.rgAddApp, "PosDroid"));
        ShadowBuild.setModel("P1000");
        option(openSettings(), R.id.rgAddApp, "PosDroid").performClick();
        assertEquals("ru.inpas.basefinancialapp",
                new CommonFunctions(RuntimeEnvironment.getApplication()).readStringSetting("addapp_package_name"));
    }
}
