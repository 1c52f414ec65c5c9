/*
 * Stand-in for the ad-attribution SDK, which reports events to the ad platform's server. No such
 * server is rebuilt here: each report is written to the log under the tag "AppLog".
 */
package com.bytedance.applog;

import android.util.Log;

import org.json.JSONObject;

public class AppLog {
    private static final String TAG = "AppLog";

    public static void onEventV3(String event, JSONObject params) {
        Log.i(TAG, "event " + event + " " + params);
    }

    public static void setUserUniqueID(String id) {
        Log.i(TAG, "user " + id);
    }
}
