/* Stand-in for the game's native side: receives GBSpeaker's native microphone callbacks (see NativeCalls). */
package com.pridavik.nativeside;

import com.ls.gamebox.GBSpeaker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GBSpeaker.class)
public class ShadowGBSpeaker {
    @Implementation
    protected static void onMicOpen() {
        NativeCalls.record("onMicOpen");
    }

    @Implementation
    protected static void onMicData(byte[] data) {
        NativeCalls.record("onMicData", (Object) data);
    }

    @Implementation
    protected static void onMicClose() {
        NativeCalls.record("onMicClose");
    }
}
