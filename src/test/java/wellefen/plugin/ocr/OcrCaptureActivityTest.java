/*
 * Drives OcrCaptureActivity, its launcher entry, the settings screen and the credits screen under
 * Robolectric, with a shadow camera faking the frames. Each test launches an activity and creates
 * the preview surface by hand so the camera starts. It then draws text into a grey frame, pushes
 * the frame through the camera's preview callback and waits for the detector thread to fill the
 * overlay before tapping. Outcomes are read from the shadow activity: a started share intent, the
 * result code and extras returned to a caller, or the snackbar text. Preferences and the shadow
 * camera's parameters are changed before a launch to steer it.
 */
package wellefen.plugin.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBackupManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import wellefen.plugin.ocr.uicamera.GraphicOverlay;

/** The app as a user or a calling app meets it, Robolectric playing the device. */
@RunWith(RobolectricTestRunner.class)
public class OcrCaptureActivityTest {
	/**
	 * Intents with this action start OcrCaptureActivity as a calling app would, so the tests
	 * expect results returned rather than shared.
	 */
	private static final String CAPTURE = "wellefen.intent.action.CAPTURE";

	@Before
	public void device() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	/**
	 * A null intent starts the launcher entry and any other intent starts OcrCaptureActivity with
	 * it; setup takes the activity to resumed, and the surface is created afterwards so the camera
	 * starts as it would on a device.
	 */
	static ActivityController<? extends OcrCaptureActivity> launch(Intent intent) {
		ActivityController<? extends OcrCaptureActivity> c = intent == null
				? Robolectric.buildActivity(OcrCaptureActivityLauncher.class).setup()
				: Robolectric.buildActivity(OcrCaptureActivity.class, intent).setup();
		createSurface(c.get());
		return c;
	}

	// the preview's surface comes into being, as the window system would make it
	private static void createSurface(Activity a) {
		// Child 0 of the preview is the SurfaceView that CameraSourcePreview adds in its
		// constructor.
		SurfaceView surface = (SurfaceView) ((ViewGroup) a.findViewById(R.id.preview)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
		// Iterates over a copy, in case a callback adds or removes callbacks while it runs.
		for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
			cb.surfaceCreated(holder);
		}
		// Lets the work posted on the main looper run, such as snackbars.
		idle();
	}

	/**
	 * Takes names and values in turn: capture("regexp", "[A-Z]+") puts one extra, and an odd count
	 * throws.
	 */
	private static Intent capture(String... extras) {
		Intent intent = new Intent(CAPTURE);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	static void idle() {
		// Advances the paused main looper's clock by 500 ms, running everything due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Reads private fields by reflection; the result is null before the camera has opened.
	 */
	static Camera camera(Activity a) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(a, "cameraSource"), "camera");
	}

	/**
	 * Opens and releases camera 0 only to reach its parameters; tests edit them through their
	 * shadow before a launch, and the later assertions show that the next camera opened sees the
	 * change.
	 */
	private static Camera.Parameters cameraParameters() {
		Camera camera = Camera.open(0);
		camera.release();
		return camera.getParameters();
	}

