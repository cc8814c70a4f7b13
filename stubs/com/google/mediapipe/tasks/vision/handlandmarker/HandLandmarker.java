// Stand-in for MediaPipe's hand landmarker, whose inference is an Android-only native library.
// It finds one bright hand on a dark background: every pixel whose red, green or blue is at least
// 128 is a hand pixel, and all 21 landmarks sit at the centre of those pixels.
package com.google.mediapipe.tasks.vision.handlandmarker;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.Collections;
import java.util.List;

public class HandLandmarker implements AutoCloseable {
    private static final int LANDMARK_COUNT = 21;

    private final HandLandmarkerOptions options;
    private long lastTimestampMs = Long.MIN_VALUE;
    private boolean closed;

    private HandLandmarker(HandLandmarkerOptions options) {
        this.options = options;
    }

    /**
     * Ignores the context and options, so nothing is loaded and nothing can fail. MediaPipe's
     * createFromOptions loads the model asset and throws if it cannot.
     */
    public static HandLandmarker createFromOptions(Context context, HandLandmarkerOptions options) {
        return new HandLandmarker(options);
    }

    /**
     * Does not check that the running mode is VIDEO, which MediaPipe's detectForVideo requires. It
     * also ignores numHands and the confidence thresholds.
     */
    public HandLandmarkerResult detectForVideo(MPImage image, long timestampMs) {
        if (closed) {
            throw new IllegalStateException("The hand landmarker is closed.");
        }
        if (timestampMs <= lastTimestampMs) {
            throw new IllegalArgumentException("Input timestamp must be monotonically increasing.");
        }
        lastTimestampMs = timestampMs;

        Bitmap bitmap = image.bitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        long count = 0;
        long sumX = 0;
        long sumY = 0;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            if (((p >> 16) & 0xFF) >= 128 || ((p >> 8) & 0xFF) >= 128 || (p & 0xFF) >= 128) {
                count++;
                sumX += i % width;
                sumY += i / width;
            }
        }
        if (count == 0) {
            return new HandLandmarkerResult(Collections.emptyList(), Collections.emptyList());
        }
        float x = (sumX / (float) count + 0.5f) / width;
        float y = (sumY / (float) count + 0.5f) / height;
        Category handedness = new Category(x < 0.5f ? "Left" : "Right", count / (float) pixels.length);
        return new HandLandmarkerResult(
            List.of(Collections.nCopies(LANDMARK_COUNT, new NormalizedLandmark(x, y, 0f))),
            List.of(List.of(handedness)));
    }

    @Override
    public void close() {
        closed = true;
    }

    public static class HandLandmarkerOptions {
        private BaseOptions baseOptions;
        private RunningMode runningMode;
        private int numHands;
        private float minHandDetectionConfidence;
        private float minHandPresenceConfidence;
        private float minTrackingConfidence;

        public static HandLandmarkerOptions.Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private final HandLandmarkerOptions options = new HandLandmarkerOptions();

            public Builder setBaseOptions(BaseOptions baseOptions) {
                options.baseOptions = baseOptions;
                return this;
            }

            public Builder setRunningMode(RunningMode runningMode) {
                options.runningMode = runningMode;
                return this;
            }

            public Builder setNumHands(int numHands) {
                options.numHands = numHands;
                return this;
            }

            public Builder setMinHandDetectionConfidence(float value) {
                options.minHandDetectionConfidence = value;
                return this;
            }

            public Builder setMinHandPresenceConfidence(float value) {
                options.minHandPresenceConfidence = value;
                return this;
            }

            public Builder setMinTrackingConfidence(float value) {
                options.minTrackingConfidence = value;
                return this;
            }

            public HandLandmarkerOptions build() {
                return options;
            }
        }
    }
}
