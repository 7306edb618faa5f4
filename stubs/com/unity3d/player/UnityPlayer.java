// Stand-in for Unity's engine, which can't run here: it logs each message it is handed
// (tag "UnityPlayer"), so that the example and the tests can read what Unity would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + " " + method + " \"" + message + "\"");
    }
}
