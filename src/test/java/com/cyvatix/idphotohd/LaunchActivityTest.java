/*
 * Checks that the splash screen with no ad starts nothing at first, then after the no-ad wait
 * opens MainActivity and finishes itself.
 */
package com.cyvatix.idphotohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class LaunchActivityTest extends AppTest {

    @Test
    public void splashWithNoAdMovesOnToMain() {
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        // Nothing starts right after setup, so opening MainActivity depends on the wait.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The no-ad wait is measured on the wall clock, so at most 2000 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // 2100 ms leaves a 100 ms margin over the longest wait the comment above allows.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself, so Back from MainActivity does not lead back to it.
        assertTrue(activity.isFinishing());
    }
}
