package me.welretor.ibeacon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plain stand-in for iBeacon monitoring: the beacon radio is a device, so this service only runs.
 */
public class BeaconService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
