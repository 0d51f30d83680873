// Stand-in for Google Play services' text recognition (com.google.android.gms.vision.text), which
// only runs inside Google Play services on a device: the members this project calls.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

/**
 * A block of text found in a frame, with its box in upright frame coordinates.
 */
public class TextBlock {
	private final String value;
	private final Rect boundingBox;

	TextBlock(String value, Rect boundingBox) {
		this.value = value;
		this.boundingBox = boundingBox;
	}

	public String getValue() {
		return value;
	}

	public Rect getBoundingBox() {
		return boundingBox;
	}
}
