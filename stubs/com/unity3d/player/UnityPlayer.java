// Stand-in for Unity's Android player: only the activity that Unity sets when the game starts.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
