/*
 * Runs the app in a Robolectric environment set up like the tests and drives it from system
 * properties. It builds an optional intent, launches, and feeds each image through the same push
 * helper the tests use. It prints every block's on-screen box and text, taps, and reports the
 * outcome. Each image is scaled into a grayscale buffer of the camera's preview size before it is
 * pushed as the Y plane of a frame.
 */
package wellefen.plugin.ocr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;

import com.google.android.gms.vision.text.TextBlock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import wellefen.plugin.ocr.uicamera.GraphicOverlay;

/**
 * Starts the app with Robolectric as its host (not part of the test run): -Daction=... and
 * -Dextra.NAME=VALUE start OcrCaptureActivity as a calling app would, else the launcher entry
 * starts; -Dimages=a.png,b.jpg are shown to the camera one after the other; -Dtap=x,y taps there
 * (else the first block). It prints what the overlay holds and what the tap did.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {
	@Test
	public void run() throws Exception {
		// device() belongs to the other test class, so it is called by hand here to get the fake
		// back camera and the camera permission.
		new OcrCaptureActivityTest().device();
		Intent intent = null;
		if (System.getProperty("action") != null) {
			intent = new Intent(System.getProperty("action"));
			for (String name : System.getProperties().stringPropertyNames()) {
				if (name.startsWith("extra.")) {
					// Drops the six-character "extra." prefix, so -Dextra.regexp=[A-Z]+ adds an
					// extra named regexp.
					intent.putExtra(name.substring(6), System.getProperty(name));
				}
			}
		}
		OcrCaptureActivity a = OcrCaptureActivityTest.launch(intent).get();
		GraphicOverlay overlay = a.findViewById(R.id.graphicOverlay);
		int[] at = new int[2];
		overlay.getLocationOnScreen(at);
		RectF first = null;
		// An unset property splits into one empty string, which is skipped; once the activity is
		// finishing, for example after it returned a result, the remaining images are skipped.
		for (String path : System.getProperty("images", "").split(",")) {
			if (path.isEmpty() || a.isFinishing()) {
				continue;
			}
			Camera.Size size = OcrCaptureActivityTest.camera(a).getParameters().getPreviewSize();
			BufferedImage frame = new BufferedImage(size.width, size.height, BufferedImage.TYPE_BYTE_GRAY);
			// Stretches the image to the preview size so its grey bytes fill the frame exactly.
			frame.createGraphics().drawImage(ImageIO.read(new File(path)), 0, 0, size.width, size.height, null);
			OcrCaptureActivityTest.push(a, frame);
			System.out.println(path + ":");
			// Reads the private list and calls toView by reflection, so the boxes are printed as
			// the overlay maps them.
			for (TextBlock block : ReflectionHelpers.<List<TextBlock>>getField(overlay, "blocks")) {
				RectF place = ReflectionHelpers.callInstanceMethod(overlay, "toView", ClassParameter.from(Rect.class, block.getBoundingBox()));
				// toView gives view coordinates; adding the overlay's screen position turns them
				// into tap coordinates.
				place.offset(at[0], at[1]);
				first = first == null ? place : first;
				System.out.println("  " + place.toShortString() + " " + block.getValue().replace("\n", " | "));
			}
		}
		String[] tap = System.getProperty("tap", "").split(",");
		// Anything other than two comma-separated numbers falls back to the centre of the first
		// box printed; with no boxes, nothing is tapped.
		if (tap.length == 2) {
			OcrCaptureActivityTest.tap(a, Float.parseFloat(tap[0]), Float.parseFloat(tap[1]));
		} else if (first != null) {
			OcrCaptureActivityTest.tap(a, first.centerX(), first.centerY());
		}
		// A started activity means the text was shared, a finishing activity means a result went
		// to the caller, and otherwise the snackbar holds the outcome.
		Intent started = shadowOf(a).getNextStartedActivity();
		if (started != null) {
			System.out.println("share: " + started.getStringExtra(Intent.EXTRA_TEXT));
		} else if (a.isFinishing()) {
			Intent result = shadowOf(a).getResultIntent();
			System.out.println("result: " + shadowOf(a).getResultCode() + " " + (result == null ? null : result.getExtras()));
		} else {
			System.out.println("snackbar: " + OcrCaptureActivityTest.snackbar(a));
		}
	}
}
