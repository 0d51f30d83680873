/*
 * Opens the back camera with the supported preview size and fps range nearest the requested ones,
 * shows its preview on a surface and feeds its frames to a detector. The preview callback runs on
 * the camera's side and stores each frame in a single pending slot under a lock, then wakes a
 * worker thread. The worker takes the slot and passes the frame to the detector with the size and
 * rotation computed at open. The Builder fills in the requested settings before use, and open must
 * succeed before the getters that read the camera's parameters. stop ends the worker and frees the
 * camera, while flash mode and focus areas stay in fields so the next open applies them again.
 */
package wellefen.plugin.ocr.uicamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the back camera and hands its preview frames to a detector on a worker thread. Only the
 * newest frame waits for the detector: a frame that arrives while it is busy replaces the one
 * waiting. The flash mode and focus areas last set are applied again when the camera reopens.
 */
public class CameraSource {
	/** Told whether an autofocus run succeeded. */
	public interface AutoFocusCallback {
		void onAutoFocus(boolean success);
	}

	private final Context context;
	private final Detector<?> detector;
	private int requestedWidth;
	private int requestedHeight;
	private float requestedFps;
	private boolean autoFocusEnabled;

	/**
	 * Guards active and pendingFrame, and is the monitor the worker waits on and the preview
	 * callback notifies.
	 */
	private final Object lock = new Object();
	private Camera camera;
	private int facing;
	/**
	 * Quarter turns from 0 to 3, set at open and attached to every frame.
	 */
	private int rotation;
	private Camera.Size previewSize;
	private String flashMode;
	private List<Camera.Area> focusAreas;
	private Thread worker;
	/**
	 * True from start until stop; the worker leaves its loop as soon as it sees false.
	 */
	private boolean active;
	/**
	 * Holds at most one frame: a newer frame overwrites an unprocessed one, so the detector never
	 * falls behind the camera.
	 */
	private byte[] pendingFrame;

	private CameraSource(Context context, Detector<?> detector) {
		this.context = context;
		this.detector = detector;
	}

	public static class Builder {
		private final CameraSource source;

		public Builder(Context context, Detector<?> detector) {
			source = new CameraSource(context, detector);
		}

		public Builder setRequestedPreviewSize(int width, int height) {
			source.requestedWidth = width;
			source.requestedHeight = height;
			return this;
		}

		public Builder setRequestedFps(float fps) {
			source.requestedFps = fps;
			return this;
		}

		public Builder setAutoFocusEnabled(boolean enabled) {
			source.autoFocusEnabled = enabled;
			return this;
		}

		public CameraSource build() {
			return source;
		}
	}

	/**
	 * Opens and sets up the back camera unless it is open already.
	 *
	 * @throws RuntimeException when there is no back camera or it cannot be opened or set up
	 */
	void open() {
		// Makes open idempotent, so resume and start can both call it without reopening.
		if (camera != null) {
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		int id = 0;
		// Takes the first camera that reports back facing; when none does, id ends equal to the
		// count, which also covers zero cameras.
		while (id < Camera.getNumberOfCameras()) {
			Camera.getCameraInfo(id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				break;
			}
			id++;
		}
		if (id == Camera.getNumberOfCameras()) {
			throw new RuntimeException("no back facing camera");
		}
		Camera cam = Camera.open(id);
		try {
			Camera.Parameters params = cam.getParameters();
			Camera.Size size = null;
			// Picks the size with the smallest summed width and height difference; asking for
			// 640x480 from 1280x720 and 640x480 gives 640x480 at distance 0, and on a tie the
			// earlier size stays.
			for (Camera.Size s : params.getSupportedPreviewSizes()) {
				if (size == null || distance(s.width, s.height, requestedWidth, requestedHeight)
						< distance(size.width, size.height, requestedWidth, requestedHeight)) {
					size = s;
				}
			}
			if (size == null) {
				throw new RuntimeException("no preview size supported");
			}
			params.setPreviewSize(size.width, size.height);
			params.setPreviewFormat(ImageFormat.NV21);
			// The fps ranges are in thousandths, so 15.0f becomes 15000, and a range of
			// 15000-15000 (distance 0) beats 7500-30000 (distance 22500).
			int fps = (int) (requestedFps * 1000);
			int[] range = null;
			for (int[] r : params.getSupportedPreviewFpsRange()) {
				if (range == null || distance(r[0], r[1], fps, fps) < distance(range[0], range[1], fps, fps)) {
					range = r;
				}
			}
			if (range != null) {
				params.setPreviewFpsRange(range[0], range[1]);
			}
			List<String> focusModes = params.getSupportedFocusModes();
			// Continuous picture focus is preferred and plain auto is the fallback; with neither,
			// or with autofocus off, the camera's default focus mode stays.
			if (autoFocusEnabled && focusModes != null) {
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}
			}
			// Re-applies the flash mode and focus areas stored by the setters, so they survive a
			// stop and reopen.
			if (flashMode != null) {
				params.setFlashMode(flashMode);
			}
			if (focusAreas != null) {
				params.setFocusAreas(focusAreas);
			}
			cam.setParameters(params);

			// degrees the frame turns clockwise to stand upright on the current display
			int[] degrees = {0, 90, 180, 270};
			int display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getRotation();
			// Adding 360 before the modulo keeps the angle non-negative; a sensor at 90 degrees
			// gives 90 on a display at rotation 0, and 0 on a display at rotation 1 (90 degrees).
			int angle = (info.orientation - degrees[display % 4] + 360) % 360;
			cam.setDisplayOrientation(angle);
			// 90 becomes 1 and 270 becomes 3; the detector gets this value as each frame's
			// rotation.
			rotation = angle / 90;
			facing = info.facing;
			previewSize = size;
		} catch (RuntimeException e) {
			cam.release();
			throw e;
		}
		camera = cam;
	}

