/*
 * Turns every incoming push message into a local notification, taking title and body from the data
 * payload first, then the notification payload, then fixed defaults.
 */
package no.alromex.pulpwave

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        News.show(
            this,
            message.data["title"] ?: message.notification?.title ?: "Pulpwave",
            message.data["body"] ?: message.notification?.body ?: "New stories await.",
            message.data["storyId"].orEmpty(),
            message.data["type"] == "update"
        )
    }
}
