/*
 * Runs MainActivity against a ReleaseServer that announces version 31 with a 4,096-byte temporary
 * file. It then prints the title, every menu item with on/off for checkable ones, the showing
 * dialog's title, message and buttons, and any toast. The automatic check on resume is awaited by
 * polling until a dialog or toast appears, giving up after about ten seconds and printing whatever
 * is there. The server is stopped in finally so its port is freed even if the activity fails.
 */
package no.alromex.pulpwave

import android.app.AlertDialog
import android.os.Looper
import android.widget.Button
import no.alromex.pulpwave.stubs.ReleaseServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import javax.net.ssl.HttpsURLConnection

/**
 * The README's start command: starts MainActivity in Robolectric against the stand-in update
 * server, which announces version 0.1.31, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val apk = File.createTempFile("Pulpwave-31", ".apk").apply { writeBytes(ByteArray(4_096) { it.toByte() }); deleteOnExit() }
        // Must come before the first connection, because the server's generated certificate is
        // trusted only through this context.
        HttpsURLConnection.setDefaultSSLSocketFactory(ReleaseServer.tls.socketFactory)
        val server = ReleaseServer(apk, 31, "0.1.31")
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The automatic check on resume runs on MainActivity's worker: waits up to ten seconds.
            for (attempt in 1..100) {
                shadowOf(Looper.getMainLooper()).idle()
                if (ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.getTextOfLatestToast() != null) break
                Thread.sleep(100)
            }
            println("Screen: ${activity.actionBar?.title}")
            val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
            for (i in 0 until menu.size()) println("Menu: ${menu.getItem(i).title}${if (menu.getItem(i).isCheckable) " [${if (menu.getItem(i).isChecked) "on" else "off"}]" else ""}")
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing }?.let { dialog ->
                println("Dialog: ${shadowOf(dialog).title}\n  ${shadowOf(dialog).message}")
                // getButton returns null for a button the dialog lacks, so only existing buttons
                // are printed, negative first.
                listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE).mapNotNull { dialog.getButton(it) as Button? }
                    .forEach { println("  [${it.text}]") }
            }
            ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        } finally {
            server.stop()
        }
    }
}
