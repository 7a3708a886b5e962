/*
 * Posts notifications on one channel that open MainActivity carrying a story id and an update
 * flag. show creates the channel first, returns early without posting permission, and gives each
 * post a fresh clock-based id so earlier ones stay visible.
 */
package no.alromex.pulpwave

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat

object News {
    fun channels(context: Context) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("pulpwave_news", "New stories and app updates", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    fun show(context: Context, title: String, body: String, storyId: String = "", update: Boolean = false) {
        channels(context)
        // From Android 13 posting needs a runtime grant; without it the call returns silently,
        // after the channel has already been created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return
        // CLEAR_TOP with SINGLE_TOP lets an already running MainActivity receive these extras
        // instead of stacking a new copy.
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("storyId", storyId)
            .putExtra("update", update)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Using the story id's hash as request code keeps pending intents for different stories
        // apart, while FLAG_UPDATE_CURRENT refreshes the extras for a repeated story.
        val pending = PendingIntent.getActivity(
            context,
            storyId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, "pulpwave_news")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title.take(100))
            .setContentText(body.take(500))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body.take(500)))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java)
            .notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
    }
}
