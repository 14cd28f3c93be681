/*
 * Launcher screen that finds which of several known apps are installed, labels and wires four
 * launch buttons, and can start one of them automatically. Each lookup walks a fixed package list
 * in order and takes the first installed entry, so list order sets priority. doAutostartIfNeed
 * runs from onStart and onResume, reads startup_state_idx and posts a delayed launch that is
 * skipped if a user action set manualActivityIsRunning in the meantime. The activity also observes
 * ObservableObject and registers SystemServiceResponseReceiver once per process, so a
 * firmware-available reply leads to an install request through CommonFunctions.
 */
package ru.quaralix.sdklauncher3.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ru.quaralix.common.wso.SystemServiceResponseReceiver;
import ru.quaralix.sdklauncher3.CommonFunctions;
import ru.quaralix.sdklauncher3.ObservableObject;
import ru.quaralix.sdklauncher3.R;

public class MainActivity extends AppCompatActivity implements Observer {
    /**
     * Set to this in onCreate and read by the listeners and the autostart runnable, which only run
     * after onCreate.
     */
    private MainActivity m_instance = null;
    /**
     * Makes the first posted autostart wait 3000 ms and every later one 2000 ms.
     */
    private boolean firstStart = true;
    private Button btnStartFr_;
    private Button btnStartHandy_;
    private Button btnStartRmk_;
    private Button btnStartAnother1_;

    private ImageView imgLogoUmka;
    private ImageView imgLogoQuaralix;
    private ImageView imgSettings;
    private TextView lbLoading_;
    private CommonFunctions commFunc_;
    /**
     * Set true when the user opens settings, the store or the additional app, and cleared on every
     * onStart and onResume; a pending autostart that fires while it is true does nothing.
     */
    private boolean manualActivityIsRunning = false;
    /**
     * Static, so the one-time registration holds for the whole process rather than per activity
     * instance.
     */
    private static boolean receiverRegistered = false;
    /**
     * Mirrors startup_state_idx: 1 selects getPackageHandyName, 2 getPackageRmkName, 0 and any
     * other value getPackageFrName; -1 and 3 leave autostart off.
     */
    private int currentStartMode = 0;
    /**
     * Counts consecutive taps on the logo; any button or settings tap resets it to 0.
     */
    private int logoClicksCount = 0;
    private String packageFdroidName = "org.fdroid.fdroid";
    private String packageTesterName = "ru.quaralix.fnandroidtest";
    private String packageRmkName_ = "";
    private String packageHandyName_ = "";

