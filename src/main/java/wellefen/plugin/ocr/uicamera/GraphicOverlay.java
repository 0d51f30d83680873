/*
 * Keeps the text blocks found in the latest frame and draws each one as a box scaled from frame to
 * view coordinates, with its lines of text inside. The blocks list also serves as the lock for the
 * frame size and facing, since these are written by the preview code and read while drawing or hit
 * testing. A tap position in screen coordinates is made relative to the view and matched against
 * the same scaled boxes. The hit block's text is then passed through the filters given to
 * setFilters.
 */
package wellefen.plugin.ocr.uicamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.text.TextBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wellefen.plugin.ocr.OcrCaptureActivity;

/**
 * Draws the position, size and contents of each text block over the camera preview, and finds
 * the block under a tap. Blocks are added and cleared from the detector's thread.
 */
public class GraphicOverlay extends View {
	/**
	 * Also the monitor for previewWidth, previewHeight and facing.
	 */
	private final List<TextBlock> blocks = new ArrayList<>();
	private final Paint boxPaint = new Paint();
	private final Paint textPaint = new Paint();
	private int previewWidth;
	private int previewHeight;
	/**
	 * Only a front-facing camera mirrors the boxes.
	 */
	private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
	private Pattern pattern;
	private boolean ignoreNumeric;
	private boolean ignoreSpecial;

	public GraphicOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		boxPaint.setColor(Color.WHITE);
		boxPaint.setStyle(Paint.Style.STROKE);
		boxPaint.setStrokeWidth(4.0f);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(40.0f);
	}

	/**
	 * Sets the size of the upright frames and the facing of the camera that delivers them.
	 */
	public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
		synchronized (blocks) {
			this.previewWidth = previewWidth;
			this.previewHeight = previewHeight;
			this.facing = facing;
		}
		// postInvalidate works from any thread; add and clear do not request a redraw themselves.
		postInvalidate();
	}

	public void setFilters(Pattern pattern, boolean ignoreNumeric, boolean ignoreSpecial) {
		this.pattern = pattern;
		this.ignoreNumeric = ignoreNumeric;
		this.ignoreSpecial = ignoreSpecial;
	}

	// the language of the text, in which it is painted
	public void setLanguage(Context context, String language) {
		textPaint.setTextLocale(OcrCaptureActivity.toLocale(language));
	}

	public void add(TextBlock block) {
		synchronized (blocks) {
			blocks.add(block);
		}
	}

	public void clear() {
		synchronized (blocks) {
			blocks.clear();
		}
	}

	public int getNumLastElements() {
		synchronized (blocks) {
			return blocks.size();
		}
	}

	/**
	 * Returns the filtered text of the block at the screen position, or null where there is no
	 * block or its filtered text is empty.
	 */
	public String getTextAt(float rawX, float rawY) {
		int[] location = new int[2];
		getLocationOnScreen(location);
		synchronized (blocks) {
			for (TextBlock block : blocks) {
				// Blocks are tested in the order they were added, and the first box containing the
				// point wins.
				if (toView(block.getBoundingBox()).contains(rawX - location[0], rawY - location[1])) {
					return filter(block.getValue());
				}
			}
		}
		return null;
	}

	/**
	 * The steps run in a fixed order: digits are removed, then anything that is not a letter,
	 * digit or whitespace, then the first regex match is kept. "AB-12 CD" with both removals and
	 * "[A-Z]+$" becomes "AB- CD", then "AB CD", then "CD".
	 */
	private String filter(String text) {
		if (ignoreNumeric) {
			text = text.replaceAll("\\d", "");
		}
		if (ignoreSpecial) {
			text = text.replaceAll("[^\\p{L}\\d\\s]", "");
		}
		if (pattern != null) {
			Matcher matcher = pattern.matcher(text);
			// No match makes the text empty, which the next step turns into null.
			text = matcher.find() ? matcher.group() : "";
		}
		// Text that is only whitespace also counts as empty, but non-empty text is returned
		// untrimmed.
		return text.trim().isEmpty() ? null : text;
	}

	// frame coordinates to view coordinates, mirrored for a front camera
	private RectF toView(Rect box) {
		// A zero size, as before setCameraInfo, leaves the scale at 1; a 480x640 frame in a
		// 1080x1440 view scales by 2.25 both ways, so a left edge at 100 lands at 225.
		float scaleX = previewWidth > 0 ? (float) getWidth() / previewWidth : 1.0f;
		float scaleY = previewHeight > 0 ? (float) getHeight() / previewHeight : 1.0f;
		RectF rect = new RectF(box.left * scaleX, box.top * scaleY, box.right * scaleX, box.bottom * scaleY);
		if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Mirrors around the view's vertical centre line, swapping left and right.
			rect.set(getWidth() - rect.right, rect.top, getWidth() - rect.left, rect.bottom);
		}
		return rect;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (blocks) {
			for (TextBlock block : blocks) {
				RectF rect = toView(block.getBoundingBox());
				canvas.drawRect(rect, boxPaint);
				// Each line's baseline is one text size below the previous one, starting from the
				// box top.
				float y = rect.top;
				for (String line : block.getValue().split("\n")) {
					y += textPaint.getTextSize();
					canvas.drawText(line, rect.left, y, textPaint);
				}
			}
		}
	}
}
