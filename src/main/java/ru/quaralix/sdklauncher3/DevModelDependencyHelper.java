/*
 * Builds the list of optional apps, label to package name, that the launcher can offer, adding one
 * extra entry when the lower-cased Build.MODEL contains "p1000". Models containing "mercury" or
 * "neva" are checked first, so a model name containing both "neva" and "p1000" gets no extra
 * entry.
 */
package ru.quaralix.sdklauncher3;

import android.os.Build;
import android.util.ArrayMap;

public class DevModelDependencyHelper {
    private static String getDevModel() {
        return Build.MODEL.toLowerCase();
    }

    public static ArrayMap<String, String> getAvailableAppsList() {
        ArrayMap<String, String> returnList = new ArrayMap<>();

        returnList.put("TeamViewer", "com.teamviewer.quicksupport.market");
        returnList.put("Магазин приложений", "org.fdroid.fdroid");
        returnList.put("AnyDesk", "com.anydesk.anydeskandroid");
        returnList.put("Магазин приложений PaymobStore", "ru.m4bank.store");

        String devModel = getDevModel();

        if (devModel.contains("mercury")) {
            // no extra apps for Mercury devices
        } else if (devModel.contains("neva")) {
            // no extra apps for Neva devices
        } else if (devModel.contains("p1000")) {
            returnList.put("PosDroid", "ru.inpas.basefinancialapp");
        }

        return returnList;
    }
}
