package me.welretor.util;

import android.content.Context;

/**
 * Plain stand-in for the support-desk service, which is outside the app: built after the user
 * links to an event, it has nothing to hand the user to.
 */
public class SupportAppHelper {

    public SupportAppHelper(Context context) {
    }
}
