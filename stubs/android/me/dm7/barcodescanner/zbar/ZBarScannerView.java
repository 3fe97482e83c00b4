// Stand-in for the dm7 ZBar barcode scanner: a plain view in place of the camera. A run or test
// shows it a code with ZBarScannerView.present(contents), which reaches the handler of the
// started camera on the main thread.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {
    private static ZBarScannerView runningCamera;
    private ResultHandler resultHandler;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    public void startCamera() {
        // Opens no camera, unlike the library; it only makes this view the one present() delivers
        // to, replacing any earlier one.
        runningCamera = this;
    }

    public void stopCamera() {
        if (runningCamera == this) {
            runningCamera = null;
        }
    }

    // Returns false when no camera is running.
    public static boolean present(String contents) {
        final ZBarScannerView camera = runningCamera;
        if (camera == null) {
            return false;
        }
        final Result result = new Result();
        result.contents = contents;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningCamera == camera && camera.resultHandler != null) {
                    camera.resultHandler.handleResult(result);
                }
            }
        });
        return true;
    }

    public interface ResultHandler {
        void handleResult(Result result);
    }
}
