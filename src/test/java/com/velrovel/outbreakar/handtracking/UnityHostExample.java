/*
 * Reads -Dcontract, -Drotation and -Dmirrored once, initializes, then walks the comma-separated
 * steps in order. Lifecycle words call the matching bridge method. Any other step is treated as a
 * PNG path, converted to tightly packed RGBA and submitted with the next frame id. Each submit
 * waits until isProcessing() turns false, then prints the JSON result, or the error code and
 * message when the frame is refused or yields nothing.
 */
package com.velrovel.outbreakar.handtracking;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Unity game's part: starts the bridge, hands it the PNG frames named in -Dsteps and
 * prints what it answers. Run it with mvn test -Dtest=UnityHostExample (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private final MediaPipeHandBridge bridge = new MediaPipeHandBridge();

    @Test
    public void run() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Integer.getInteger falls back to the default when the property is missing or not a
        // number.
        int contract = Integer.getInteger("contract", MediaPipeHandBridge.CONTRACT_VERSION);
        int rotation = Integer.getInteger("rotation", 0);
        // True only when the property equals "true", ignoring case.
        boolean mirrored = Boolean.getBoolean("mirrored");
        initialize(contract);
        long frameId = 0;
        // With no steps the split yields a single empty step, which is skipped.
        for (String step : System.getProperty("steps", "").split(",")) {
            switch (step.trim()) {
                case "":
                    break;
                case "initialize":
                    initialize(contract);
                    break;
                case "suspend":
                    bridge.suspend();
                    System.out.println("suspend: done");
                    break;
                case "resume":
                    bridge.resume();
                    System.out.println("resume: done");
                    break;
                case "shutdown":
                    bridge.shutdown();
                    System.out.println("shutdown: done");
                    break;
                default:
                    // Only image steps count, so the first PNG is frame 1.
                    frameId++;
                    submit(ImageIO.read(new File(step.trim())), rotation, mirrored, frameId);
            }
        }
        bridge.shutdown();
    }

    private void initialize(int contract) {
        System.out.println(bridge.initialize(contract) ? "initialize: true" : "initialize: " + error());
    }

    private void submit(BufferedImage png, int rotation, boolean mirrored, long frameId) throws Exception {
        int width = png.getWidth();
        int height = png.getHeight();
        // Packs rows tightly, so the row stride passed on is width*4.
        byte[] rgba = new byte[width * height * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = png.getRGB(x, y);
                int offset = (y * width + x) * 4;
                // getRGB returns packed ARGB; the bytes are reordered to R, G, B, A. The unsigned
                // shift takes alpha from the top byte.
                rgba[offset] = (byte) (argb >> 16);
                rgba[offset + 1] = (byte) (argb >> 8);
                rgba[offset + 2] = (byte) argb;
                rgba[offset + 3] = (byte) (argb >>> 24);
            }
        }
        String json = null;
        // The timestamp is frameId * 33,333 µs, so it rises with each image.
        if (bridge.submitRgba8888(rgba, width, height, width * 4, rotation, mirrored, frameId, frameId * 33_333L)) {
            // Waits with no time limit, unlike awaitResult in the tests.
            while (bridge.isProcessing()) {
                Thread.sleep(5);
            }
            json = bridge.pollResultJson();
        }
        System.out.println(json != null ? json : "frame " + frameId + ": " + error());
    }

    private String error() {
        return bridge.getLastErrorCode() + " " + bridge.getLastErrorMessage();
    }
}
