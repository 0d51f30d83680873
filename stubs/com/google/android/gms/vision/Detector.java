// Stand-in for Google Play services' text recognition (com.google.android.gms.vision), which only
// runs inside Google Play services on a device: the members this project calls, on Tesseract.
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items of type T in frames and hands each frame's result to its processor.
 */
public abstract class Detector<T> {
	private Processor<T> processor;

	public abstract SparseArray<T> detect(Frame frame);

	public void setProcessor(Processor<T> processor) {
		this.processor = processor;
	}

	/**
	 * With no processor set, this still runs detect and drops the result, where Google's Detector
	 * throws IllegalStateException.
	 */
	public void receiveFrame(Frame frame) {
		SparseArray<T> items = detect(frame);
		if (processor != null) {
			processor.receiveDetections(new Detections<>(items));
		}
	}

	public void release() {
		if (processor != null) {
			processor.release();
			processor = null;
		}
	}

	public interface Processor<T> {
		void release();

		void receiveDetections(Detections<T> detections);
	}

	public static class Detections<T> {
		private final SparseArray<T> items;

		public Detections(SparseArray<T> items) {
			this.items = items;
		}

		public SparseArray<T> getDetectedItems() {
			return items;
		}
	}
}
