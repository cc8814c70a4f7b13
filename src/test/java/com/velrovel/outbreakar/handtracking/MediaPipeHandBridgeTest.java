/*
 * Exercises MediaPipeHandBridge under Robolectric against the stub hand landmarker. Each test
 * initializes with CONTRACT_VERSION, builds RGBA frames with frame(), hands them over through
 * submit(), and waits in awaitResult() until isProcessing() turns false before reading the JSON
 * result and the last error code. The Before hook gives UnityPlayer an activity, and the tests
 * expect initialize to fail without one. The After hook shuts the bridge down. submit() moves a
 * shared microsecond clock forward on every call, so the frames within one test get ids 1, 2, 3
 * and increasing timestamps.
 */
package com.velrovel.outbreakar.handtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaPipeHandBridgeTest {
    private final MediaPipeHandBridge bridge = new MediaPipeHandBridge();
    /**
     * The clock in microseconds starts at 0 in every test, because JUnit makes a new instance, and
     * so a new bridge, for each test method.
     */
    private long micros;

    @Before
    public void startUnity() {
        // setup() drives the activity through create, start and resume, standing in for the
        // activity Unity sets when the game starts.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void quitUnity() {
        // Runs even after a failed assertion, and before the activity is cleared.
        bridge.shutdown();
        UnityPlayer.currentActivity = null;
    }

    /** A dark width x height frame, rows padded to rowBytes with bright bytes, lit at each (x, y). */
    private static byte[] frame(int width, int height, int rowBytes, int... litXY) {
        // Padding bytes are set to 255 so that a bridge reading them as pixels would count them as
        // hand pixels and move the centre the tests expect.
        byte[] rgba = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            // Starts after the width*4 pixel bytes of row y. For width 8 and rowBytes 40 that is
            // bytes 32 to 39 of each row.
            for (int i = y * rowBytes + width * 4; i < (y + 1) * rowBytes; i++) {
                rgba[i] = (byte) 255;
            }
        }
        for (int i = 0; i < litXY.length; i += 2) {
            // For example, pixel (5, 1) in a 40-byte row starts at 1*40 + 5*4 = 60.
            int offset = litXY[i + 1] * rowBytes + litXY[i] * 4;
            // A red value of 200 is at least 128, so the stub counts the pixel as a hand pixel.
            // Green and blue stay 0, and alpha 255 makes the pixel opaque.
            rgba[offset] = (byte) 200;
            rgba[offset + 3] = (byte) 255;
        }
        return rgba;
    }

    private boolean submit(byte[] rgba, int width, int height, int rowBytes, int rotation) {
        micros += 33_333;
        // On the first call micros becomes 33,333, giving frame id 1 and a timestamp of 0.033333
        // s, which tracksHandInPaddedFrame checks.
        return bridge.submitRgba8888(rgba, width, height, rowBytes, rotation, false, micros / 33_333, micros);
    }

    private JSONObject awaitResult() throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        // Waits at most 10 seconds. The assertion after the loop then fails the test if the bridge
        // is still busy.
        while (bridge.isProcessing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertFalse(bridge.isProcessing());
        String json = bridge.pollResultJson();
        // A null result means nothing was produced; the suspend and error tests rely on this.
        return json == null ? null : new JSONObject(json);
    }

    private void assertError(String code) {
        assertEquals(code, bridge.getLastErrorCode());
    }

    @Test
    public void initializeChecksContractAndActivity() {
        assertTrue(bridge.initialize(MediaPipeHandBridge.CONTRACT_VERSION));
        assertError("NONE");
        assertEquals("", bridge.getLastErrorMessage());

        assertFalse(bridge.initialize(MediaPipeHandBridge.CONTRACT_VERSION + 1));
        assertError("CONTRACT_MISMATCH");
        assertFalse(submit(frame(2, 2, 8), 2, 2, 8, 0));
        assertError("NOT_INITIALIZED");

        UnityPlayer.currentActivity = null;
        assertFalse(bridge.initialize(MediaPipeHandBridge.CONTRACT_VERSION));
        assertError("DEPENDENCY_INITIALIZATION_FAILED");
    }

    @Test
    public void tracksHandInPaddedFrame() throws Exception {
        bridge.initialize(MediaPipeHandBridge.CONTRACT_VERSION);
        // The lit pixels are (5, 1) and (7, 3), so the centre is x = (6 + 0.5) / 8 = 0.8125, which
        // is at least 0.5 and gives "Right". The centre y is 2.5 / 4, and the confidence is 2 lit
        // pixels out of 32.
        assertTrue(submit(frame(8, 4, 40, 5, 1, 7, 3), 8, 4, 40, 0));
        JSONObject result = awaitResult();

        assertEquals(MediaPipeHandBridge.CONTRACT_VERSION, result.getInt("contractVersion"));
        assertEquals(1, result.getLong("sequenceId"));
        assertEquals(0.033333, result.getDouble("timestampSeconds"), 1e-9);
        assertTrue(result.getBoolean("hasHand"));
        assertEquals("Right", result.getString("handedness"));
        assertEquals(2 / 32.0, result.getDouble("confidence"), 1e-6);
        JSONArray landmarks = result.getJSONArray("landmarks");
        assertEquals(21, landmarks.length());
        JSONObject landmark = landmarks.getJSONObject(20);
        assertEquals(6.5 / 8, landmark.getDouble("x"), 1e-6);
        assertEquals(2.5 / 4, landmark.getDouble("y"), 1e-6);
        assertEquals(0, landmark.getDouble("z"), 0);
        assertEquals(2 / 32.0, landmark.getDouble("confidence"), 1e-6);
        assertError("NONE");
        // A result can be taken only once.
        assertNull(bridge.pollResultJson());
    }

    @Test
    public void darkFramesAndRotationsThatSnapToZero() throws Exception {
        bridge.initialize(MediaPipeHandBridge.CONTRACT_VERSION);
        assertTrue(submit(frame(4, 4, 16), 4, 4, 16, 0));
        JSONObject dark = awaitResult();
        assertFalse(dark.getBoolean("hasHand"));
        assertEquals("Unknown", dark.getString("handedness"));
        assertEquals(0, dark.getJSONArray("landmarks").length());

        // The test expects a rotation of 350 to snap to 0. The lit pixel (0, 3) must come back
        // unrotated at x = 0.125, which is below 0.5 and so gives "Left".
        assertTrue(submit(frame(4, 4, 16, 0, 3), 4, 4, 16, 350));
        JSONObject result = awaitResult();
        assertEquals("Left", result.getString("handedness"));
        JSONObject landmark = result.getJSONArray("landmarks").getJSONObject(0);
        assertEquals(0.5 / 4, landmark.getDouble("x"), 1e-6);
        assertEquals(3.5 / 4, landmark.getDouble("y"), 1e-6);
    }

    @Test
    public void badFramesReportErrorsUntilAGoodFrame() throws Exception {
        assertFalse(submit(frame(2, 2, 8), 2, 2, 8, 0));
        assertError("NOT_INITIALIZED");

        bridge.initialize(MediaPipeHandBridge.CONTRACT_VERSION);
        // 15 bytes is less than 2 rows of 8 bytes.
        assertFalse(submit(new byte[15], 2, 2, 8, 0));
        assertError("INVALID_FRAME");

        assertTrue(submit(frame(2, 2, 8), 2, 2, 8, 0));
        awaitResult();
        // Reuses the previous frame's timestamp. The submit is still accepted, but no result comes
        // back and the error is INFERENCE_FAILED.
        assertTrue(bridge.submitRgba8888(frame(2, 2, 8), 2, 2, 8, 0, false, 9, micros));
        assertNull(awaitResult());
        assertError("INFERENCE_FAILED");

        // A later good frame resets the error code to NONE.
        assertTrue(submit(frame(2, 2, 8), 2, 2, 8, 0));
        assertFalse(awaitResult().getBoolean("hasHand"));
        assertError("NONE");
    }

    @Test
    public void suspendDropsFramesAndResumeTakesThem() throws Exception {
        bridge.initialize(MediaPipeHandBridge.CONTRACT_VERSION);
        bridge.suspend();
        // While suspended, frames are refused without setting an error code.
        assertFalse(submit(frame(2, 2, 8), 2, 2, 8, 0));
        assertError("NONE");
        assertNull(awaitResult());

        bridge.resume();
        assertTrue(submit(frame(2, 2, 8), 2, 2, 8, 0));
        assertFalse(awaitResult().getBoolean("hasHand"));
    }

    @Test
    public void shutdownStopsFramesAndInitializeRestarts() throws Exception {
        bridge.initialize(MediaPipeHandBridge.CONTRACT_VERSION);
        assertTrue(submit(frame(2, 2, 8), 2, 2, 8, 0));
        // Shuts down while a frame may still be in flight; no result is left to poll afterwards.
        bridge.shutdown();
        assertNull(bridge.pollResultJson());
        assertFalse(submit(frame(2, 2, 8), 2, 2, 8, 0));
        assertError("NOT_INITIALIZED");

        // After shutdown, initialize starts the bridge again.
        assertTrue(bridge.initialize(MediaPipeHandBridge.CONTRACT_VERSION));
        assertTrue(submit(frame(2, 2, 8), 2, 2, 8, 0));
        assertFalse(awaitResult().getBoolean("hasHand"));
    }
}
