/*
 * Checks that Google Play services can be used, and registers the device for cloud messages on a
 * separate thread. The registration id that comes back is stored through StateManager.
 */
package me.welretor.gcm;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.util.DDLog;

/**
 * Registration for push messages; the registration id is kept by StateManager.
 */
public class GcmUtils {
    private static final String SENDER_ID = "welretor";

    public static boolean checkPlayServices(Context context) {
        // Returns true only when the check returns SUCCESS; a missing, disabled or outdated
        // install gives false.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == GooglePlayServicesUtil.SUCCESS;
    }

    public static void registerInBackground(final GoogleCloudMessaging gcm) {
        // register blocks on the network, so it runs on a new thread. An IOException is logged, no
        // id is stored, and this method does not retry.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StateManager.setPushRegistrationId(WelreTorApplication.getInstance(), gcm.register(SENDER_ID));
                } catch (IOException e) {
                    DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
                }
            }
        }).start();
    }
}
