// Stand-in for the camera barcode scanner view of me.dm7.barcodescanner:zbar (the camera is a
// device, and the served library needs Android-only native code). It shows nothing; a scan is
// handed in through the ResultHandler that was set.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {
    private ResultHandler mResultHandler;
    private boolean mScanning;

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public ZBarScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void startCamera() {
        mScanning = true;
    }

    public void stopCamera() {
        mScanning = false;
    }

    /**
     * Delivers a scanned text while the camera runs; after one result it waits for startCamera.
     */
    public void scan(String contents) {
        if (mScanning && mResultHandler != null) {
            mScanning = false;
            Result result = new Result();
            result.setContents(contents);
            mResultHandler.handleResult(result);
        }
    }
}
