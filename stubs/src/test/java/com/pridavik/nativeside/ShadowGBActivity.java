/* Stand-in for the game's native side: receives GBActivity's native dialogCallback (see NativeCalls). */
package com.pridavik.nativeside;

import com.ls.gamebox.GBActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(GBActivity.class)
public class ShadowGBActivity extends ShadowActivity {
    @Implementation
    protected static void dialogCallback() {
        NativeCalls.record("dialogCallback");
    }
}
