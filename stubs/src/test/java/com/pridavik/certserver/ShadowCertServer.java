/*
 * Stand-in for the OAID certificate server, which is not here: while a test has set a reply, each
 * certificate request is answered with it; otherwise the request goes out as written.
 */
package com.pridavik.certserver;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.pridavik.oaid.CSRequestPemAsyTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Map;

@Implements(CSRequestPemAsyTask.class)
public class ShadowCertServer extends ShadowPausedAsyncTask<Object, Void, String> {
    public static String reply;

    @RealObject
    private CSRequestPemAsyTask task;

    @Resetter
    public static void reset() {
        reply = null;
    }

    @Implementation
    protected void doPost(Context context, String urlPath, Map<String, Object> params, ArrayList<String> urls,
            CSRequestPemAsyTask.CSMasterHttpCallBack callBack) {
        if (reply == null) {
            reflector(Request.class, task).doPost(context, urlPath, params, urls, callBack);
        } else {
            callBack.onResponse(reply);
        }
    }

    @ForType(CSRequestPemAsyTask.class)
    interface Request {
        @Direct
        void doPost(Context context, String urlPath, Map<String, Object> params, ArrayList<String> urls,
                CSRequestPemAsyTask.CSMasterHttpCallBack callBack);
    }
}
