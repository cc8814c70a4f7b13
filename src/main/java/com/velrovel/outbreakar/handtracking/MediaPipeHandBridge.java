/*
 * Runs MediaPipe hand landmark detection on RGBA camera frames for a Unity caller and returns the
 * first detected hand as a JSON string. initialize builds a video-mode landmarker and a
 * single-thread executor. submitRgba8888 validates and copies a frame, then queues processFrame,
 * which converts the frame to a Bitmap, runs detection and stores JSON for pollResultJson to
 * collect. The processing flag allows only one frame in flight at a time. A generation counter,
 * bumped by every shutdown, lets queued or running work see that its session ended so it drops its
 * results and errors.
 */
package com.velrovel.outbreakar.handtracking;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker;
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android bridge between Unity and the MediaPipe Tasks Vision hand landmarker.
 * Frames are processed on a single worker thread and results are handed back as JSON.
 */
public final class MediaPipeHandBridge {
    /**
     * Compared with the caller's requested version in initialize and written into every JSON
     * envelope.
     */
    public static final int CONTRACT_VERSION = 1;
    /**
     * Model file passed to BaseOptions; if loading it fails, looksLikeMissingModel decides which
     * error code is reported.
     */
    private static final String MODEL_ASSET_PATH = "hand_landmarker.task";

    /**
     * resultLock guards only pendingResultJson, and lifecycleLock guards the session fields and
     * flag changes; shutdown takes resultLock inside lifecycleLock, while processFrame takes them
     * one at a time, never nested.
     */
    private final Object resultLock = new Object();
    private final Object lifecycleLock = new Object();
    private HandLandmarker handLandmarker;
    private ExecutorService executor;
    /**
     * Holds at most one result: a newer frame overwrites an unpolled older one, and polling clears
     * it.
     */
    private String pendingResultJson;
    private volatile boolean processing;
    private volatile boolean suspended;
    /**
     * Incremented by each shutdown, including the one at the start of initialize, so a frame
     * tagged with an older value knows its session ended.
     */
    private volatile long generation;
    private volatile String lastErrorCode = "NONE";
    private volatile String lastErrorMessage = "";

    /**
     * Always tears down any previous session first, so a second call replaces the landmarker
     * rather than leaking it; a version mismatch returns false before anything is loaded.
     */
    public boolean initialize(int requestedContractVersion) {
        shutdown();
        if (requestedContractVersion != CONTRACT_VERSION) {
            setError("CONTRACT_MISMATCH", "Unity and Android hand bridge contracts do not match.");
            return false;
        }

        try {
            BaseOptions baseOptions = BaseOptions.builder()
                .setModelAssetPath(MODEL_ASSET_PATH)
                .build();
            HandLandmarker.HandLandmarkerOptions options = HandLandmarker.HandLandmarkerOptions.builder()
                .setBaseOptions(baseOptions)
                .setRunningMode(RunningMode.VIDEO)
                .setNumHands(1)
                .setMinHandDetectionConfidence(0.5f)
                .setMinHandPresenceConfidence(0.5f)
                .setMinTrackingConfidence(0.5f)
                .build();

            // If currentActivity is null, the exception thrown here is caught below like any other
            // initialization failure.
            handLandmarker = HandLandmarker.createFromOptions(
                UnityPlayer.currentActivity.getApplicationContext(),
                options);
            executor = Executors.newSingleThreadExecutor();
            // Reset because the shutdown at entry left suspended set to true.
            processing = false;
            suspended = false;
            clearError();
            return true;
        } catch (Throwable throwable) {
            // Clears partial state, for example a landmarker created before executor creation
            // failed; shutdown then closes it on a separate thread.
            shutdown();
            String code = looksLikeMissingModel(throwable)
                ? "MODEL_MISSING"
                : "DEPENDENCY_INITIALIZATION_FAILED";
            setError(code, "MediaPipe Hand Landmarker could not initialize: " + safeMessage(throwable));
            return false;
        }
    }

