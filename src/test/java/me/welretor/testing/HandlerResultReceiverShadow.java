package me.welretor.testing;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's own ResultReceiver shadow calls onReceiveResult on the sending thread; this one
 * runs the framework's send, which posts to the receiver's Handler as a device does.
 */
@Implements(ResultReceiver.class)
public class HandlerResultReceiverShadow {
    @RealObject
    private ResultReceiver mReceiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        Shadow.directlyOn(mReceiver, ResultReceiver.class, "send",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
    }
}