    /**
     * Checks run in order, so the first matching substring decides the label; for example
     * "ru.android.mtskassa" gets the МТС касса label. An installed package matching none of the
     * substrings keeps the label from the layout, and only an empty name sets the not-installed
     * label.
     */
    private void setStartRMKButtonText() {
        String packageRMKName = getPackageRmkName().toLowerCase();
        if (packageRMKName.contains("litebox")) {
            btnStartRmk_.setText("LiteBox");
        } else if (packageRMKName.contains("umasrh") || packageRMKName.contains("strans390") || packageRMKName.contains("stranslbank")) {
            btnStartRmk_.setText("Транспорт");
        } else if (packageRMKName.contains("mtskassa")) {
            btnStartRmk_.setText("МТС касса");
        } else if (packageRMKName.contains("lifepay")) {
            btnStartRmk_.setText("LifePay");
        } else if (packageRMKName.contains("mypos")) {
            btnStartRmk_.setText("MyPOS");
        } else
        if (packageRMKName.isEmpty()) {
            btnStartRmk_.setText("Не установлено");
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if ((data != null) && (((String) data).equals("OS UPDATE: OK"))) {
            // there is an update for os -> launch install
            commFunc_.callSystemApp("wso-ota-do-install", "", "");
        }
        if ((data != null) && (((String) data).contains("OS UPDATE:"))) {
            // OS Update Response
        }
    }

    /**
     * Registers on the application context so the receiver stays registered after this activity is
     * destroyed; the static flag keeps a recreated activity from registering a second receiver.
     */
    public static void registerSystemAppReceiver(Context context) {
        if (!receiverRegistered) {

            IntentFilter filter = new IntentFilter("org.wso2.iot.system.service.MESSAGE_PROCESSED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            SystemServiceResponseReceiver receiver = new SystemServiceResponseReceiver();
            context.getApplicationContext().registerReceiver(receiver, filter);

            receiverRegistered = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_instance = this;

        commFunc_ = new CommonFunctions(m_instance.getApplicationContext());

        // Removed again in onDestroy, so the shared observable does not keep this activity after
        // it finishes.
        ObservableObject.getInstance().addObserver(m_instance);

        registerSystemAppReceiver(this);

        // requestWindowFeature must come before setContentView, or Android throws when the window
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        btnStartFr_      = findViewById(R.id.btnStartFr);
        btnStartHandy_   = findViewById(R.id.btnStartHandy);
        btnStartRmk_     = findViewById(R.id.btnStartRmk);
        btnStartAnother1_ = findViewById(R.id.btnStartAnother1);
        lbLoading_       = findViewById(R.id.lbLoad);

        imgLogoUmka      = findViewById(R.id.imgLogoUmka);
        imgLogoQuaralix     = findViewById(R.id.imgLogoQuaralix);
        imgSettings      = findViewById(R.id.imgSettings);

        // Labels are set once here from what is installed at creation; an app installed later
        // shows only after the activity is recreated.
        setStartRMKButtonText();
        // Only these two handy package substrings change the label; any other found package keeps
        // the layout text.
        if (getPackageHandyName().toLowerCase().contains("androidutmctrl")) {
            btnStartHandy_.setText("УТМ");
        } else if (getPackageHandyName().toLowerCase().contains(".rkeym")) {
            btnStartHandy_.setText("RKeym");
        }

        btnStartFr_.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                logoClicksCount = 0;
                if (m_instance != null) {
                    // Both checks are needed: checkPackage queries resolvable activities, while
                    // getLaunchIntentForPackage can still return null for a package without a
                    // launcher entry. With no installed package the name is "" and nothing starts.
                    if (commFunc_.checkPackage(getPackageFrName())) {
                        Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(getPackageFrName());
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        btnStartHandy_.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                logoClicksCount = 0;
                String packageHandyName = getPackageHandyName();
                if (commFunc_.checkPackage(packageHandyName)) {
                    Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageHandyName);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
        });

        btnStartRmk_.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                logoClicksCount = 0;
                if (m_instance != null) {
                    String packageRMKName = getPackageRmkName();
                    if (commFunc_.checkPackage(packageRMKName)) {
                        Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageRMKName);
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    } else {
                        // With no package from the RMK list installed, the button opens the store
                        // app instead.
                        startFdroid();
                    }
                }
            }
        });

