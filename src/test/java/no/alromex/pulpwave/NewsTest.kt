/*
 * Checks News.show and PushService by reading the shadow NotificationManager and the intent stored
 * in each notification's content PendingIntent. Posting needs POST_NOTIFICATIONS, so every test
 * except the permission one grants it first. The push test builds RemoteMessage directly from a
 * Bundle, using the gcm.n.* keys Firebase reads as the notification block. Before each message it
 * cancels all notifications, so single() sees only the newest one.
 */
package no.alromex.pulpwave

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    private fun granted() = shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun opens(notification: Notification) = shadowOf(notification.contentIntent).savedIntent

    @Test
    fun showPostsAStoryThatOpensTheApp() {
        granted()
        News.show(context, "Title", "x".repeat(600), "story-7")
        val notification = notifications.allNotifications.single()
        assertEquals("Title", shadowOf(notification).contentTitle)
        // A 600-character body comes out as 500 characters, so show shortens long text.
        assertEquals(500, shadowOf(notification).contentText.length)
        val intent = opens(notification)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("story-7", intent.getStringExtra("storyId"))
        // The default of true makes a missing extra fail: a story notification must carry
        // update=false explicitly.
        assertEquals(false, intent.getBooleanExtra("update", true))
    }

    @Test
    fun showPostsNothingWithoutThePermission() {
        // Nothing is granted here, and show is called without a story id.
        News.show(context, "Title", "Body")
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun pushMessagesPreferDataOverTheNotificationBlock() {
        granted()
        val service = Robolectric.setupService(PushService::class.java)
        fun receive(vararg fields: Pair<String, String>): Notification {
            context.getSystemService(NotificationManager::class.java).cancelAll()
            service.onMessageReceived(RemoteMessage(Bundle().apply { fields.forEach { (key, value) -> putString(key, value) } }))
            return notifications.allNotifications.single()
        }
        // The data title beats the block title. With no data body, the block body is used, and
        // type=update sets the update flag.
        val data = receive("title" to "Data title", "type" to "update", "storyId" to "s1", "gcm.n.e" to "1", "gcm.n.title" to "Block title", "gcm.n.body" to "Block body")
        assertEquals("Data title" to "Block body", shadowOf(data).contentTitle to shadowOf(data).contentText)
        assertEquals(true, opens(data).getBooleanExtra("update", false))
        assertEquals("s1", opens(data).getStringExtra("storyId"))
        val block = receive("gcm.n.e" to "1", "gcm.n.title" to "Block title")
        // With only a block title, the body falls back to a fixed text and the update flag stays
        // false.
        assertEquals("Block title" to "New stories await.", shadowOf(block).contentTitle to shadowOf(block).contentText)
        assertEquals(false, opens(block).getBooleanExtra("update", true))
    }
}
