// Stand-in for Unity's UnityPlayer (the Unity engine host): no Unity activity runs here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
    }
}
