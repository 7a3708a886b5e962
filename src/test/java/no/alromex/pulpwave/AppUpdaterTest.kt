/*
 * Drives AppUpdater end to end under Robolectric, with a real one-thread executor, the shadow
 * package manager as installer and signature source, and a ReleaseServer publishing a 150,000-byte
 * file as release 31. Each test calls check, then uses settle to drain the main looper and the
 * worker. It then inspects the latest AlertDialog, the recorded messages, the started activities
 * and the cache files. setUp must trust the server's TLS context and clear FileProvider's cache
 * before any content URI is built. tearDown stops the server so the next test can bind the same
 * port.
 */
package no.alromex.pulpwave

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import no.alromex.pulpwave.stubs.ReleaseServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

/** AppUpdater as MainActivity builds it, with a real executor, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Synchronized because the callback can run on either thread, although only main-thread calls
     * add to it.
     */
    private val messages: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val packages = shadowOf(activity.packageManager)
    // A message counts only on the main thread, where the UI can show it.
    private val updater = AppUpdater(activity, io) { if (Looper.myLooper() == Looper.getMainLooper()) messages.add(it) }
    private val apk = File(activity.filesDir, "served.apk")
    /**
     * Where a verified version-31 download ends up; pending is its name while it is written and
     * checked, and neither may remain after a rejection.
     */
    private val finished = File(activity.cacheDir, "updates/Pulpwave-31.apk")
    private val pending = File(activity.cacheDir, "updates/Pulpwave-31.pending.apk")
    private var server: ReleaseServer? = null

    @Before
    fun setUp() {
        HttpsURLConnection.setDefaultSSLSocketFactory(ReleaseServer.tls.socketFactory)
        // FileProvider keeps the roots it read first, under an earlier test's cacheDir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Bytes cycle through 0..250, so a one-byte edit changes the SHA-256 but keeps the size.
        apk.writeBytes(ByteArray(150_000) { (it % 251).toByte() })
        packages.setCanRequestPackageInstalls(true)
        // The installed app and the downloaded archive both report signer 1, so verification
        // passes unless a test changes one side.
        packages.getInternalMutablePackageInfo(activity.packageName).signingInfo = signedBy(1)
        archive(signedBy(1))
        // Resumed up front, as MainActivity does in onResume, so a finished download may go
        // straight to the installer.
        updater.resume()
    }

    @After
    fun tearDown() {
        server?.stop()
        io.shutdownNow()
    }

    /**
     * One two-byte signature whose first byte is key, so signedBy(1) and signedBy(2) never match.
     */
    private fun signedBy(key: Int) = SigningInfo().also { info ->
        shadowOf(info).setSignatures(arrayOf(Signature(byteArrayOf(key.toByte(), 7))))
    }

    // What the device's parser reports for the downloaded archive, read at its pending name.
    private fun archive(signers: SigningInfo) = packages.setPackageArchiveInfo(
        pending.absolutePath,
        PackageInfo().apply { packageName = activity.packageName; longVersionCode = 31; signingInfo = signers }
    )

    private fun serve(versionCode: Int) {
        server?.stop()
        server = ReleaseServer(apk, versionCode, "0.1.$versionCode")
    }

    // Runs the main thread's queue (a dialog's clicks go through it), waits for the worker, then
    // runs what the worker posted.
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        // An empty task is enough to wait on, because the single thread runs it only after
        // everything queued before it.
        io.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun click(button: Int) {
        dialog()!!.getButton(button).performClick()
        settle()
    }

    private fun prompt() {
        serve(31)
        updater.check(true)
        settle()
        assertTrue(dialog()!!.isShowing)
        assertEquals("Pulpwave update available", shadowOf(dialog()).title)
    }

    private fun assertInstallerOpened() {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://no.alromex.pulpwave.updates/updates/Pulpwave-31.apk", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    private fun assertNotDownloaded() {
        assertEquals("Update not downloaded", shadowOf(dialog()).title)
        assertFalse(finished.exists() || pending.exists())
    }

    @Test
    fun downloadsVerifiesAndOpensTheInstaller() {
        prompt()
        assertTrue(shadowOf(dialog()).message.contains("Version 0.1.31 is ready."))
        // The latch blocks the worker, so the download is still queued when a second explicit
        // check comes in. The updater must answer that check with the already-downloading message
        // rather than start over, and it must be the only message.
        val worker = CountDownLatch(1)
        io.execute { worker.await() }
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        updater.check(true)
        worker.countDown()
        settle()
        assertEquals(listOf("The update is already downloading."), messages)
        // Full length present and no pending file: the download was renamed only after it was
        // verified.
        assertEquals(apk.length(), finished.length())
        assertFalse(pending.exists())
        assertInstallerOpened()
    }

    @Test
    fun asksForTheInstallPermissionThenInstallsOnResume() {
        // With installs not allowed, accepting the update shows a permission dialog. Its positive
        // button opens the unknown-sources settings for this package, and once the permission is
        // granted, pausing and resuming is enough to open the installer.
        packages.setCanRequestPackageInstalls(false)
        prompt()
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Allow Pulpwave updates", shadowOf(dialog()).title)
        click(AlertDialog.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:no.alromex.pulpwave", settings.dataString)
        packages.setCanRequestPackageInstalls(true)
        updater.pause()
        updater.resume()
        assertInstallerOpened()
    }

    @Test
    fun aDownloadFinishedInTheBackgroundIsAnnouncedAndInstalledOnResume() {
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("news", true).apply()
        shadowOf(activity.application).grantPermissions("android.permission.POST_NOTIFICATIONS")
        prompt()
        // Pausing first makes the download finish while paused. With news on and the permission
        // granted, a notification is posted instead of opening the installer, and only resume
        // opens it.
        updater.pause()
        click(AlertDialog.BUTTON_POSITIVE)
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Pulpwave update downloaded", shadowOf(posted).contentTitle)
        assertNull(shadowOf(activity).nextStartedActivity)
        updater.resume()
        assertInstallerOpened()
    }

    @Test
    fun reportsTheLatestVersionAndFailedChecks() {
        // No server runs yet, so the first check fails.
        updater.check(true)
        settle()
        serve(0) // release() refuses a versionCode below 1
        updater.check(true)
        settle()
        // Release 30 is reported as the latest version; like the failures, it never shows a
        // dialog.
        serve(30)
        updater.check(true)
        settle()
        assertEquals(
            listOf("Could not check for an update. Try again when connected.", "Could not check for an update. Try again when connected.", "You have the latest Pulpwave version."),
            messages
        )
        assertNull(dialog())
    }

    @Test
    fun automaticChecksAreThrottledUntilOneFails() {
        // The first automatic check fails silently and does not throttle the next one, which shows
        // the prompt. After that is dismissed, a third automatic check shows nothing, while an
        // explicit check bypasses the throttle.
        updater.check(false)
        settle()
        assertTrue(messages.isEmpty())
        serve(31)
        updater.check(false)
        settle()
        dialog()!!.dismiss()
        updater.check(false)
        settle()
        assertFalse(dialog()!!.isShowing)
        updater.check(true)
        settle()
        assertTrue(dialog()!!.isShowing)
    }

    @Test
    fun rejectsDownloadsThatFailVerificationAndRetries() {
        prompt()
        // Same length but a different hash, so the SHA-256 check rejects it.
        apk.writeBytes(apk.readBytes().also { it[0] = 9 }) // same size, other bytes
        click(AlertDialog.BUTTON_POSITIVE)
        assertNotDownloaded()
        // One byte more than release.json announced, so the size check rejects it.
        apk.appendBytes(byteArrayOf(1))
        click(AlertDialog.BUTTON_POSITIVE) // Retry, with more bytes than release.json announced
        assertNotDownloaded()
        prompt()
        // The download is signed by key 2 while the installed app carries key 1.
        archive(signedBy(2))
        click(AlertDialog.BUTTON_POSITIVE)
        assertNotDownloaded()
        // With no installed signer, an unsigned update would match it: refused all the same.
        packages.getInternalMutablePackageInfo(activity.packageName).signingInfo = SigningInfo()
        archive(SigningInfo())
        prompt()
        click(AlertDialog.BUTTON_POSITIVE)
        assertNotDownloaded()
        // No rejected download ever reached the installer.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