    /**
     * Non-blocking: returns false without setting an error while suspended or busy, so the caller
     * simply drops that frame. A true return only means the frame was queued, and its result
     * arrives later through pollResultJson.
     */
    public boolean submitRgba8888(
        byte[] rgba,
        int width,
        int height,
        int rowBytes,
        int clockwiseRotation,
        boolean mirrored,
        long frameId,
        long monotonicMicroseconds) {
        synchronized (lifecycleLock) {
            if (handLandmarker == null || executor == null) {
                setError("NOT_INITIALIZED", "The MediaPipe bridge is not initialized.");
                return false;
            }
            if (suspended || processing) {
                return false;
            }
            // rowBytes may exceed width*4 when rows are padded; for example, a 640x480 frame needs
            // rowBytes of at least 2560 and an array of at least 1,228,800 bytes.
            if (rgba == null || width <= 0 || height <= 0 || rowBytes < width * 4 || rgba.length < rowBytes * height) {
                setError("INVALID_FRAME", "The submitted RGBA frame layout is invalid.");
                return false;
            }

            // The worker reads its own copy, so the caller can reuse its buffer as soon as this
            // returns.
            final byte[] rgbaCopy = Arrays.copyOf(rgba, rgba.length);
            // Captured under the lock so the task keeps the session it was submitted to even if
            // shutdown swaps the fields afterwards.
            final HandLandmarker submittedLandmarker = handLandmarker;
            final long submittedGeneration = generation;
            // Set before queuing; it is cleared in processFrame's finally block, or in the catch
            // below if execute rejects the task.
            processing = true;

            try {
                executor.execute(() -> processFrame(
                    submittedLandmarker,
                    submittedGeneration,
                    rgbaCopy,
                    width,
                    height,
                    rowBytes,
                    normalizeRotation(clockwiseRotation),
                    mirrored,
                    frameId,
                    monotonicMicroseconds));
                return true;
            } catch (Throwable throwable) {
                processing = false;
                setError("INFERENCE_QUEUE_FAILED", "The hand frame could not be queued: " + safeMessage(throwable));
                return false;
            }
        }
    }

    public boolean isProcessing() {
        return processing;
    }

    public String pollResultJson() {
        synchronized (resultLock) {
            String result = pendingResultJson;
            pendingResultJson = null;
            return result;
        }
    }

    /**
     * Only flips the flag: in-flight frames discard their results, but the landmarker stays
     * loaded, and resume does not reinitialize after a shutdown.
     */
    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    /**
     * Can be called repeatedly; later calls only bump generation and find the session fields
     * already null.
     */
    public void shutdown() {
        synchronized (lifecycleLock) {
            suspended = true;
            processing = false;
            generation++;
            synchronized (resultLock) {
                pendingResultJson = null;
            }

            ExecutorService executorToShutdown = executor;
            HandLandmarker landmarkerToClose = handLandmarker;
            executor = null;
            handLandmarker = null;

            // Close the landmarker off the calling thread, after any frame already queued on the worker.
            if (executorToShutdown != null) {
                if (landmarkerToClose != null) {
                    // Executor shutdown still runs tasks already queued, including this close, but
                    // accepts no new ones.
                    executorToShutdown.execute(() -> closeLandmarker(landmarkerToClose));
                }
                executorToShutdown.shutdown();
            } else if (landmarkerToClose != null) {
                // Reached when a landmarker exists without an executor, as after a failed executor
                // creation in initialize.
                Thread cleanupThread = new Thread(
                    () -> closeLandmarker(landmarkerToClose),
                    "OutbreakHandClose");
                cleanupThread.setDaemon(true);
                cleanupThread.start();
            }
        }
    }

    private static void closeLandmarker(HandLandmarker landmarkerToClose) {
        try {
            landmarkerToClose.close();
        } catch (Throwable ignored) {
            // Close is best-effort during teardown.
        }
    }

