// Stand-in for MediaPipe's HandLandmarkerResult: landmarks and handedness, one list per hand.
package com.google.mediapipe.tasks.vision.handlandmarker;

import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;

/**
 * Has no worldLandmarks() or timestampMs(), which MediaPipe's result also provides.
 */
public class HandLandmarkerResult {
    private final List<List<NormalizedLandmark>> landmarks;
    private final List<List<Category>> handedness;

    HandLandmarkerResult(List<List<NormalizedLandmark>> landmarks, List<List<Category>> handedness) {
        this.landmarks = landmarks;
        this.handedness = handedness;
    }

    public List<List<NormalizedLandmark>> landmarks() {
        return landmarks;
    }

    public List<List<Category>> handedness() {
        return handedness;
    }
}
