/*
 * Downloads and installs a newer build of this app from a fixed origin. A check fetches a small
 * JSON release record and, if its version code is above 30, offers a download dialog. The APK is
 * streamed into the cache under a pending name, then checked for size, SHA-256, package name,
 * version code and signer digests against the installed app, and renamed. A FileProvider URI then
 * goes to the system installer. Network and hashing run on the given executor, and UI work is
 * posted to the main looper. Shared preferences keep the ready release and the resume flags across
 * pauses, so the host must call resume, pause and close.
 */
package no.alromex.pulpwave

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The message callback shows short notices to the user; the activity supplies dialogs, cache
 * directory, package manager and preferences.
 */
class AppUpdater(
    private val activity: Activity,
    private val io: ExecutorService,
    private val message: (String) -> Unit) {
    private val origin = "https://app.example/"
    private val main = Handler(Looper.getMainLooper())
    private val prefs = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
    /**
     * checking and downloading are claimed with compareAndSet, so at most one check and one
     * download run at a time.
     */
    private val checking = AtomicBoolean(false)
    private val downloading = AtomicBoolean(false)
    /**
     * Set by resume and cleared by pause and close; it decides whether a dialog or the installer
     * may open now.
     */
    private var foreground = false
    /**
     * Start time of the last check in milliseconds; reset to 0 on failure so the next automatic
     * check is not throttled.
     */
    private var lastCheck = 0L
    private var prompt: AlertDialog? = null

    /**
     * Drops the action if the activity is finishing or destroyed by the time the main thread runs
     * it, so late results never touch a dead window.
     */
    private fun ui(action: () -> Unit) { main.post { if (!activity.isFinishing && !activity.isDestroyed) action() } }
    private fun connection(path: String): HttpURLConnection = (URL(origin + path).openConnection() as HttpURLConnection).apply {
        connectTimeout = 20_000
        readTimeout = 45_000
        useCaches = false
        // Redirects are not followed, so a 3xx response has a non-200 code and fails the callers'
        // require.
        instanceFollowRedirects = false
        setRequestProperty("Cache-Control", "no-cache")
        setRequestProperty("User-Agent", "Pulpwave/0.1.30")
    }

    /**
     * Returns the release record or throws; every field later read by verify and fetch is checked
     * here first.
     */
    private fun release(): JSONObject {
        // The timestamp query makes each request URL distinct, alongside the no-cache header.
        val connection = connection("release.json?check=${System.currentTimeMillis()}")
        try {
            require(connection.responseCode == HttpURLConnection.HTTP_OK)
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            // The length is checked only after the whole body has been read into memory.
            require(text.length < 10_000)
            val value = JSONObject(text)
            require(value.getInt("versionCode") > 0)
            require(value.getString("sha256").matches(Regex("[a-f0-9]{64}")))
            require(value.getLong("bytes") in 1..200_000_000)
            return value
        } finally {
            connection.disconnect()
        }
    }

    /**
     * explicit marks a user request: only then are notices shown, and the ten-minute throttle is
     * skipped. Example: an automatic call 5 minutes after the last check returns at once.
     */
    fun check(explicit: Boolean) {
        if (downloading.get()) { if (explicit) message("The update is already downloading."); return }
        if (!explicit && System.currentTimeMillis() - lastCheck < 10 * 60_000L) return
        if (!checking.compareAndSet(false, true)) return
        lastCheck = System.currentTimeMillis()
        io.execute {
            try {
                val release = release()
                ui {
                    // 30 is the version code of this build
                    if (release.getInt("versionCode") > 30) {
                        // No dialog while in the background or while one is already showing, so a
                        // repeated check never stacks prompts.
                        if (foreground && prompt?.isShowing != true) {
                            prompt = AlertDialog.Builder(activity)
                                .setTitle("Pulpwave update available")
                                .setMessage("Version ${release.getString("versionName")} is ready. Download it here; Android will then ask you to approve the update. Your bookmarks and offline stories are kept.")
                                .setPositiveButton("Download update") { _, _ -> download(release) }
                                .setNegativeButton("Later", null)
                                .create()
                            prompt?.show()
                        }
                    } else if (explicit) message("You have the latest Pulpwave version.")
                }
            } catch (e: Exception) {
                lastCheck = 0L
                if (explicit) ui { message("Could not check for an update. Try again when connected.") }
            } finally { checking.set(false) }
        }
    }

    /**
     * The name depends only on versionCode, so a finished file from an earlier run is found again
     * by download and installReady.
     */
    private fun target(release: JSONObject) = File(activity.cacheDir, "updates/Pulpwave-${release.getInt("versionCode")}.apk")


    /**
     * Hashes the file in 64 KiB chunks and returns lowercase hex, the same form the release regex
     * demands.
     */
    private fun sha(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Throws on any mismatch; callers treat the exception as failure. The && runs the cheap size
     * check before hashing.
     */
    private fun verify(file: File, release: JSONObject) {
        require(file.length() == release.getLong("bytes") && sha(file) == release.getString("sha256"))
        val packageManager = activity.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val update = packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: error("Invalid APK")
        val current = packageManager.getPackageInfo(activity.packageName, flags)
        require(update.packageName == activity.packageName)
        val updateCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) update.longVersionCode else @Suppress("DEPRECATION") update.versionCode.toLong()
        // The archive must carry the exact advertised version code and be newer than this build.
        require(updateCode == release.getInt("versionCode").toLong() && updateCode > 30L)
        val trusted = current.signerDigests()
        // Compares whole sets of signer digests; the isNotEmpty check keeps an empty set for the
        // installed app from matching an archive with no signers.
        require(trusted.isNotEmpty() && update.signerDigests() == trusted)
    }

    /**
     * Uses apkContentsSigners on Android P and later and the old signatures field below it; a null
     * list gives an empty set.
     */
    private fun PackageInfo.signerDigests(): Set<String> {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") signatures
        }
        return signers.orEmpty().map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /**
     * Returns true or throws, never false. The file is renamed to finished only after verify
     * passes on the pending copy.
     */
    private fun fetch(finished: File, partial: File, release: JSONObject, status: TextView, progress: ProgressBar): Boolean {
        return connection("download.php").run {
            try {
                require(responseCode == HttpURLConnection.HTTP_OK)
                val expected = release.getLong("bytes")
                inputStream.use { input -> partial.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    var written = 0L
                    var shown = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        written += read
                        // Stops as soon as the server sends more than the advertised size instead
                        // of writing it all.
                        require(written <= expected)
                        output.write(buffer, 0, read)
                        // Example: 50,000 of 200,000 bytes gives 25. The cap keeps 100% from
                        // showing before verification, and a new post goes out only when the
                        // percentage changes.
                        val next = (100 * written / expected).toInt().coerceAtMost(99)
                        if (next != shown) { shown = next; ui { status.text = "Downloading Pulpwave ${release.getString("versionName")} · $next%"; progress.progress = next } }
                    }
                    require(written == expected)
                } }
                ui { status.text = "Verifying update…" }
                verify(partial, release)
                // A failed rename throws, so download reports failure.
                require(partial.renameTo(finished))
                true
            } finally { disconnect() }
        }
    }

    private fun download(release: JSONObject) {
        if (!downloading.compareAndSet(false, true)) return
        val status = TextView(activity).apply { text = "Downloading Pulpwave ${release.getString("versionName")} · 0%" }
        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 25, 40, 15)
            addView(status); addView(progress)
        }
        val progressDialog = AlertDialog.Builder(activity)
            .setTitle("Updating Pulpwave")
            .setView(content)
            .setNegativeButton("Hide") { _, _ -> message("The download continues. Installation opens when you return to Pulpwave.") }
            .create()
            .apply { setCanceledOnTouchOutside(false); show() }
        io.execute {
            // The pending file sits in the same directory as the target, so the rename stays
            // inside one folder.
            val finished = target(release); val partial = File(finished.parentFile, "Pulpwave-${release.getInt("versionCode")}.pending.apk")
            try {
                val verified = try {
                    // An existing finished file is reused only if it still verifies; otherwise it
                    // is deleted and fetched again. Any exception here counts as not verified.
                    finished.parentFile?.mkdirs()
                    (finished.exists() && (try { verify(finished, release); true } catch (e: Exception) { finished.delete(); false })) || fetch(finished, partial, release, status, progress)
                } catch (e: Exception) { false }
                // The release is saved only after verification; openWhenResumed lets resume start
                // the install if the app was in the background.
                val saved = verified && try { prefs.edit().putString("ready", release.toString()).putBoolean("openWhenResumed", true).apply(); true } catch (e: Exception) { false }
                if (saved) {
                    ui {
                        progressDialog.dismiss()
                        // In the background, a notice is shown via News only when the settings
                        // preference "news" is true; otherwise the saved flag waits for resume.
                        if (foreground) installReady()
                        else if (activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("news", false)) News.show(activity, "Pulpwave update downloaded", "Tap to approve the installation.", update = true)
                    }
                } else {
                    // Removes any partial data so the next attempt starts from zero.
                    partial.delete()
                    ui { progressDialog.dismiss(); AlertDialog.Builder(activity).setTitle("Update not downloaded").setMessage("The download or verification failed. Your installed app and listening progress are unchanged.").setPositiveButton("Retry") { _, _ -> download(release) }.setNegativeButton("Later", null).show() }
                }
            } finally { downloading.set(false) }
        }
    }

    /**
     * Reads the saved release; a record not newer than 30 clears every update preference, and a
     * missing file does nothing.
     */
    private fun installReady() {
        val raw = prefs.getString("ready", null) ?: return
        val release = runCatching { JSONObject(raw) }.getOrNull() ?: return
        if (release.optInt("versionCode") <= 30) { prefs.edit().clear().apply(); return }
        val file = target(release)
        if (!file.exists()) return
        // awaitingPermission lets resume retry after the user comes back from settings; Later,
        // cancel or a failed settings launch clear it again.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            prefs.edit().putBoolean("openWhenResumed", false).putBoolean("awaitingPermission", true).apply()
            AlertDialog.Builder(activity).setTitle("Allow Pulpwave updates")
                .setMessage("Android needs your permission for Pulpwave to open its downloaded update. Enable “Allow from this source”, then return here to approve installation.")
                .setPositiveButton("Open Android settings") { _, _ -> runCatching { activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))) }.onFailure { prefs.edit().putBoolean("awaitingPermission", false).apply(); message("Open Android settings and allow Pulpwave to install its update.") } }
                .setNegativeButton("Later") { _, _ -> prefs.edit().putBoolean("awaitingPermission", false).apply() }
                .setOnCancelListener { prefs.edit().putBoolean("awaitingPermission", false).apply() }
                .show()
            return
        }
        // Both flags are cleared before launching, so a later resume does not reopen the
        // installer.
        prefs.edit().putBoolean("openWhenResumed", false).putBoolean("awaitingPermission", false).apply()
        runCatching {
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
            activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }.onFailure { message("Android could not open the installer. Check for updates to try again.") }
    }

    /**
     * A return from the permission screen takes precedence: it installs if permission is now
     * granted, else shows a notice, and skips the openWhenResumed path.
     */
    fun resume() {
        foreground = true
        if (prefs.getBoolean("awaitingPermission", false)) {
            prefs.edit().putBoolean("awaitingPermission", false).apply()
            if (activity.packageManager.canRequestPackageInstalls()) installReady()
            else message("Update saved. Check for updates when you are ready to install.")
            return
        }
        if (prefs.getBoolean("openWhenResumed", false)) installReady()
    }
    fun pause() { foreground = false }
    /**
     * Also dismisses a pending update prompt so the dialog does not outlive the activity.
     */
    fun close() { foreground = false; prompt?.dismiss() }
}
