package wellefen.plugin.ocr;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import wellefen.plugin.ocr.uicamera.CameraSource;
import wellefen.plugin.ocr.uicamera.CameraSourcePreview;
import wellefen.plugin.ocr.uicamera.GraphicOverlay;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

/**
 * Activity that detects text with the rear facing camera. During detection overlay graphics
 * are drawn to indicate the position, size, and contents of each TextBlock.
 */
public class OcrCaptureActivity extends AppCompatActivity implements
		SpellCheckerSession.SpellCheckerSessionListener {
	//
	// constants
	// 

	private static final String TAG = "OcrCaptureActivity";
	// intent action used by the plugin caller
	private static final String INTENT_ACTION = "wellefen.intent.action.CAPTURE";
	// intent extras
	private static final String EXTRA_VERSION = "version";
	private static final String EXTRA_LANGUAGE = "language";
	private static final String EXTRA_IGNORE = "ignore";
	private static final String EXTRA_TEXT = "text";
	private static final String EXTRA_PATTERN = "regexp";
	private static final String EXTRA_REASON = "reason";

	// options of the "ignore" extra
	private static final String IGNORE_NUMERIC = "numeric";
	private static final String IGNORE_SPECIAL = "special";

	// constants used to pass extra data in the intent
	private static final String PLUGIN_VERSION = "1"; // version of plugin

	// request codes
	private static final int RC_HANDLE_CAMERA_PERM = 2;
	private static final int RC_HANDLE_GMS = 9001;

	//
	// member variables
	// 

	// set once the device info has been shown in the credits screen
	public static boolean deviceInfoShown;
	// last result of the Google Play services availability check
	private static int googleAPIAvailability = -1;

	private CameraSource cameraSource;
	private CameraSourcePreview preview;
	private GraphicOverlay overlay;
	// detection can be suspended temporarily due to user actions
	private boolean detecting = true;
	// helper objects for detecting taps and pinches.
	private GestureDetector gestureDetector;
	// set if run from plugin
	private boolean pluginMode;
	private Pattern regexPattern;
	private String langModel;
	private boolean ignoreNumeric;
	private boolean ignoreSpecial;
	private boolean flashOn;
	private SpellCheckerSession spellSession;
	private String pendingText;
	private final ActivityResultLauncher<Intent> launcher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), OcrCaptureActivity::onSettingsResult);

	/**
	 * Creates the camera source.  Note that this uses a higher resolution in comparison
	 * to other detection examples to enable the ocr detector to detect small text samples
	 * at long distances.
	 */
	private void createCameraSource() {
		Context ctx = getApplicationContext();

		// A text recognizer is created to find text.  An associated processor instance
		// is set to receive the text recognition results and display graphics for each text block
		// on screen.
		TextRecognizer textRecognizer = new TextRecognizer.Builder(ctx).build();

		Detector.Processor<TextBlock> listener = new Detector.Processor<TextBlock>() {
			@Override
			public void release() {
				overlay.clear();
				overlay.postInvalidate();
			}

			@Override
			public void receiveDetections(Detector.Detections<TextBlock> results) {
				// While detection is suspended keep the current boxes so that taps can select text
				if (detecting || overlay.getNumLastElements() == 0) {
					overlay.clear();
					SparseArray<TextBlock> items = results.getDetectedItems();
					for (int i = 0; i < items.size(); ++i) {
						TextBlock textBlock = items.valueAt(i);
						// Null blocks and blocks with empty text are never added to the overlay.
						if (textBlock != null && !textBlock.getValue().isEmpty()) {
							overlay.add(textBlock);
						}
					}
					overlay.postInvalidate();
				}
			}
		};

		textRecognizer.setProcessor(listener);

		// A recognizer that is not operational does not stop setup: the camera source is still
		// built below. Only low storage is reported as an error.
		if (!textRecognizer.isOperational()) {
			Log.w(TAG, "isOperational() returned false: OCR Detector dependencies are not yet available!");
			IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
			// With a null receiver nothing is registered. The call only returns the current sticky
			// ACTION_DEVICE_STORAGE_LOW intent, so non-null means storage is low right now.
			boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;
			if (hasLowStorage) {
				showError(getString(R.string.low_storage_error));
				Log.w(TAG, getString(R.string.low_storage_error));
			}
		}

		// use 1280 X 1024 to ease reading at distance
		int width = 1280;
		int height = 1024;

		// Creates the camera source.
		cameraSource = new CameraSource.Builder(ctx, textRecognizer)
				.setRequestedPreviewSize(width, height)
				.setRequestedFps(5.0f)
				.setAutoFocusEnabled(true)
				.build();
	}

	/**
	 * Locale to be used for the spell checker. Set supported languages
	 */
	public static Locale toLocale(String text) {
		Locale locale;
		if (text.startsWith("en")) { // english
			locale = Locale.ENGLISH;
		} else if (text.startsWith("fr")) { // french
			locale = Locale.FRENCH;
		} else if (text.startsWith("it")) { // italian
			locale = Locale.ITALIAN;
		} else if (text.startsWith("de")) { // german
			locale = Locale.GERMAN;
		} else {
			// allow locale in the form language[-country] or language[_country], ex: es-US, es_US, en
			int dash = text.indexOf('-');
			if (dash == -1) {
				dash = text.indexOf('_');
			}
			if (dash != -1) { // have language and country
				// ++dash skips the separator itself, so the country starts one character later.
				locale = new Locale(text.substring(0, dash), text.substring(++dash));
			} else {
				locale = new Locale(text);
			}
		}
		return locale;
	}

	// get StringBuilder to be able to handle both single-line and multi-line strings
	static StringBuilder deviceInfo(Context ctx, String separator) {
		StringBuilder sb;
		Runtime rt = Runtime.getRuntime();
		Resources resources = ctx.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		PackageManager packageMgr = ctx.getPackageManager();

		sb = new StringBuilder();
		sb.append("wellefen.plugin.ocr").append("-").append("6.5-v8rc").append(separator);
		sb.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(separator);
		sb.append("Hardware: ").append(Build.HARDWARE).append(separator);
		sb.append("Android sdk: ").append(Build.VERSION.SDK_INT).append(separator);
		sb.append("width: ").append(metrics.widthPixels).append(", height: ").append(metrics.heightPixels).append(separator);
		sb.append("Dpi: ").append(metrics.densityDpi).append(separator);
		sb.append("tablet: ").append(resources.getBoolean(R.bool.is_tablet)).append(separator);
		sb.append("Locale: ").append(Locale.getDefault()).append(separator);
		sb.append("Current heap size: ").append(rt.totalMemory() / 1024).append(" KB").append(separator);
		sb.append("Used memory: ").append((rt.totalMemory() - rt.freeMemory()) / 1024).append(" KB").append(separator);
		sb.append("Installer: ").append(packageMgr.getInstallerPackageName("wellefen.plugin.ocr")).append(separator);
		// Stays -1 until startCamera has run in this process, because the field is static.
		sb.append("isGooglePlayServicesAvailable: ").append(googleAPIAvailability);

		return sb;
	}

	// return application (plugin) version not including build number
	public static String getVersion() {
		return "6.5";
	}

	/**
	 * Returns false only in plugin mode after an error, and by then showError has already set
	 * RESULT_CANCELED and finished the activity. Standalone mode always returns true. Checks run
	 * in order: version, then language, then options. Options apply only when both earlier checks
	 * pass.
	 */
	private boolean handleIntent(Intent intent, boolean create) {
		boolean valid = false;
		String action = intent.getAction();

		Log.d(TAG, "handleIntent, action: " + action);

		if (INTENT_ACTION.equals(action)) {
			// Set before any check, so that showError sends the reason back to the caller rather
			// than showing a Snackbar.
			pluginMode = true;
			Log.d(TAG, "plugin mode");
			valid = true;

			boolean ok = true;
			String errDetail = null;
			String version = intent.getStringExtra(EXTRA_VERSION);
			String pattern = intent.getStringExtra(EXTRA_PATTERN);
			String ignore = intent.getStringExtra(EXTRA_IGNORE);
			String model = intent.getStringExtra(EXTRA_LANGUAGE);
			try {
				// Only a newer caller version is rejected. A version that is not numeric throws
				// NumberFormatException, which is caught below.
				if (version != null && Integer.parseInt(version) > Integer.parseInt(PLUGIN_VERSION)) {
					ok = false;
					errDetail = getString(R.string.err_version_not_supported);
				} else if (model != null && !isSupportedLanguage(model)) {
					ok = false;
					errDetail = getString(R.string.err_no_camera_for_lang);
				} else {
					if (model != null) {
						langModel = model;
					}
					if (ignore != null) { // process options
						// Substring match on the lower-cased value, so "Numeric,SPECIAL" sets both
						// flags. These flags are only ever turned on, never cleared.
						String extra = ignore.toLowerCase();
						if (extra.contains(IGNORE_NUMERIC)) {
							ignoreNumeric = true;
						}
						if (extra.contains(IGNORE_SPECIAL)) {
							ignoreSpecial = true;
						}
					}
					if (pattern != null) {
						// set regex for further filters of retrieved text, an invalid pattern throws
						regexPattern = Pattern.compile(pattern);
					}
				}
			} catch (RuntimeException e) {
				Log.d(TAG, "run time exception", e);
				ok = false;
				errDetail = e.toString();
			}
			if (!ok) {
				valid = false;

				Log.d(TAG, "error: " + errDetail);

				showError(errDetail);
			}
		} else { // debugging
			pluginMode = false;
			Log.d(TAG, "standalone mode");
			valid = true;
			// create only changes the log output.
			if (create) {
				Log.d(TAG, "standalone mode - oncreate");
			}
		}
		return valid;
	}

	private static void onSettingsResult(ActivityResult result) {
		result.getResultCode();
	}

	private void toggleFlash(ImageButton button, View v) {
		flashOn = !flashOn;
		updateFlashIcon(button);
	}

	private static void logAutofocus(boolean success) {
		Log.d(TAG, "autofocus: " + success);
	}

	// additional configuration of camera after start
	private void configureCamera() {
		// added for toggle flashlight
		boolean flash = false;
		List<String> modes = cameraSource.getParameters().getSupportedFlashModes();
		// Flash counts as available when there is more than one mode, or the only mode is not
		// "off". ["off"] hides the button; ["torch"] shows it.
		if (modes != null && !modes.isEmpty() && (modes.size() > 1 || !modes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
			flash = true;
		}
		ImageButton flashLight = findViewById(R.id.flashlight);
		if (flashLight != null) {
			if (flash) {
				// Applies the current flashOn, which may have been restored after rotation, as
				// soon as the camera runs.
				updateFlashIcon(flashLight);
				flashLight.setOnClickListener(v -> toggleFlash(flashLight, v));
			} else {
				// INVISIBLE rather than GONE keeps the button's space in the layout.
				flashLight.setVisibility(View.INVISIBLE);
			}
		}

		// show the focus mode
		String msg = cameraSource.getFocusMode();
		TextView tv = findViewById(R.id.infotext);
		tv.setText(msg);

		// Set focus - basically created an area in the center of screen
		if (cameraSource.getMaxNumFocusAreas() > 0) {
			// Camera.Area coordinates run from -1000 to 1000 across the frame. This square is
			// centred and covers half the width and half the height. Weight 1000 is the highest
			// allowed.
			Rect area = new Rect(-500, -500, 500, 500);
			List<Camera.Area> areas = new ArrayList<>();
			areas.add(new Camera.Area(area, 1000));
			cameraSource.setFocusAreas(areas);
		}

		// Trigger autofocus when the focus mode supports it
		if (msg != null && (msg.equals(Camera.Parameters.FOCUS_MODE_AUTO) || msg.equals(Camera.Parameters.FOCUS_MODE_MACRO))) {
			// callback to check status
			cameraSource.autoFocus(OcrCaptureActivity::logAutofocus);
		}
	}

	// perform the following when touch event received inside a text box
	private boolean onTapAt(float rawX, float rawY) {
		String s = overlay.getTextAt(rawX, rawY);
		if (s != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			if (preferences.getBoolean("smart_mode", false) && spellSession != null) {
				pendingText = s;
				TextInfo[] textInfos = new TextInfo[]{new TextInfo(s)};
				// Asks for at most one suggestion.
				spellSession.getSentenceSuggestions(textInfos, 1);
			} else {
				returnText(s);
			}
			try {
				// The tap count is stored as a string. A value that is not numeric throws, and the
				// count is then left unchanged. Its presence also stops the first-run hint in
				// onCreate.
				int count = Integer.parseInt(preferences.getString("ntaps", "0")) + 1;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("ntaps", String.valueOf(count));
				editor.apply();
			} catch (RuntimeException e) {
			}
			return true;
		} else {
			Log.d(TAG, "no text detected");
		}
		return false;
	}

	private void updateFlashIcon(ImageButton button) {
		if (flashOn) {
			button.setBackgroundResource(R.drawable.ic_flash_on_white_36dp);
			cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		} else {
			button.setBackgroundResource(R.drawable.ic_flash_off_white_36dp);
			cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
	}

	/**
	 * In plugin mode this ends the activity with RESULT_CANCELED, the reason and the version.
	 * Standalone shows an indefinite Snackbar anchored to overlay, so overlay must already be set.
	 */
	private void showError(String msg) {
		if (pluginMode) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_VERSION, PLUGIN_VERSION);
			intent.putExtra(EXTRA_REASON, msg);

			setResult(RESULT_CANCELED, intent);
			finish();
		} else {
			Snackbar.make(overlay, msg, Snackbar.LENGTH_INDEFINITE)
					.show();
		}
	}

	//
	// activity life cycle
	// 

	/**
	 * Initializes the UI and creates the detector pipeline.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ocr_capture);

		CaptureWindow.keepScreenOn(this);
		preview = findViewById(R.id.preview);
		// Must come before handleIntent, because showError anchors its Snackbar to overlay.
		overlay = findViewById(R.id.graphicOverlay);

		boolean valid = true;

		// non-null means state restored from an earlier run
		if (savedInstanceState == null) { // original
			Intent intent = getIntent();
			valid = handleIntent(intent, true);
		} else {
			// restore intent data saved in OnSaveInstanceState (usually screen rotation change)
			pluginMode = savedInstanceState.getBoolean("plugin_mode");
			String pattern = savedInstanceState.getString("pattern");
			if (pattern != null) {
				regexPattern = Pattern.compile(pattern);
			}
			langModel = savedInstanceState.getString("langmodel");
			ignoreNumeric = savedInstanceState.getBoolean("ignore_numeric");
			ignoreSpecial = savedInstanceState.getBoolean("ignore_special");
			flashOn = savedInstanceState.getBoolean("flashlight");
		}

		// In plugin mode the activity is already finishing here.
		if (!valid) {
			// the error has already been reported
			return;
		}

		// make sure device supports back facing cam
		boolean hasBackCamera = false;
		android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
		for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); i++) {
			android.hardware.Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				Log.d(TAG, "camera found on device");
				hasBackCamera = true;
				break;
			}
		}
		if (!hasBackCamera) {
			Log.d(TAG, "no back camera");
			showError(getString(R.string.err_msg_no_back_camera));
			// An early return leaves gestureDetector and cameraSource null. onTouchEvent and
			// startCamera both check for that.
			return;
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		gestureDetector = new GestureDetector(this, new TapListener());

		if (langModel != null) {
			TextServicesManager service = (TextServicesManager) getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);
			if (service != null) {
				// newSpellCheckerSession may return null. spellSession then stays null, and taps
				// return the raw text even in smart mode.
				spellSession = service.newSpellCheckerSession(null, toLocale(langModel), this, true);
			}
		}

		// logic - first time
		String ntaps = preferences.getString("ntaps", null);
		// default of null which means first time
		if (ntaps == null) {
			Snackbar.make(overlay, R.string.msg_tap_to_select_text, Snackbar.LENGTH_LONG)
					.show();
		}

		// Check for the camera permission before accessing the camera.  If the
		// permission is not granted yet, request permission.
		int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		if (rc == PackageManager.PERMISSION_GRANTED) {
			createCameraSource();
		} else {
			Log.w(TAG, "Camera permission is not granted. Requesting permission");

			ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
			String[] permissions = new String[]{Manifest.permission.CAMERA};
			ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
		}
	}

	/**
	 * Restarts the camera.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// A suspended preview stays stopped across pause and resume until changeDetect restarts
		// it.
		if (detecting) {
			startCamera();
		}
	}

	@Override
	public void onGetSuggestions(SuggestionsInfo[] results) {
	}

	@Override
	public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {
		// Uses only the first suggestion of the first entry. Anything else falls back to
		// pendingText.
		String suggestion = null;
		if (results != null && results.length > 0) { // if not, just return original
			SentenceSuggestionsInfo r = results[0];
			if (r != null && r.getSuggestionsCount() > 0) {
				SuggestionsInfo si = r.getSuggestionsInfoAt(0);
				if (si.getSuggestionsCount() > 0) { // check for at least one suggestion
					suggestion = si.getSuggestionAt(0); // 0 for most likely (from Android API)
				}
			}
		}
		// An empty suggestion is treated like none.
		if (suggestion == null || suggestion.length() <= 0) {
			suggestion = pendingText;
		}
		returnText(suggestion);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Return value ignored. Fields set by an earlier intent stay unless this intent overrides
		// them.
		handleIntent(intent, false);
	}

	/**
	 * Stops the camera.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// A suspended preview was already stopped by changeDetect.
		if (preview != null && detecting) {
			preview.stop();
		}
	}

	/**
	 * Releases the resources associated with the camera preview, the spell checker session and the result launcher.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (preview != null) {
			preview.release();
		}
		if (spellSession != null) {
			spellSession.close();
		}
		launcher.unregister();
	}

	/**
	 * Callback for the result from requesting permissions. This method is invoked for every call on
	 * {@link #requestPermissions(String[], int)}.
	 * <p>
	 * <strong>Note:</strong> It is possible that the permissions request interaction with the user is
	 * interrupted. In this case you will receive empty permissions and results arrays which should be
	 * treated as a cancellation.
	 *
	 * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
	 * @param permissions  The requested permissions. Never null.
	 * @param grantResults The grant results for the corresponding permissions
	 *                     which is either {@link PackageManager#PERMISSION_GRANTED}
	 *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
	 * @see #requestPermissions(String[], int)
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != RC_HANDLE_CAMERA_PERM) {
			Log.d(TAG, "Got unexpected permission result: " + requestCode);
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An interrupted request gives empty arrays, which are treated as a denial.
		if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG, "Camera permission granted - initialize the camera source");
			// we have permission, so create the camerasource
			createCameraSource();
			return;
		}

		Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
				" Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

		showError(getString(R.string.no_camera_permission));
	}

	/**
	 * Saves the plugin settings so that they survive an orientation change.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		// Keys must match those read in onCreate. detecting is not saved, so a recreated activity
		// starts detecting again.
		outBundle.putBoolean("plugin_mode", pluginMode);
		if (regexPattern != null) {
			outBundle.putString("pattern", regexPattern.pattern());
		}
		if (langModel != null) {
			outBundle.putString("langmodel", langModel);
		}
		outBundle.putBoolean("ignore_numeric", ignoreNumeric);
		outBundle.putBoolean("ignore_special", ignoreSpecial);
		outBundle.putBoolean("flashlight", flashOn);
	}

	/**
	 * Checks Google Play services and starts the camera preview.
	 */
	private void startCamera() {
		googleAPIAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
		// Any status but SUCCESS shows a dialog with RC_HANDLE_GMS, and the camera start below still
		// goes ahead.
		if (googleAPIAvailability != ConnectionResult.SUCCESS) {
			GoogleApiAvailability.getInstance().getErrorDialog(this, googleAPIAvailability, RC_HANDLE_GMS).show();
		}

		if (cameraSource != null) {
			try {
				// a stopped preview is resumed, otherwise a new preview is started
				if (preview.getStatus() == CameraSourcePreview.Status.stopped) {
					preview.resume(null);
				} else { // create new preview
					overlay.setFilters(regexPattern, ignoreNumeric, ignoreSpecial);
					if (langModel != null) {
						overlay.setLanguage(this, stripLocaleSuffix(langModel));
					}

					// configureCamera is passed as a callback so it runs once the camera has
					// started.
					preview.start(cameraSource, overlay, this::configureCamera);
				}
			} catch (IOException e) {
				Log.e(TAG, "Unable to start camera source.", e);
				// Releasing and nulling the source makes later startCamera calls skip the camera.
				cameraSource.release();
				cameraSource = null;
				showError("Unable to start camera source: " + e.getMessage());
			} catch (RuntimeException e) {
				Log.e(TAG, "RuntimeException", e);
				cameraSource.release();
				cameraSource = null;
				showError("Error: " + e.getMessage());
			}
		}
	}

	/**
	 * Suspends or resumes detection.
	 */
	public final void changeDetect(View view) {
		// exchange the fab icons
		if (detecting) {
			if (flashOn) {
				cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			// Cleared before preview.stop so that onPause will not stop it again, and the listener
			// keeps the current boxes for tap selection.
			detecting = false;
			FloatingActionButton btn = (FloatingActionButton) view;
			btn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_camera_alt_white_24dp));
			view.setContentDescription(getString(R.string.resume_detection));
			preview.stop();
		} else {
			detecting = true;
			FloatingActionButton btn = (FloatingActionButton) view;
			btn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_white_24dp));
			view.setContentDescription(getString(R.string.suspend_detection));
			try {
				preview.resume(null);
				if (flashOn) {
					cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				}
			} catch (IOException | RuntimeException e) {
				Log.d(TAG, "changeDetect", e);
				showError("Unable to start camera source: " + e.getMessage());
			}
		}
	}

	// see if language supported for EXTRA_LANGUAGE
	public final boolean isSupportedLanguage(String code) {
		// Each code is enclosed by '|', so only whole codes match: "pt-BR" is stripped to "pt" and
		// found, "p" is not. Matching is case-sensitive ("EN" fails), and an empty code fails.
		String locales = "|" + "af" + "|" + // afrikaans
				"br" + "|" + // breton
				"bs" + "|" + // bosnian
				"ca" + "|" + // catalan
				"co" + "|" + // corsican
				"cs" + "|" + // czech
				"cy" + "|" + // welsh
				"da" + "|" + // danish
				"de" + "|" + // german
				"en" + "|" + // english
				"eo" + "|" + // esperanto
				"es" + "|" + // spanish
				"et" + "|" + // estonian
				"eu" + "|" + // basque
				"fi" + "|" + // finnish
				"fo" + "|" + // faroese
				"fr" + "|" + // french
				"ga" + "|" + // irish
				"gl" + "|" + // galician
				"gs" + "|" +
				"gv" + "|" + // manx
				"hr" + "|" + // croatian
				"hu" + "|" + // hungarian
				"id" + "|" + // indonesian
				"is" + "|" + // icelandic
				"it" + "|" + // italian
				"kl" + "|" + // kalaallisut
				"kw" + "|" + // cornish
				"la" + "|" + // latin
				"lb" + "|" + // luxembourgish
				"lt" + "|" + // lithuanian
				"lv" + "|" + // latvian
				"ms" + "|" + // malay
				"mt" + "|" + // maltese
				"nl" + "|" + // dutch
				"no" + "|" + // norwegian
				"oc" + "|" + // occitan
				"pl" + "|" + // polish
				"pt" + "|" + // portuguese
				"rm" + "|" + // romansh
				"ro" + "|" + // romanian
				"sk" + "|" + // slovak
				"sl" + "|" + // slovenian
				"sq" + "|" + // albanian
				"sr" + "|" + // serbian
				"sv" + "|" + // swedish
				"sw" + "|" + // swahili
				"tk" + "|" + // turkmen
				"tl" + "|" + // tagalog
				"tr" + "|" + // turkish
				"wa" + "|";  // walloon
		return locales.contains("|" + stripLocaleSuffix(code) + "|");
	}

	/**
	 * Cuts at the first underscore if there is one, otherwise at the first dash. "sr_RS" gives
	 * "sr", "en-US" gives "en", "de" stays the same. "en-US_x" gives "en-US", because the
	 * underscore wins.
	 */
	public final String stripLocaleSuffix(String code) {
		String s = code;

		// also possible dialect and other extensions, multiple -subtags
		int u = s.indexOf('_'); // posix
		if (u != -1) {
			s = s.substring(0, u);
		} else { // remove the locale dialect if present, mainly for country identification
			u = s.indexOf('-'); // android, country tag, other tags
			if (u != -1) {
				s = s.substring(0, u);
			}
		}
		return s;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// gestureDetector is null when onCreate returned early.
		boolean c = gestureDetector != null && gestureDetector.onTouchEvent(e);
		return c || super.onTouchEvent(e);
	}

	// message is invalid here if spell checking was performed
	public final void returnText(String text) {
		if (pluginMode) {
			// return text to the caller
			Intent intent = new Intent();
			intent.putExtra(EXTRA_VERSION, PLUGIN_VERSION);
			intent.putExtra(EXTRA_TEXT, text);

			setResult(RESULT_OK, intent);
			finish();
		} else {
			Intent mShareIntent;

			mShareIntent = ShareCompat.IntentBuilder.from(this).
					setType("text/plain").
							setText(text).
							getIntent();
			// With no matching activity, startActivity would throw ActivityNotFoundException, so
			// the text is shown in a Snackbar instead.
			if (mShareIntent.resolveActivity(getPackageManager()) != null) {
				startActivity(mShareIntent);
			} else {
				Snackbar.make(overlay, text, Snackbar.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Settings. Called from xml action definition
	 */
	public final void settings(View v) {
		// for non-plugin mode create our own activity
		Intent intent = new Intent(getBaseContext(), PreferencesFragXML.class);
		launcher.launch(intent);
	}

	private class TapListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Detects a tap event and notifies the detector.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A confirmed single tap does not fire for the first tap of a double tap. Double taps
			// are consumed below.
			boolean c = onTapAt(e.getRawX(), e.getRawY());
			return c || super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}
	}
}
