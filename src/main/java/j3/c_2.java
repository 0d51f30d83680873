package j3;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window set-up of the capture screen.
 */
public final class c_2 {
	private c_2() {
	}

	// The screen stays on while the camera looks for text.
	public static void d(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
