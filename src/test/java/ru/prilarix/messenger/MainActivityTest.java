/*
 * Robolectric tests that MainActivity registers the Prilarix plugin on its Capacitor bridge and
 * picks its screen orientation from the smallest screen width.
 */
package ru.prilarix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePluginIntoTheBridge() {
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        assertNotNull(page.activity.getBridge().getPlugin("Prilarix"));
        // The bridge's instance must be the same object native code emits through.
        assertSame(page.activity.getBridge().getPlugin("Prilarix").getInstance(), PrilarixCall.plugin);
    }

    @Test
    @Config(qualifiers = "sw411dp")
    public void orientationRuleFollowsTheSmallestWidth() {
        // Per the assertions, 411 dp locks portrait, 800 dp and 0 unlock, and multi-window mode
        // unlocks even at 411 dp.
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
        change(page, 800);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.activity.getRequestedOrientation());
        change(page, 411);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
        change(page, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.activity.getRequestedOrientation());
        // Multi-window mode is switched on before the 411 dp change, so the portrait rule is
        // checked under it.
        shadowOf(page.activity).setInMultiWindowMode(true);
        change(page, 411);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.activity.getRequestedOrientation());
    }

    /**
     * Only smallestScreenWidthDp changes in a copy of the current configuration, delivered as a
     * configuration change the way a resize would deliver it.
     */
    private static void change(Page page, int smallestWidthDp) {
        Configuration c = new Configuration(page.activity.getResources().getConfiguration());
        c.smallestScreenWidthDp = smallestWidthDp;
        page.controller.configurationChange(c);
    }
}
