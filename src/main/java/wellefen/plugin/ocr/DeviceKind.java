/*
 * Static checks on the running device: whether the package manager reports the leanback feature,
 * and whether the build's device name fits a cheets pattern.
 */
package wellefen.plugin.ocr;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Device kind checks used by the settings and credits screens.
 */
public final class DeviceKind {
	private DeviceKind() {
	}

	// A TV is driven by its remote's back key, so no Up arrow is needed there.
	public static boolean isTelevision(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
	}

	// ChromeOS runs apps in resizable windows, where a large landscape screen needs no indent.
	public static boolean isChromeOs() {
		// The whole name must end in "_cheets" or start with "cheets_", with at least one more
		// character; a null name gives false.
		return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
	}
}
