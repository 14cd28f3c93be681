/*
 * Robolectric tests that drive MainActivity as the home screen. install registers fake launcher
 * packages in the shadow package manager, startHome builds the activity with a HOME intent, and
 * nextStartedPackage takes the next started activity intent off the queue. The tests check button
 * labels, which package each button starts, the delayed autostart (by advancing the main looper's
 * clock), the logo tap counter that opens the home chooser, and how agent broadcasts become a
 * service start or observer texts. setUp resets the static state that would otherwise carry over
 * from one test to the next.
 */
package ru.quaralix.sdklauncher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.Button;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.quaralix.sdklauncher3.activities.MainActivity;
import ru.quaralix.sdklauncher3.activities.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package names shared with SettingsActivityTest through static imports.
     */
    static final String FR = "ru.quaralix.cashboxtouch390";
    static final String TESTER = "ru.quaralix.fnandroidtest";
    static final String FDROID = "org.fdroid.fdroid";
    static final String TEAMVIEWER = "com.teamviewer.quicksupport.market";

    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // static state that outlives one test in the sandbox
        Field registered = MainActivity.class.getDeclaredField("receiverRegistered");
        // The field is private and static, so reflection is the only way to set it back to false
        // before each test.
        registered.setAccessible(true);
        registered.set(null, false);
        // Observers that earlier tests added to the singleton, such as the texts list, would
        // otherwise keep receiving updates.
        ObservableObject.getInstance().deleteObservers();
    }

    /** Makes an app "installed": a launcher activity in its package. */
    static void install(String pkg) {
        // Registering both the activity and a MAIN/LAUNCHER filter lets queries for launcher
        // activities in that package find it.
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** Starts MainActivity as the home button does. */
    static MainActivity startHome() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
    }

    static String nextStartedPackage() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Uses the intent's explicit package if it has one, otherwise its component's package.
        // Returns null when nothing was started, which tests use to assert that no launch
        // happened. Each call consumes one queued intent.
        return intent == null ? null : intent.getPackage() != null ? intent.getPackage() : intent.getComponent().getPackageName();
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Starts the home screen, taps a view and gives the package that this started. */
    static String startedByClick(int id) {
        // A fresh home activity per call, so state left by an earlier click cannot affect this
        // one.
        click(startHome(), id);
        return nextStartedPackage();
    }

    static String text(MainActivity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    static void idle(int seconds) {
        // Moves the main looper's fake clock forward, so delayed tasks that fall due within that
        // time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void homeScreenIsTheHomeAppWithItsButtons() {
        // Restricting the HOME intent to this package checks that the manifest declares
        // MainActivity as a home activity.
        ResolveInfo home = app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.getPackageName()), 0);
        assertEquals(MainActivity.class.getName(), home.activityInfo.name);

        install("ru.android.litebox");
        install("ru.quaralix.androidutmctrlneva570");
        MainActivity activity = startHome();
        assertEquals("LiteBox", text(activity, R.id.btnStartRmk));
        assertEquals("УТМ", text(activity, R.id.btnStartHandy));
        for (int id : new int[] {R.id.btnStartFr, R.id.btnStartAnother1, R.id.lbLoad,
                R.id.imgLogoUmka, R.id.imgLogoQuaralix, R.id.imgSettings}) {
            assertEquals(android.view.View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void rmkAndHandyLabelsFollowTheInstalledApp() {
        // With nothing installed, the button shows its fallback label.
        assertEquals("Не установлено", text(startHome(), R.id.btnStartRmk));
        install("ru.quaralix.strans390");
        install("ru.quaralix.seonsoft.rkeym");
        MainActivity activity = startHome();
        assertEquals("Транспорт", text(activity, R.id.btnStartRmk));
        assertEquals("RKeym", text(activity, R.id.btnStartHandy));
        install("ru.android.mtskassa");
        // The package installed last does not replace the label, so priority follows a fixed list
        // and not installation order.
        assertEquals("Транспорт", text(startHome(), R.id.btnStartRmk)); // the first of the list wins
    }

    @Test
    public void cashRegisterButtonStartsTheFirstInstalledCashApp() {
        // Packages are installed in the order TESTER, cs10, FR, yet FR is started, so the cash app
        // is picked by fixed priority.
        install(TESTER);
        install("ru.quaralix.cashboxtouchcs10");
        install(FR);
        assertEquals(FR, startedByClick(R.id.btnStartFr));
    }

    @Test
    public void cashRegisterButtonFallsBackToTheTesterApp() {
        install(TESTER);
        assertEquals(TESTER, startedByClick(R.id.btnStartFr));
    }

    @Test
    public void handyButtonStartsTheInstalledHandyApp() {
        install("org.ru.ahandynew");
        assertEquals("org.ru.ahandynew", startedByClick(R.id.btnStartHandy));
    }

    @Test
    public void rmkButtonStartsTheInstalledRmkApp() {
        install("com.lifepay.ui");
        // FDROID is installed as well, but an installed RMK app takes precedence over it.
        install(FDROID);
        MainActivity activity = startHome();
        assertEquals("LifePay", text(activity, R.id.btnStartRmk));
        click(activity, R.id.btnStartRmk);
        assertEquals("com.lifepay.ui", nextStartedPackage());
    }

    @Test
    public void rmkButtonOpensFdroidWithoutRmkApp() {
        install(FDROID);
        assertEquals(FDROID, startedByClick(R.id.btnStartRmk));
    }

    @Test
    public void additionalAppButtonStartsTeamViewerWhileNoneIsChosen() {
        install(FR);
        install(TEAMVIEWER);
        install(FDROID);
        // Nothing has been chosen in settings, so the additional-app button falls back to the
        // TEAMVIEWER package.
        assertEquals(TEAMVIEWER, startedByClick(R.id.btnStartAnother1));
    }

    @Test
    public void additionalAppButtonOpensFdroidWithoutACashApp() {
        install(TEAMVIEWER);
        install(FDROID);
        // Without a cash app, the button opens FDROID even though TEAMVIEWER is installed.
        assertEquals(FDROID, startedByClick(R.id.btnStartAnother1));

        install(TESTER);
        // TESTER does not count as a cash app here, so the result is still FDROID.
        assertEquals(FDROID, startedByClick(R.id.btnStartAnother1));
    }

    @Test
    public void autostartLaunchesThePickedApp() {
        install(FR);
        install("ru.android.litebox");
        // Startup index 2 selects the app behind the RMK button, which is the litebox package in
        // this test.
        new CommonFunctions(app).saveSetting("startup_state_idx", 2);
        startHome();
        // The autostart is delayed: nothing is started right away, and the launch has happened
        // after three seconds of idling.
        assertNull(nextStartedPackage());
        idle(3);
        assertEquals("ru.android.litebox", nextStartedPackage());
    }

    @Test
    public void autostartDoesNotFireWhenNoneIsPicked() {
        install(FR);
        // No startup setting has been saved, so nothing is launched even after five seconds.
        startHome();
        idle(5);
        assertNull(nextStartedPackage());

        // Index 3 is the "Ничего" option, as SettingsActivityTest confirms, and it also launches
        // nothing.
        new CommonFunctions(app).saveSetting("startup_state_idx", 3);
        startHome();
        idle(5);
        assertNull(nextStartedPackage());
    }

    @Test
    public void autostartDoesNotFireAfterAScreenWasOpenedByHand() {
        install(FR);
        install(TEAMVIEWER);
        // Index 0 with FR installed would normally autostart, so the empty results below show that
        // opening a screen by hand cancels it.
        new CommonFunctions(app).saveSetting("startup_state_idx", 0);

        MainActivity activity = startHome();
        click(activity, R.id.imgSettings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        idle(5);
        assertNull(nextStartedPackage());

        // Starting an app with a button also cancels the pending autostart.
        assertEquals(TEAMVIEWER, startedByClick(R.id.btnStartAnother1));
        idle(5);
        assertNull(nextStartedPackage());
    }

    @Test
    public void elevenLogoTapsOpenTheHomeChooser() {
        MainActivity activity = startHome();
        // Ten taps start nothing, and the eleventh starts an activity with a HOME intent, the
        // system's home chooser.
        for (int i = 0; i < 10; i++) {
            click(activity, R.id.imgLogoUmka);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        click(activity, R.id.imgLogoUmka);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, chooser.getAction());
        assertEquals(true, chooser.hasCategory(Intent.CATEGORY_HOME));
    }

    static Intent agentAnswer(String operation, String status, String payload) {
        // Builds the broadcast the agent sends when it has processed an operation, with operation,
        // status and payload as string extras.
        return new Intent("org.wso2.iot.system.service.MESSAGE_PROCESSED")
                .putExtra("operation", operation).putExtra("status", status).putExtra("payload", payload);
    }

    @Test
    public void availableOsUpdateIsHandedToTheAgentToInstall() {
        startHome();
        // Status 10001 with payload "1" makes the home screen start the agent's service with the
        // install operation.
        app.sendBroadcast(agentAnswer("UPGRADE_FIRMWARE", "10001", "1"));
        // Runs the main looper so that the broadcast reaches the receiver before the service queue
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("org.wso2.iot.system.service.START_SERVICE", service.getAction());
        assertEquals("org.wso2.iot.agent", service.getPackage());
        assertEquals("wso-ota-do-install", service.getStringExtra("operation"));
    }

    @Test
    public void recreatedHomeScreenAsksTheAgentToInstallOnce() {
        // An earlier instance is created and destroyed first, and the two assertions below then
        // check that exactly one install request is started, not one per instance.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        startHome();
        app.sendBroadcast(agentAnswer("UPGRADE_FIRMWARE", "10001", "1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wso-ota-do-install", shadowOf(app).getNextStartedService().getStringExtra("operation"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void otherAgentAnswersGiveTheirStatusTextsAndNoInstall() {
        startHome();
        final List<Object> texts = new ArrayList<>();
        ObservableObject.getInstance().addObserver((o, data) -> texts.add(data));
        // Each row holds operation, status, payload and the expected observer text, where null
        // means no update at all. The rows show that 10002 and 500 pass the payload through, while
        // 500 with a null payload, a null status and any other operation give nothing. Status
        // 10001 with "0" and statuses 4004 and 4005 map to fixed texts.
        String[][] answers = {
                {"UPGRADE_FIRMWARE", "10001", "0", "OS UPDATE: NO"},
                {"UPGRADE_FIRMWARE", "10002", "downloading 40%", "downloading 40%"},
                {"UPGRADE_FIRMWARE", "4004", null, "OS is up to date"},
                {"UPGRADE_FIRMWARE", "4005", null, "Error downloading update metadata"},
                {"UPGRADE_FIRMWARE", "500", "failed", "failed"},
                {"UPGRADE_FIRMWARE", "500", null, null},
                {"UPGRADE_FIRMWARE", null, "1", null},
                {"REBOOT", "10001", "1", null},
        };
        for (String[] answer : answers) {
            texts.clear();
            app.sendBroadcast(agentAnswer(answer[0], answer[1], answer[2]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(answer[3] == null ? 0 : 1, texts.size());
            if (answer[3] != null) {
                assertEquals(answer[3], texts.get(0));
            }
        }
        // No row, including the non-firmware 10001 answer, asks the agent to install.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
