/*
 * Starts the real MainActivity under Robolectric and checks its menu and its handling of the
 * update intent. No release server runs, so every check fails, and the failure toast is the only
 * sign that a check ran. That check finishes on MainActivity's private executor, which the test
 * cannot wait on, so toast polls the main looper instead.
 */
package no.alromex.pulpwave

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun menuChecksForUpdatesAndSwitchesNewsOn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Pulpwave", activity.actionBar!!.title)
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        assertEquals("Check for updates", menu.getItem(0).title)
        assertEquals("News notifications", menu.getItem(1).title)
        assertFalse(menu.getItem(1).isChecked)
        // Switching on saves true and requests POST_NOTIFICATIONS. MainActivity asks only from API
        // 33, so this assertion needs Robolectric's SDK to be at least that.
        assertTrue(activity.onOptionsItemSelected(menu.getItem(1)))
        assertTrue(menu.getItem(1).isChecked)
        assertTrue(activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("news", false))
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The explicit check fails on the worker and reports through a toast: no server answers here.
        activity.onOptionsItemSelected(menu.getItem(0))
        assertEquals("Could not check for an update. Try again when connected.", toast())
    }

    @Test
    fun theUpdateNotificationOpensAnExplicitCheck() {
        // The automatic check from onResume fails silently, so the toast can only come from the
        // explicit check that the update extra triggers.
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("update", true)).setup()
        assertEquals("Could not check for an update. Try again when connected.", toast())
    }

    // The toast follows a check on MainActivity's own worker: waits up to ten seconds for it.
    private fun toast(): String? {
        // 100 rounds of 100 ms; each round idles the main looper so a toast posted from the worker
        // gets shown, and the first text found is returned.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(100)
        }
        return null
    }
}