	// draws the text in black on a white 640x480 frame, pushes it as NV21 and waits for the overlay
	private static GraphicOverlay showText(Activity a, String text) throws InterruptedException {
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 640, 480);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 60));
		// Centres the text horizontally, with its baseline a little below the frame's vertical
		// middle of 240.
		g.drawString(text, 320 - g.getFontMetrics().stringWidth(text) / 2, 262);
		return push(a, image);
	}

	// hands the grey frame as NV21 to the camera's preview callback and waits for the overlay to show blocks
	static GraphicOverlay push(Activity a, BufferedImage frame) throws InterruptedException {
		// NV21 is the grey Y plane followed by half as many chroma bytes: 640x480 gives 307200
		// plus 153600, 460800 in all.
		int pixels = frame.getWidth() * frame.getHeight();
		byte[] nv21 = Arrays.copyOf(((DataBufferByte) frame.getRaster().getDataBuffer()).getData(), pixels * 3 / 2);
		// 128 is the neutral chroma value, so the frame stays grey.
		Arrays.fill(nv21, pixels, nv21.length, (byte) 128);
		GraphicOverlay overlay = a.findViewById(R.id.graphicOverlay);
		// Cleared first, so the wait below ends only on blocks from this frame.
		overlay.clear();
		// Calls the callback CameraSource installed, which wakes its worker; detection then runs
		// off the test thread.
		shadowOf(camera(a)).invokePreviewCallback(nv21);
		// Polls at most 300 times 50 ms, 15 s in all, and returns even if nothing was found.
		for (int i = 0; i < 300 && overlay.getNumLastElements() == 0; i++) {
			Thread.sleep(50);
		}
		// Runs the main-thread work that the detection posted.
		idle();
		return overlay;
	}

	// taps the middle of the overlay, where showText draws
	private static void tap(Activity a) {
		View overlay = a.findViewById(R.id.graphicOverlay);
		int[] at = new int[2];
		overlay.getLocationOnScreen(at);
		tap(a, at[0] + overlay.getWidth() / 2f, at[1] + overlay.getHeight() / 2f);
	}

	static void tap(Activity a, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Both events carry screen coordinates and go through the activity, as a real tap would.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static String snackbar(Activity a) {
		TextView text = a.findViewById(com.google.android.material.R.id.snackbar_text);
		// Null when no snackbar is showing.
		return text == null ? null : text.getText().toString();
	}

	private static View withDescription(Activity a, int description) {
		ArrayList<View> found = new ArrayList<>();
		// Searches the whole window by content description; found.get(0) throws when nothing
		// matches.
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.get(0);
	}

	private static void setPreference(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		(value instanceof Boolean ? e.putBoolean(key, (Boolean) value) : e.putString(key, (String) value)).commit();
	}

	/**
	 * Registers an activity that accepts plain-text ACTION_SEND so the share intent resolves; the
	 * tap test below removes it to reach the snackbar instead.
	 */
	private static ComponentName addShareApp() {
		ComponentName share = new ComponentName("org.example.share", "org.example.share.Share");
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).addActivityIfNotPresent(share);
		IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "text/plain");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(share, filter);
		return share;
	}

	@Test
	public void standaloneStartRunsThePreviewAndFocuses() throws Exception {
		OcrCaptureActivity a = launch(null).get();
		Camera camera = camera(a);
		// The launch alone previews and focuses; no frame is needed.
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(640, camera.getParameters().getPreviewSize().width);
		assertEquals("auto", ((TextView) a.findViewById(R.id.infotext)).getText().toString());
		assertEquals(500, camera.getParameters().getFocusAreas().get(0).rect.right);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		assertEquals(a.getString(R.string.msg_tap_to_select_text), snackbar(a));
		assertNotNull(ShadowDialog.getLatestDialog()); // no Play services here
	}

	@Test
	public void cameraPermissionIsAskedForThenStartsOrShowsItsDenial() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		// With a tap count already stored, the first-run hint does not take the snackbar, so the
		// snackbar shows the message under test.
		setPreference("ntaps", "1");
		// Launches twice, answering the request once with a grant and once with a denial.
		for (int answer : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
			ActivityController<? extends OcrCaptureActivity> c = launch(null);
			OcrCaptureActivity a = c.get();
			assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
			c.pause(); // the permission dialog covers the screen
			// Delivers the answer directly, since the shadow shows no permission dialog.
			a.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{answer});
			c.resume();
			idle();
			if (answer == PackageManager.PERMISSION_GRANTED) {
				assertTrue(shadowOf(camera(a)).isPreviewing());
			} else {
				assertEquals(a.getString(R.string.no_camera_permission), snackbar(a));
			}
		}
	}

	@Test
	public void errorsShowASnackbarOrCancelTheCaller() {
		setPreference("ntaps", "1");
		// With no camera registered, open throws its no-back-camera error and the snackbar shows
		// the matching message.
		ShadowCamera.clearCameraInfo();
		OcrCaptureActivity a = launch(null).get();
		assertEquals(a.getString(R.string.err_msg_no_back_camera), snackbar(a));
		View fab = withDescription(a, R.string.suspend_detection);
		fab.performClick();
		fab.performClick(); // no camera to suspend or resume
		// In capture mode the same error cancels the caller, with the message as the reason extra.
		a = launch(capture()).get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertEquals(a.getString(R.string.err_msg_no_back_camera), shadowOf(a).getResultIntent().getStringExtra("reason"));

		// Registers the camera again, so the failure below comes from the empty preview sizes and
		// not from a missing camera.
		device();
		ShadowCamera.ShadowParameters parameters = Shadow.extract(cameraParameters());
		parameters.initSupportedPreviewSizes(); // none left: the camera cannot start
		a = launch(null).get();
		// This failure has no message of its own; it is shown with an "Error: " prefix.
		assertTrue(snackbar(a).startsWith("Error: "));
	}

	@Test
	public void lowStorageIsShownWhenTheRecognizerIsNotOperational() {
		setPreference("ntaps", "1");
		// The sticky low-storage broadcast, together with a recognizer data path that does not
		// exist, makes the activity report low storage.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
		System.setProperty("tessdata.path", "/nonexistent");
		try {
			OcrCaptureActivity a = launch(null).get();
			assertEquals(a.getString(R.string.low_storage_error), snackbar(a));
		} finally {
			// Cleared in finally so the property cannot leak into later tests in the same JVM.
			System.clearProperty("tessdata.path");
		}
	}

	@Test
	public void tapSharesTheDetectedTextAndCountsTaps() throws Exception {
		ComponentName share = addShareApp();
		OcrCaptureActivity a = launch(null).get();
		GraphicOverlay overlay = showText(a, "HELLO");
		// One word of text gives exactly one block.
		assertEquals(1, overlay.getNumLastElements());
		tap(a);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("HELLO", sent.getStringExtra(Intent.EXTRA_TEXT));

		// With no app left for ACTION_SEND, the same tap shows the text in the snackbar.
		shadowOf(a.getPackageManager()).removeActivity(share);
		tap(a);
		assertEquals("HELLO", snackbar(a));
		// The count starts with no value in this test and counts both taps.
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(a).getString("ntaps", null));
		assertNull(snackbar(launch(null).get())); // no first-run hint any more
	}

	@Test
	public void captureReturnsTheTappedTextToTheCaller() throws Exception {
		OcrCaptureActivity a = launch(capture()).get();
		showText(a, "HELLO");
		tap(a);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("HELLO", shadowOf(a).getResultIntent().getStringExtra("text"));
		// A capture result carries the version extra beside the text.
		assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("version"));
	}

	@Test
	public void callerOptionsAreCheckedAndShapeTheText() throws Exception {
		// Each row holds an extra's name, a rejected value and the start of the expected reason;
		// "EN" being rejected while "en" is accepted later shows that language codes are case
		// sensitive.
		String[][] rejected = {{"version", "2", "Version not supported"}, {"language", "xx", "Language not supported"},
				{"language", "EN", "Language not supported"}, {"regexp", "(", "java.util.regex.PatternSyntaxException"}};
		for (String[] option : rejected) {
			OcrCaptureActivity a = launch(capture(option[0], option[1])).get();
			assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
			assertTrue(shadowOf(a).getResultIntent().getStringExtra("reason").startsWith(option[2]));
		}
		// The ignore names are matched regardless of case; with both removals and the regex
		// anchored at the end, "AB-12 CD" comes back as "CD".
		OcrCaptureActivity a = launch(capture("version", "1", "language", "pt-BR", "ignore", "Numeric,SPECIAL", "regexp", "[A-Z]+$")).get();
		showText(a, "AB-12 CD");
		tap(a);
		assertEquals("CD", shadowOf(a).getResultIntent().getStringExtra("text"));

		a = launch(capture("regexp", "[0-9]")).get();
		showText(a, "HELLO");
		tap(a); // no match: nothing is returned
		assertFalse(a.isFinishing());
	}

	/** Plays the device's spell checker service: it suggests what {@link #suggestions} holds. */
	@Implements(TextServicesManager.class)
	public static class SpellCheckerService {
		/**
		 * Static so each case can set it before its launch; it is read when the session is asked
		 * for suggestions.
		 */
		static String[] suggestions;
		@RealObject
		TextServicesManager manager;

		@Implementation
		protected SpellCheckerSession newSpellCheckerSession(Bundle bundle, Locale locale,
				SpellCheckerSession.SpellCheckerSessionListener listener, boolean referToSettings) {
			// Returns an anonymous session whose sentence lookup answers at once, on the calling
			// thread, with the stored suggestions.
			return new SpellCheckerSession(Shadow.newInstanceOf(SpellCheckerInfo.class), manager, listener, null) {
				@Override
				public void getSentenceSuggestions(TextInfo[] textInfos, int limit) {
					SuggestionsInfo info = new SuggestionsInfo(0, suggestions);
					// One result covering the first text from offset 0 to its full length.
					listener.onGetSentenceSuggestions(new SentenceSuggestionsInfo[]{new SentenceSuggestionsInfo(
							new SuggestionsInfo[]{info}, new int[]{0}, new int[]{textInfos[0].getText().length()})});
				}
			};
		}
	}

	@Test
	@Config(shadows = SpellCheckerService.class)
	public void smartModeReturnsTheFirstSuggestion() throws Exception {
		setPreference("smart_mode", true);
		// In the first case "Hello" is returned because it is the first suggestion; the empty case
		// offers none, so the detected "HELLO" comes back unchanged.
		String[][] cases = {{"Hello", "Hullo"}, {}};
		String[] expected = {"Hello", "HELLO"};
		for (int i = 0; i < 2; i++) {
			SpellCheckerService.suggestions = cases[i];
			// Capture mode is used so the chosen text can be read from the result extra.
			OcrCaptureActivity a = launch(capture("language", "en")).get();
			showText(a, "HELLO");
			tap(a);
			assertEquals(expected[i], shadowOf(a).getResultIntent().getStringExtra("text"));
		}
	}

	@Test
	public void flashlightTogglesTheTorchOrIsHidden() {
		OcrCaptureActivity a = launch(null).get();
		View flash = a.findViewById(R.id.flashlight);
		assertEquals(View.VISIBLE, flash.getVisibility());
		// Each click switches between torch and off and swaps the button's icon.
		flash.performClick();
		assertEquals("torch", camera(a).getParameters().getFlashMode());
		assertEquals(R.drawable.ic_flash_on_white_36dp, shadowOf(flash.getBackground()).getCreatedFromResId());
		flash.performClick();
		assertEquals("off", camera(a).getParameters().getFlashMode());
		assertEquals(R.drawable.ic_flash_off_white_36dp, shadowOf(flash.getBackground()).getCreatedFromResId());

		ShadowCamera.ShadowParameters parameters = Shadow.extract(cameraParameters());
		// With only off supported, the button is hidden but keeps its place, being INVISIBLE
		// rather than GONE.
		parameters.setSupportedFlashModes("off");
		a = launch(null).get();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.flashlight).getVisibility());
	}

	@Test
	public void suspendKeepsTheBoxesTappableAndResumeRestarts() throws Exception {
		addShareApp();
		OcrCaptureActivity a = launch(null).get();
		showText(a, "HELLO");
		Camera running = camera(a);
		View fab = withDescription(a, R.string.suspend_detection);
		// Suspending releases the camera, while the last boxes stay on the overlay and still
		// answer taps.
		fab.performClick();
		assertTrue(shadowOf(running).isReleased());
		assertEquals(a.getString(R.string.resume_detection), fab.getContentDescription());
		tap(a);
		assertEquals("HELLO", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// Resuming opens a new camera, which previews again.
		fab.performClick();
		assertTrue(shadowOf(camera(a)).isPreviewing());
		assertEquals(a.getString(R.string.suspend_detection), fab.getContentDescription());

		fab.performClick();
		// After another suspend, emptying the preview sizes makes the resume's open fail, and the
		// error appears in the snackbar.
		Shadow.<ShadowCamera.ShadowParameters>extract(cameraParameters()).initSupportedPreviewSizes(); // the camera fails
		fab.performClick();
		idle();
		assertTrue(snackbar(a).startsWith("Unable to start camera source"));
	}

	@Test
	public void recreateKeepsPluginModeOptionsAndFlashlight() throws Exception {
		ActivityController<? extends OcrCaptureActivity> c = launch(capture("regexp", "[A-Z]+", "ignore", "numeric"));
		// The torch is switched on before recreating, to check that it survives.
		c.get().findViewById(R.id.flashlight).performClick();
		// The recreated activity must keep the regexp, the ignore option and the torch.
		c.recreate();
		OcrCaptureActivity a = c.get();
		// The new activity's preview surface has to be created again by hand.
		createSurface(a);
		assertEquals("torch", camera(a).getParameters().getFlashMode());
		showText(a, "AB 12");
		tap(a);
		// The digits are dropped and the regex keeps the first run of capitals, so "AB 12" gives
		// "AB".
		assertEquals("AB", shadowOf(a).getResultIntent().getStringExtra("text"));
	}

	@Test
	public void settingsShowTheVersionHideTheIconAndOpenTheCredits() {
		OcrCaptureActivity capture = launch(null).get();
		ArrayList<View> found = new ArrayList<>();
		// Finds the settings entry by its visible text.
		capture.getWindow().getDecorView().findViewsWithText(found, capture.getString(R.string.settings), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		Intent intent = shadowOf(capture).getNextStartedActivityForResult().intent;
		// Starts the settings screen with the same intent the capture screen sent.
		PreferencesFragXML settings = Robolectric.buildActivity(PreferencesFragXML.class, intent).setup().get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("6.5", fragment.findPreference("version_info").getSummary());

		PackageManager pm = settings.getPackageManager();
		ComponentName launcher = new ComponentName(settings, OcrCaptureActivityLauncher.class);
		SwitchPreferenceCompat hide = fragment.findPreference("hide_icon");
		// Each toggle of hide_icon switches the launcher component's enabled state and is reported
		// to the backup manager as a data change, hence the count of 2.
		hide.performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcher));
		hide.performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(launcher));
		ShadowBackupManager backup = Shadow.extract(new BackupManager(settings));
		assertEquals(2, backup.getDataChangedCount());

		fragment.findPreference("credits").performClick();
		assertEquals(ShowCredits.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// The settings screen shows an Up arrow, and pressing it finishes the screen.
		assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
	}

	@Test
	@Config(qualifiers = "w1000dp-h700dp-land")
	public void settingsAreIndentedOnLargeLandscapeScreens() {
		PreferencesFragXML settings = Robolectric.buildActivity(PreferencesFragXML.class).setup().get();
		View list = settings.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
		assertEquals((int) (0.20 * settings.getResources().getDisplayMetrics().widthPixels), list.getPaddingLeft());
	}

	@Test
	public void creditsShowLinksAndTheDeviceInfoOnDoubleTap() {
		ShowCredits credits = Robolectric.buildActivity(ShowCredits.class).setup().get();
		TextView text = credits.findViewById(R.id.credit_text);
		assertTrue(((android.text.Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			// Two taps 100 ms apart count as a double tap.
			text.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, 10, 10, 0));
			text.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 20, MotionEvent.ACTION_UP, 10, 10, 0));
		}
		// The double tap puts the device info in front of the credits text and sets the shared
		// flag.
		assertTrue(text.getText().toString().startsWith("wellefen.plugin.ocr-6.5"));
		assertTrue(OcrCaptureActivity.deviceInfoShown);
		assertTrue((credits.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// Pressing Home finishes the credits screen just as it does the settings screen.
		shadowOf(credits).clickMenuItem(android.R.id.home);
		assertTrue(credits.isFinishing());
	}
}