    public String getLastErrorCode() {
        return lastErrorCode;
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    /**
     * Runs on the worker thread. Generation and suspension are checked before and after the costly
     * conversion to skip inference on stale frames, and the result store, error update and flag
     * reset each apply only while the generation still matches.
     */
    private void processFrame(
        HandLandmarker submittedLandmarker,
        long submittedGeneration,
        byte[] rgba,
        int width,
        int height,
        int rowBytes,
        int rotation,
        boolean mirrored,
        long frameId,
        long monotonicMicroseconds) {
        Bitmap source = null;
        Bitmap rotated = null;
        MPImage image = null;
        try {
            // Skip the frame if the bridge was shut down or suspended while it was queued.
            if (submittedGeneration != generation || suspended) {
                return;
            }
            source = createBitmap(rgba, width, height, rowBytes);
            rotated = transformBitmap(source, rotation, mirrored);
            image = new BitmapImageBuilder(rotated).build();
            if (submittedGeneration != generation || suspended) {
                return;
            }

            // MediaPipe video mode expects a monotonic timestamp in milliseconds.
            long timestampMs = monotonicMicroseconds / 1000L;
            HandLandmarkerResult result = submittedLandmarker.detectForVideo(image, timestampMs);
            String json = encodeResult(result, frameId, monotonicMicroseconds / 1_000_000.0);
            // Rechecked under resultLock: shutdown bumps generation before clearing the slot, so a
            // late result can never land after that clear.
            synchronized (resultLock) {
                if (submittedGeneration == generation && !suspended) {
                    pendingResultJson = json;
                }
            }
            synchronized (lifecycleLock) {
                if (submittedGeneration == generation) {
                    clearError();
                }
            }
        } catch (Throwable throwable) {
            synchronized (lifecycleLock) {
                if (submittedGeneration == generation) {
                    setError("INFERENCE_FAILED", "MediaPipe hand inference failed: " + safeMessage(throwable));
                }
            }
        } finally {
            // The nested finally still recycles the bitmaps and clears processing even if
            // image.close throws.
            try {
                if (image != null) {
                    image.close();
                }
            } finally {
                // transformBitmap returns the source itself when nothing changes, so this check
                // avoids recycling one bitmap twice.
                if (rotated != null && rotated != source) {
                    rotated.recycle();
                }
                if (source != null) {
                    source.recycle();
                }
                synchronized (lifecycleLock) {
                    // An old frame finishing after shutdown must not clear the flag of a newer
                    // session.
                    if (submittedGeneration == generation) {
                        processing = false;
                    }
                }
            }
        }
    }

    /**
     * Repacks RGBA bytes into ARGB ints while skipping row padding; bytes 10, 20, 30, 255 become
     * 0xFF0A141E.
     */
    private static Bitmap createBitmap(byte[] rgba, int width, int height, int rowBytes) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int rowOffset = y * rowBytes;
            int pixelOffset = y * width;
            for (int x = 0; x < width; x++) {
                int source = rowOffset + x * 4;
                int r = rgba[source] & 0xFF;
                int g = rgba[source + 1] & 0xFF;
                int b = rgba[source + 2] & 0xFF;
                int a = rgba[source + 3] & 0xFF;
                pixels[pixelOffset + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Rotates, then flips horizontally in the rotated space; filtering is enabled and identity
     * input returns the same instance.
     */
    private static Bitmap transformBitmap(Bitmap source, int rotation, boolean mirrored) {
        if (rotation == 0 && !mirrored) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        if (mirrored) {
            matrix.postScale(-1f, 1f);
        }
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Only the first hand list is encoded; with no hand, the envelope carries Unknown handedness,
     * zero confidence and an empty landmark array.
     */
    private static String encodeResult(
        HandLandmarkerResult result,
        long frameId,
        double timestampSeconds) throws Exception {
        JSONObject envelope = new JSONObject();
        envelope.put("contractVersion", CONTRACT_VERSION);
        envelope.put("sequenceId", frameId);
        envelope.put("timestampSeconds", timestampSeconds);

        List<List<NormalizedLandmark>> hands = result.landmarks();
        boolean hasHand = hands != null && !hands.isEmpty() && !hands.get(0).isEmpty();
        envelope.put("hasHand", hasHand);
        if (!hasHand) {
            envelope.put("handedness", "Unknown");
            envelope.put("confidence", 0.0);
            envelope.put("landmarks", new JSONArray());
            return envelope.toString();
        }

        Category category = firstCategory(result.handedness());
        // Falls back to 0.80 when no handedness category exists, and that one score is copied to
        // every landmark; x and y are clamped, while z passes through unclamped.
        float overall = category != null ? category.score() : 0.80f;
        String label = category != null && category.categoryName() != null
            ? category.categoryName()
            : "Unknown";
        envelope.put("handedness", label);
        envelope.put("confidence", clamp01(overall));

        JSONArray landmarks = new JSONArray();
        for (NormalizedLandmark landmark : hands.get(0)) {
            JSONObject value = new JSONObject();
            value.put("x", clamp01(landmark.x()));
            value.put("y", clamp01(landmark.y()));
            value.put("z", landmark.z());
            value.put("confidence", clamp01(overall));
            landmarks.put(value);
        }
        envelope.put("landmarks", landmarks);
        return envelope.toString();
    }

    /**
     * Returns null when the outer list or its first inner list is null or empty.
     */
    private static Category firstCategory(List<List<Category>> categories) {
        if (categories == null || categories.isEmpty()) {
            return null;
        }
        List<Category> values = categories.get(0);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private void setError(String code, String message) {
        lastErrorCode = code;
        lastErrorMessage = message;
    }

    private void clearError() {
        lastErrorCode = "NONE";
        lastErrorMessage = "";
    }

    /**
     * A case-insensitive substring guess; a message such as "Unable to open model file" maps to
     * MODEL_MISSING.
     */
    private static boolean looksLikeMissingModel(Throwable throwable) {
        String message = safeMessage(throwable).toLowerCase();
        return message.contains("asset") || message.contains("model") || message.contains("streamingassets");
    }

    /**
     * Falls back to the class's simple name, so a NullPointerException without a message yields
     * "NullPointerException".
     */
    private static String safeMessage(Throwable throwable) {
        if (throwable == null) {
            return "unknown error";
        }
        String message = throwable.getMessage();
        return message == null || message.trim().isEmpty() ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * Snaps any angle to the nearest quarter turn: -90 becomes 270, 100 becomes 90, 200 becomes
     * 180, and 44 or 330 become 0.
     */
    private static int normalizeRotation(int rotation) {
        int normalized = ((rotation % 360) + 360) % 360;
        if (normalized >= 45 && normalized < 315) {
            if (normalized < 135) {
                return 90;
            }
            if (normalized < 225) {
                return 180;
            }
            return 270;
        }
        return 0;
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
