/*
 * Checks that starting AppActivity sets up AppUtils and the game box helpers.
 */
package com.pridavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.ls.gamebox.GBActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startSetsUpTheBridgeAndTheGameBoxHelpers() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertNotNull(AppUtils.mWXAPI);

        // A battery broadcast of level 45 on scale 100 should be read as 45 / 100 = 0.45.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Idling delivers the broadcast to its receiver before the level is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.45f, GBActivity.getElectricity(), 0.0001f);
    }
}
