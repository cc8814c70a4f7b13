// Stand-in for MediaPipe's RunningMode: the mode the bridge uses.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    VIDEO
}
