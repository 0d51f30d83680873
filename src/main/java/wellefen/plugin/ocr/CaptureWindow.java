/*
 * Holds one static helper that sets the keep-screen-on flag on an activity's window; the class
 * cannot be instantiated.
 */
package wellefen.plugin.ocr;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window set-up of the capture screen.
 */
public final class CaptureWindow {
	private CaptureWindow() {
	}

	// The screen stays on while the camera looks for text.
	public static void keepScreenOn(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
