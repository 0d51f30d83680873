/*
 * Lays out a surface view and the other children at the preview's aspect ratio, and starts the
 * camera source once two things hold: a start has been asked for and the surface exists. start and
 * resume open the camera and set the request, and surfaceCreated sets the availability. Whichever
 * of these comes second calls startIfReady, which starts the preview, gives the overlay the
 * upright frame size and runs the caller's callback.
 */
package wellefen.plugin.ocr.uicamera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview with the overlay above it, both laid out to the preview's aspect ratio.
 * The camera is opened when start or resume is called, and its preview starts as soon as the
 * surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
	private static final String TAG = "CameraSourcePreview";

	public enum Status { created, started, stopped }

	private final SurfaceView surfaceView;
	private boolean surfaceAvailable;
	/**
	 * Set by resume and cleared after a start or on stop, so a surface created later starts the
	 * camera only while a start is still wanted.
	 */
	private boolean startRequested;
	/**
	 * Stays created until the first start and then moves between started and stopped; release
	 * leaves it unchanged.
	 */
	private Status status = Status.created;
	private CameraSource cameraSource;
	private GraphicOverlay overlay;
	private Runnable callback;

	public CameraSourcePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceView = new SurfaceView(context);
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				surfaceAvailable = true;
				try {
					startIfReady();
				} catch (IOException | RuntimeException e) {
					Log.e(TAG, "Could not start camera source.", e);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// The next surfaceCreated starts the camera again if a start is still pending.
				surfaceAvailable = false;
			}
		});
		addView(surfaceView);
	}

	/**
	 * Starts the camera and detection; the callback runs once the preview is running.
	 */
	public void start(CameraSource cameraSource, GraphicOverlay overlay, Runnable callback) throws IOException {
		this.cameraSource = cameraSource;
		this.overlay = overlay;
		resume(callback);
	}

	/**
	 * Starts a stopped camera again, if there is one; the callback, unless null, runs once the
	 * preview is running.
	 */
	public void resume(Runnable callback) throws IOException {
		this.callback = callback;
		if (cameraSource != null) {
			// open throws before startRequested is set, so a failed open leaves no start pending
			// and the exception reaches the caller.
			cameraSource.open();
			startRequested = true;
			startIfReady();
		}
	}

	public void stop() {
		startRequested = false;
		if (cameraSource != null) {
			cameraSource.stop();
			status = Status.stopped;
		}
	}

	public void release() {
		if (cameraSource != null) {
			cameraSource.release();
			cameraSource = null;
		}
	}

	public Status getStatus() {
		return status;
	}

	private void startIfReady() throws IOException {
		if (startRequested && surfaceAvailable) {
			cameraSource.start(surfaceView.getHolder());
			// Cleared only after a successful start; if start throws, the request stays pending.
			startRequested = false;
			status = Status.started;
			int[] size = uprightSize();
			// The overlay gets the size after rotation, so its box scaling matches the frames the
			// detector sees.
			overlay.setCameraInfo(size[0], size[1], cameraSource.getCameraFacing());
			// The aspect ratio is known only from this point on, so layout has to run again.
			requestLayout();
			if (callback != null) {
				callback.run();
			}
		}
	}

	// the preview's width and height with its frames turned upright
	private int[] uprightSize() {
		Camera.Size size = cameraSource.getPreviewSize();
		// Odd quarter turns swap the sides: 640x480 frames at rotation 1 stand upright as 480x640.
		return cameraSource.getRotation() % 2 == 0 ? new int[]{size.width, size.height} : new int[]{size.height, size.width};
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		if (cameraSource != null && cameraSource.getPreviewSize() != null) {
			int[] size = uprightSize();
			// Fits the upright ratio inside the view, anchored top left: for a 1080x1920 view and
			// 480x640 frames, 1080*640=691200 is at most 1920*480=921600, so height becomes
			// 1080*640/480=1440.
			if (width * size[1] <= height * size[0]) {
				height = width * size[1] / size[0];
			} else {
				width = height * size[0] / size[1];
			}
		}
		for (int i = 0; i < getChildCount(); i++) {
			// Every child, the overlay included, gets the same box, so frame and overlay
			// coordinates scale alike.
			getChildAt(i).layout(0, 0, width, height);
		}
	}
}