        btnStartAnother1_.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                logoClicksCount = 0;
                if (m_instance != null) {
                    // The additional app is offered only when a package from allowedFrPackages is
                    // installed; with none, or only the tester package, the store app opens.
                    if ((getPackageFrName().length() == 0) || (getPackageFrName().equals(packageTesterName))) {
                        startFdroid();
                    } else {
                        // A missing setting reads as "", which falls back to the default package
                        // below.
                        String additionalAppPackageName = commFunc_.readStringSetting("addapp_package_name");
                        if (additionalAppPackageName.equals("")) {
                            additionalAppPackageName = "com.teamviewer.quicksupport.market";
                        }
                        Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(additionalAppPackageName);
                        if (intent != null) {
                            manualActivityIsRunning = true;
                            // setFlags replaces every flag already on the launch intent, whereas
                            // the other buttons add to them with addFlags.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            m_instance.startActivity(intent);
                        }
                    }
                }
            }
        });

        imgLogoUmka.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                logoClicksCount++;
                // The eleventh consecutive tap triggers the reset and restarts the count.
                if (logoClicksCount > 10) {
                    logoClicksCount = 0;
                    resetPreferredLauncherAndOpenChooser(m_instance);
                }
            }
        });

        imgSettings.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                logoClicksCount = 0;
                manualActivityIsRunning = true;
                Intent intent = new Intent(m_instance, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Enables FakeLauncherActivity, starts a HOME intent, then returns the component to its
     * manifest default state; the HOME intent is fired while the component is still enabled.
     */
    public static void resetPreferredLauncherAndOpenChooser(Context context) {
        PackageManager packageManager = context.getPackageManager();

        ComponentName componentName = new ComponentName(context, FakeLauncherActivity.class);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(selector);

        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }

    /**
     * Priority order for getPackageFrName, which returns the first entry that has a launch intent.
     */
    private static final List<String> allowedFrPackages = Arrays.asList (
            "ru.quaralix.cachboxtouch",
            "ru.quaralix.apsnycashboxtouchmars7",
            "ru.quaralix.apsnycashboxtouchmars5k",
            "ru.quaralix.dnrcashboxtouchmars5k",
            "ru.quaralix.dnrcashboxtouchmars7",
            "ru.quaralix.cashboxtouch570",
            "ru.quaralix.cachboxtouchmhr02f",
            "ru.quaralix.cachboxtouchneva570",
            "ru.quaralix.cachboxtouchmhr03f",
            "ru.quaralix.cashboxtouch390",
            "ru.quaralix.cachboxtouchneva",
            "ru.quaralix.cashboxtouchvolga",
            "ru.quaralix.cashboxtouchtzpro",
            "ru.quaralix.cashboxtouchxac",
            "ru.quaralix.cashboxtouchtalpha",
            "ru.quaralix.cachboxtoucha90paymob",
            "ru.quaralix.cachboxtouchpardus570",
            "ru.quaralix.cashboxtouchmanul390",
            "ru.quaralix.cashboxtouchlmob",
            "ru.limon.bank",
            "ru.quaralix.armeniacashboxtouchmars5k",
            "ru.quaralix.armeniacashboxtouchmars5ka90",
            "ru.quaralix.armeniacashboxtouchmars7",
            "ru.quaralix.cashboxtouchcs10",
            "ru.quaralix.cashboxtouchplatasfcs10",
            "ru.quaralix.cashboxtouchaposa9",
            "ru.quaralix.cashboxtouchpikassa",
            "ru.quaralix.cachboxtouchneva530",
            "ru.quaralix.lnr.cashbox.mars5k"
    );

    /**
     * Example: if no listed package is installed but the tester package is, it returns the tester
     * name, which the fourth button treats like no package; with neither it returns "".
     */
    private String getPackageFrName() {
        String packageFrName_ = "";
        for (String aPackageName : allowedFrPackages) {
            Intent launchIntent = m_instance.getPackageManager().getLaunchIntentForPackage(aPackageName);
            if (launchIntent != null) {
                packageFrName_ = aPackageName;
                break;
            }
        }
        if (packageFrName_.length() == 0) {
            Intent launchIntent = m_instance.getPackageManager().getLaunchIntentForPackage(packageTesterName);
            if (launchIntent != null) {
                packageFrName_ = packageTesterName;
            }
        }
        return packageFrName_;
    }

    /**
     * Rebuilt on every call; used from onCreate, the handy button and autostart mode 1.
     */
    private String getPackageHandyName() {
        String packageHandyName = "";

        List<String> handyPackagesList = Arrays.asList(
                "ru.quaralix.seonsoft.rkeym",
                "ru.quaralix.androidutmctrlneva570",
                "org.ru.quaralix",
                "ru.quaralix.handy.phone6",
                "org.ru.ahandytelpo",
                "org.ru.ahandynew2db",
                "org.ru.ahandynew2db_paymob",
                "org.ru.ahandynew");

        for (String pkgName: handyPackagesList) {
            if (checkPackage(pkgName)) {
                packageHandyName = pkgName;
                break;
            }
        }

        return packageHandyName;
    }

    /**
     * Unlike CommonFunctions.checkPackage, this requires a launch intent, so a package with
     * activities but no launcher entry counts as absent here.
     */
    private boolean checkPackage(String name) {
        Intent pkgApp = m_instance.getPackageManager().getLaunchIntentForPackage(name);
        return pkgApp != null;
    }

    private String getPackageRmkName() {
        String packageRmkName = "";

        List<String> rmkPackagesList = Arrays.asList(
                "ru.tensor.sbis.presto",
                "ru.tensor.sbis.retail",
                "com.llcfort.fortconnect",
                "com.bifit.cashdesk.mobile.communal.general",
                "com.bifit.cashdesk.mobile.horeca",
                "com.bifit.cashdesk.mobile",
                "com.bifit.cashdesk.mobile.orders",
                "com.bifit.cashdesk.mobile.transport",
                "microinvest.AxisCloud",
                "ru.quaralix.cachboxtouchonly",
                "ru.septagon.android.cashregister",
                "com.lifepay.ui",
                "ru.quaralix.umasrh530",
                "ru.quaralix.umasrh390",
                "ru.quaralix.strans390",
                "ru.quaralix.stranslbank",
                "ru.quaralix.umasrh90paymob",
                "ru.quaralix.umasrh90lbank",
                "ru.quaralix.cachboxrmk570",
                "ru.quaralix.cachboxrmk390",
                "ru.quaralix.cachboxrmkneva",
                "ru.quaralix.cachboxrmkvolga",
                "ru.quaralix.cachboxrmktzpro",
                "ru.quaralix.cachboxrmkxac",
                "ru.quaralix.cachboxrmkalpha",
                "ru.intheflowoflife.myposoid", // myPOS
                "ru.android.litebox",
                "ru.android.mtskassa",
                "ru.android.alfakassa",
                "com.spectrum.suarm",
                "ru.shtrihm.soft.shtrihcash" // Штрих-М
        );

        for (String pkgName: rmkPackagesList) {
            if (checkPackage(pkgName)) {
                packageRmkName = pkgName;
                break;
            }
        }

        return packageRmkName;
    }

    /**
     * Example: startup_state_idx 2 gives the first installed RMK package, while 5 falls through to
     * the FR package.
     */
    private String getRunPackageName() {
        return (
                currentStartMode == 1 ? getPackageHandyName() :
                currentStartMode == 0 ? getPackageFrName() :
                currentStartMode == 2 ? getPackageRmkName() :
                getPackageFrName()
        );
    }

    /**
     * -1 (unset) and 3 leave autostart off. The target must resolve now, otherwise nothing is
     * posted and firstStart stays true.
     */
    protected void doAutostartIfNeed() {
        currentStartMode = commFunc_.readIntSetting("startup_state_idx");
        if (currentStartMode != -1 && currentStartMode != 3) {
            final String autoRunPackageName = getRunPackageName();
            if (commFunc_.checkPackage(autoRunPackageName)) {
                // Created on the UI thread, so the Handler uses the main looper and the runnable
                // fires there after the delay.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the delay ends, not when posted, so a user action during
                        // the 2 to 3 second wait cancels the launch.
                        if (!manualActivityIsRunning) {
                            Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(autoRunPackageName);
                            if (intent != null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                    }
                }, (firstStart ? 3000 : 2000));
                // Cleared only once a launch has actually been scheduled.
                firstStart = false;
            }
        }
    }

    protected void onStart() {
        super.onStart();
        // Coming back to this screen means any manually opened app was left, so autostart is
        // allowed again.
        manualActivityIsRunning = false;
        doAutostartIfNeed();
    }

    protected void onResume() {
        super.onResume();
        manualActivityIsRunning = false;
        doAutostartIfNeed();

        Log.d("CASHBOXLAUNCH", "manufacturer=" + Build.MANUFACTURER);
        Log.d("CASHBOXLAUNCH", "product=" + Build.PRODUCT);
    }

    @Override
    protected void onDestroy() {
        // Without removal the shared observable would keep a reference to this destroyed activity
        // and keep calling update on it.
        ObservableObject.getInstance().deleteObserver(m_instance);
        super.onDestroy();
    }

    /**
     * Sets manualActivityIsRunning before starting the store app, so a pending autostart does not
     * open another app over it.
     */
    private void startFdroid() {
        if (commFunc_.checkPackage(packageFdroidName)) {
            Intent intent = m_instance.getPackageManager().getLaunchIntentForPackage(packageFdroidName);
            manualActivityIsRunning = true;
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }
}
