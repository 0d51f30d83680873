package j3;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Device kind checks used by the settings and credits screens.
 */
public final class b_2 {
	private b_2() {
	}

	// A TV is driven by its remote's back key, so no Up arrow is needed there.
	public static boolean a(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
	}

	// ChromeOS runs apps in resizable windows, where a large landscape screen needs no indent.
	public static boolean b() {
		return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
	}
}
