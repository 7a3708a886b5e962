/*
 * Plays a generated silent WAV through PlaybackService using a media3 MediaController, and checks
 * that the position is saved in the "playback" preferences under the media id. The service's
 * binder is registered with the shadow context for its component, so the controller connects
 * without a real service connection. The test advances the main looper in 10 ms steps with short
 * real sleeps, so that both Robolectric's clock and the player's own threads move. It polls until
 * the controller is connected and the player is ready.
 */
package no.alromex.pulpwave

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val context = RuntimeEnvironment.getApplication()

    // Three seconds of silence, 8 kHz mono 16-bit PCM.
    private fun wav() = File(context.cacheDir, "story.wav").apply {
        // 8,000 samples a second × 2 bytes × 3 s = 48,000 data bytes, after a 44-byte header.
        val data = 8_000 * 2 * 3
        // Standard RIFF header: chunk size 36 + data, PCM format 1, one channel, 8,000 Hz, byte
        // rate 16,000 (8,000 × 2), block align 2, 16 bits.
        writeBytes(ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data).array())
    }

    private fun idle(steps: Int) = repeat(steps) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }

    @Test
    fun savesThePositionUnderTheMediaIdEveryTwoSecondsAndOnDestroy() {
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        val component = ComponentName(context, PlaybackService::class.java)
        shadowOf(context).setComponentNameAndServiceForBindService(
            component, service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
        try {
            val future = MediaController.Builder(context, SessionToken(context, component)).buildAsync()
            // Up to 300 steps of 10 ms, with no idling once the future is done.
            repeat(300) { if (!future.isDone) idle(1) }
            val controller = future.get()
            controller.setMediaItem(MediaItem.Builder().setMediaId("story-1").setUri(Uri.fromFile(wav())).build())
            controller.prepare()
            repeat(300) { if (controller.playbackState != Player.STATE_READY) idle(1) }
            controller.seekTo(1_500)
            // play is never called, so the position stays at the seek target. 220 × 10 ms = 2.2 s
            // of looper time covers one two-second save.
            idle(220)
            val positions = context.getSharedPreferences("playback", Context.MODE_PRIVATE)
            assertEquals(1_500L, positions.getLong("story-1", -1))
            controller.seekTo(2_500)
            // Only 200 ms pass after this seek, too few for a periodic save, so 2,500 must come
            // from the save in onDestroy.
            idle(20)
            service.destroy()
            assertEquals(2_500L, positions.getLong("story-1", -1))
        } finally {
            // media3 keeps session ids in a static map until the session is released.
            runCatching { service.destroy() }
        }
    }
}
