package wellefen.plugin.ocr;

/**
 * The launcher entry: the capture screen in standalone mode, as a component of its own so that
 * the hide_icon setting can disable it.
 */
public class OcrCaptureActivityLauncher extends OcrCaptureActivity {
}
