/*
 * Wraps the application Context for three jobs: reading and writing the private launcher3_settings
 * preferences, checking installed packages through PackageManager, and sending operations to the
 * system service. The constructor opens the preferences once, so every settings call shares that
 * store. callSystemApp relies on createExplicitFromImplicitIntent to target the service, and
 * getAdditionalAppPackageNameByIdx combines a stored index with the list from
 * DevModelDependencyHelper.
 */
package ru.quaralix.sdklauncher3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.util.ArrayMap;
import android.util.Log;

import java.util.List;

public class CommonFunctions {
    public static final String APP_PREFERENCES = "launcher3_settings";
    private SharedPreferences mSettings;
    private Context mInstance_ = null;

    public CommonFunctions(Context app) {
        mInstance_ = app;
        mSettings = mInstance_.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * True when at least one activity of the package resolves from a bare package-targeted intent,
     * so a package with no activities counts as absent.
     */
    public boolean checkPackage(String name) {
        PackageManager pm = mInstance_.getPackageManager();
        Intent mainIntent = new Intent().setPackage(name);
        List<ResolveInfo> pkgAppsList = pm.queryIntentActivities( mainIntent, PackageManager.GET_RESOLVED_FILTER);

        return pkgAppsList != null && pkgAppsList.size() >=1;
    }

    /**
     * apply() writes to disk asynchronously but updates the in-memory store at once, so a read
     * right after through mSettings already sees the new value.
     */
    public void saveSetting(String SETTING, int value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(SETTING, value);
        editor.apply();
    }

    public void saveSetting(String SETTING, String value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(SETTING, value);
        editor.apply();
    }

    /**
     * Returns -1 both when the key is missing and when -1 was stored; autostart treats -1 as not
     * configured.
     */
    public int readIntSetting(String SETTING) {
        int value = -1;
        if (mSettings.contains(SETTING)) {
            value = mSettings.getInt(SETTING, -1);
        }
        return value;
    }

    /**
     * Returns "" for a missing key; a key stored with another type makes getString throw, which is
     * caught and logged, leaving "".
     */
    public String readStringSetting(String SETTING) {
        String value = "";
        if (mSettings.contains(SETTING)) {
            try {
                value = mSettings.getString(SETTING, "");
            } catch (Exception e) {
                Log.d("SDKLAUNCHER3", e.getMessage().toString());
            }
        }
        return value;
    }

    /**
     * Yields an explicit intent only when exactly one service matches; with zero or two matches it
     * returns null, and callSystemApp keeps the implicit intent.
     */
    public Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    public void callSystemApp(String action, String app_package, String appUri) {
        if (app_package.equals("null")) {

        }
        // If resolution returns null, the implicit START_SERVICE intent is used as is and is then
        // restricted to the agent package below.
        Intent service = new Intent("org.wso2.iot.system.service.START_SERVICE");
        Intent eintent = createExplicitFromImplicitIntent(mInstance_, service);
        if (eintent != null) {
            service = eintent;
        }
        service.putExtra("operation", action);
        service.setPackage("org.wso2.iot.agent");
        if (appUri != null) {
            service.putExtra("appUri", appUri);
        }
        if (mInstance_ != null) {
            mInstance_.startServiceAsUser(service, Process.myUserHandle());
        }
    }

    /**
     * The stored addapp_rb_id indexes the list by position; ArrayMap orders entries by key hash,
     * not insertion order, so index 0 is not necessarily the first put. A missing setting (-1) or
     * an index past the end gives "".
     */
    public String getAdditionalAppPackageNameByIdx() {
        String returnPackageName = "";
        int additionalAppIdx = this.readIntSetting("addapp_rb_id");
        ArrayMap<String, String> appsList = DevModelDependencyHelper.getAvailableAppsList();
        if (additionalAppIdx >= 0 && additionalAppIdx < appsList.size()) {
            returnPackageName = appsList.valueAt(additionalAppIdx);
        }

        return returnPackageName;
    }

    /**
     * Maps each installed application's label to its package name, with capacity sized up front to
     * the number of installed apps.
     */
    public ArrayMap<String, String> getAllInstalledPackages() {
        PackageManager pm = mInstance_.getPackageManager();
        List<ApplicationInfo> pInfo = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        ArrayMap<String, String> packagesList = new ArrayMap<>(pInfo.size());

        for (int i = 0; i < pInfo.size(); i++) {
            String appName = String.valueOf(pInfo.get(i) != null ? pm.getApplicationLabel(pInfo.get(i)) : "Unknown");
            packagesList.append(appName, pInfo.get(i).packageName);
        }

        return packagesList;
    }
}
