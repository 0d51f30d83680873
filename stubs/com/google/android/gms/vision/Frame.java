// Stand-in for Google Play services' text recognition (com.google.android.gms.vision), which only
// runs inside Google Play services on a device: the members this project calls.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * A camera image: NV21 bytes, whose first width * height bytes are its luminance, and the quarter
 * turns clockwise that stand it upright.
 */
public class Frame {
	private ByteBuffer data;
	private final Metadata metadata = new Metadata();

	public ByteBuffer getGrayscaleImageData() {
		return data;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public static class Metadata {
		private int width;
		private int height;
		private int rotation;

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public int getRotation() {
			return rotation;
		}
	}

	public static class Builder {
		private final Frame frame = new Frame();

		/**
		 * The format argument is ignored here, where Google's builder throws
		 * IllegalArgumentException for formats other than NV16, NV21 and YV12.
		 */
		public Builder setImageData(ByteBuffer data, int width, int height, int format) {
			frame.data = data;
			frame.metadata.width = width;
			frame.metadata.height = height;
			return this;
		}

		public Builder setRotation(int rotation) {
			frame.metadata.rotation = rotation;
			return this;
		}

		public Frame build() {
			return frame;
		}
	}
}
