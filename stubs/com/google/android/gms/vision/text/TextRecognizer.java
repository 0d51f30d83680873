// Stand-in for Google Play services' text recognition (com.google.android.gms.vision.text), which
// only runs inside Google Play services on a device: it hands the work on to Tesseract (tess4j).
// The language data is read from the folder in the system property tessdata.path (Debian's
// folder by default).
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel;
import net.sourceforge.tess4j.TessAPI1;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

/**
 * Finds the blocks of text in a frame.
 */
public final class TextRecognizer extends Detector<TextBlock> {
	private static final String LANGUAGE = "eng";
	private final String dataPath = System.getProperty("tessdata.path", "/usr/share/tesseract-ocr/5/tessdata");
	private Tesseract tesseract;

	private TextRecognizer() {
	}

	public static class Builder {
		/**
		 * The context is ignored here, where Google's builder uses it to reach Play services.
		 */
		public Builder(Context context) {
		}

		public TextRecognizer build() {
			return new TextRecognizer();
		}
	}

	/**
	 * True when Tesseract's library loads and its language data is there.
	 */
	public boolean isOperational() {
		// Google's check instead reports whether Play services has the recognizer's native parts
		// on the device.
		try {
			TessAPI1.TessVersion();
		} catch (LinkageError e) {
			return false;
		}
		return new File(dataPath, LANGUAGE + ".traineddata").isFile();
	}

	@Override
	public SparseArray<TextBlock> detect(Frame frame) {
		Frame.Metadata meta = frame.getMetadata();
		int width = meta.getWidth();
		int height = meta.getHeight();
		int turns = meta.getRotation() % 4;
		ByteBuffer data = frame.getGrayscaleImageData();
		// the luminance, turned upright
		BufferedImage image = turns % 2 == 0
				? new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY)
				: new BufferedImage(height, width, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster raster = image.getRaster();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int value = data.get(y * width + x) & 0xff;
				if (turns == 0) {
					raster.setSample(x, y, 0, value);
				} else if (turns == 1) {
					raster.setSample(height - 1 - y, x, 0, value);
				} else if (turns == 2) {
					raster.setSample(width - 1 - x, height - 1 - y, 0, value);
				} else {
					raster.setSample(y, width - 1 - x, 0, value);
				}
			}
		}
		if (tesseract == null) {
			tesseract = new Tesseract();
			tesseract.setDatapath(dataPath);
			tesseract.setLanguage(LANGUAGE);
		}
		List<Word> words = tesseract.getWords(image, TessPageIteratorLevel.RIL_BLOCK);
		SparseArray<TextBlock> blocks = new SparseArray<>();
		for (Word word : words) {
			java.awt.Rectangle box = word.getBoundingBox();
			blocks.append(blocks.size(), new TextBlock(word.getText().trim(),
					new Rect(box.x, box.y, box.x + box.width, box.y + box.height)));
		}
		return blocks;
	}
}
