/*
 * Turns firmware-upgrade replies broadcast by the device's system service into status strings
 * handed to ObservableObject. Only replies whose operation extra is UPGRADE_FIRMWARE and whose
 * status extra is present produce a value; other replies are at most logged. The static flag it
 * keeps can be read by any caller through firmwareExists() without a receiver instance.
 */
package ru.quaralix.common.wso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.quaralix.sdklauncher3.ObservableObject;

public class SystemServiceResponseReceiver extends BroadcastReceiver {
    /**
     * Static, so it is shared across receiver instances; it stays false until a status 10001 reply
     * arrives, and a later 10001 reply can set it back to false.
     */
    private static boolean firmwareExists_ = false;
    private static final String TAG = "wso_ss_receiver";

    public static boolean firmwareExists() {
        return firmwareExists_;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
        String operation = intent.getStringExtra("operation");
        String code = intent.getStringExtra("code");
        String status = intent.getStringExtra("status");

        if ((operation != null) && (code != null) && (status != null)) {
            Log.v("GH_LOG_2", operation + " " + code + " " + status);
        }

        if ((operation != null) && operation.equals("UPGRADE_FIRMWARE")) {
            if (status != null) {
                if (status.equals("10001")) {
                    String payload = intent.getStringExtra("payload");
                    // Only the exact payload "1" counts as available; a null or any other payload
                    // gives false. The resulting "OS UPDATE: OK" string is what
                    // MainActivity.update matches to request installation.
                    firmwareExists_ = (payload != null) && payload.equals("1");
                    String res = "OS UPDATE: " + (firmwareExists_ ? "OK" : "NO");
                    ObservableObject.getInstance().updateValue(res);
                } else if (status.equals("10002")) {
                    String payload = intent.getStringExtra("payload");
                    ObservableObject.getInstance().updateValue(payload);
                } else if (status.equals("4004") || status.equals("4005")) { //OS is up to date or Download error
                    String s = "";
                    if (status.equals("4004")) {
                        s = "OS is up to date";
                    } else if (status.equals("4005")) {
                        s = "Error downloading update metadata";
                    }
                    ObservableObject.getInstance().updateValue(s);
                } else {
                    String s = intent.getStringExtra("payload");
                    if (s != null) {
                        ObservableObject.getInstance().updateValue(s);
                    }
                }
            }
        }
	}
}
