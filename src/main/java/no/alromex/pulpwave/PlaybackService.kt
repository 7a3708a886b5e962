/*
 * Hosts background speech playback: onCreate builds an ExoPlayer and a media session around it,
 * which onGetSession returns to controllers. A main-thread loop saves positions to the playback
 * preferences until onDestroy stops it, writes a final position and releases player and session.
 */
package no.alromex.pulpwave

import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null
    private val handler = Handler(Looper.getMainLooper())

    // Stores the current item's position every two seconds, keyed by media id.
    private val savePosition = object : Runnable {
        override fun run() {
            session?.player?.let { player ->
                player.currentMediaItem?.mediaId?.let { storyId ->
                    getSharedPreferences("playback", MODE_PRIVATE).edit()
                        .putLong(storyId, player.currentPosition).apply()
                }
            }
            // Reschedules itself whether or not anything is playing, so it keeps running until
            // onDestroy clears the handler.
            handler.postDelayed(this, 2_000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The true flag makes the player manage audio focus itself, and the noisy setting pauses
        // playback when output falls back to the speaker, for example when headphones are
        // unplugged.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        player.setWakeMode(C.WAKE_MODE_LOCAL)
        // Tapping the system media controls opens MainActivity.
        val activity = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        session = MediaSession.Builder(this, player)
            .setSessionActivity(activity)
            .build()
        handler.post(savePosition)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // Stopping the loop first keeps it from reading a player that is about to be released.
        handler.removeCallbacksAndMessages(null)
        session?.let { current ->
            current.player.currentMediaItem?.mediaId?.let { storyId ->
                getSharedPreferences("playback", MODE_PRIVATE).edit()
                    .putLong(storyId, current.player.currentPosition).apply()
            }
            current.player.release()
            current.release()
        }
        session = null
        super.onDestroy()
    }
}