	private static int distance(int width, int height, int toWidth, int toHeight) {
		return Math.abs(width - toWidth) + Math.abs(height - toHeight);
	}

	/**
	 * Opens the camera if needed, shows its preview on the holder's surface and starts detection.
	 */
	public void start(SurfaceHolder holder) throws IOException {
		open();
		// The display and the callback are both set before startPreview, so no early frame is
		// lost.
		camera.setPreviewDisplay(holder);
		// Only stores the reference and wakes the worker, so the camera's callback is never held
		// up by detection.
		camera.setPreviewCallback((data, cam) -> {
			synchronized (lock) {
				pendingFrame = data;
				lock.notifyAll();
			}
		});
		camera.startPreview();
		// Clears any frame that arrived before this point, so the worker starts with the next one.
		synchronized (lock) {
			active = true;
			pendingFrame = null;
		}
		// Each start makes a new worker; stop joins the previous one and drops it.
		worker = new Thread(this::detect, "detector");
		worker.start();
	}

	private void detect() {
		while (true) {
			byte[] data;
			synchronized (lock) {
				// Sleeps until a frame arrives or stop clears active; an interrupt ends the
				// worker.
				while (active && pendingFrame == null) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!active) {
					return;
				}
				// Takes the frame and empties the slot inside the lock, then runs the detector
				// outside it, so the callback can keep replacing frames meanwhile.
				data = pendingFrame;
				pendingFrame = null;
			}
			detector.receiveFrame(new Frame.Builder()
					.setImageData(ByteBuffer.wrap(data), previewSize.width, previewSize.height, ImageFormat.NV21)
					.setRotation(rotation)
					.build());
		}
	}

	/**
	 * Stops detection and the preview, and frees the camera for other apps.
	 */
	public void stop() {
		// Wakes the worker so it sees active as false and returns; the join then waits for any
		// receiveFrame call in progress to end before the camera is released.
		synchronized (lock) {
			active = false;
			lock.notifyAll();
		}
		if (worker != null) {
			try {
				worker.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller; the worker reference is dropped
				// either way.
				Thread.currentThread().interrupt();
			}
			worker = null;
		}
		if (camera != null) {
			// The callback is removed before the preview stops, so no frame is stored after
			// shutdown.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Stops the camera and frees the detector.
	 */
	public void release() {
		// The detector is released only after stop has joined the worker, so no frame reaches it
		// afterwards.
		stop();
		detector.release();
	}

	/**
	 * Needs an open camera, as do getFocusMode, getMaxNumFocusAreas, setFocusAreas and autoFocus.
	 */
	public Camera.Parameters getParameters() {
		return camera.getParameters();
	}

	/**
	 * The mode is stored even while the camera is closed and is applied at the next open.
	 */
	public void setFlashMode(String mode) {
		flashMode = mode;
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(mode);
			camera.setParameters(params);
		}
	}

	public String getFocusMode() {
		return camera.getParameters().getFocusMode();
	}

	public int getMaxNumFocusAreas() {
		return camera.getParameters().getMaxNumFocusAreas();
	}

	/**
	 * The areas are kept for the next open as well as applied now.
	 */
	public void setFocusAreas(List<Camera.Area> areas) {
		focusAreas = areas;
		Camera.Parameters params = camera.getParameters();
		params.setFocusAreas(areas);
		camera.setParameters(params);
	}

	public void autoFocus(AutoFocusCallback callback) {
		// Adapts the camera's two-argument callback to the one-argument interface by dropping the
		// camera.
		camera.autoFocus((success, cam) -> callback.onAutoFocus(success));
	}

	/** The preview size, as the camera delivers frames. */
	Camera.Size getPreviewSize() {
		return previewSize;
	}

	/** Quarter turns clockwise that stand the frames upright. */
	int getRotation() {
		return rotation;
	}

	int getCameraFacing() {
		return facing;
	}
}
