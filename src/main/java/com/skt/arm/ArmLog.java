/*
 * Sends debug messages to the Android log only while the static debugEnabled switch is true, and
 * it starts off.
 */
package com.skt.arm;

import android.util.Log;

public class ArmLog {

    public static boolean debugEnabled = false;
    public static String TAG = "Arm plug-in";

    public static void log(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }
}
