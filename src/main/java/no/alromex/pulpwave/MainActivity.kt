/*
 * Hosts the app's one screen and ties an AppUpdater to its lifecycle: onCreate calls
 * News.channels, then builds the updater on the activity's single-thread executor with a callback
 * that shows each message as a long toast. Every onResume resumes the updater and then runs an
 * automatic check. onPause pauses it, and onDestroy closes it before the executor is shut down. An
 * intent with the update flag triggers an explicit check, whether it starts the activity or
 * arrives later. The menu offers the same explicit check and a news toggle kept in the "settings"
 * preferences.
 */
package no.alromex.pulpwave

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The start: it sets up the news channel and the updater, and offers both in its menu. */
class MainActivity : Activity() {
    /**
     * One worker thread handed to AppUpdater, so tasks queued on it run strictly one after
     * another. It is shut down only after the updater is closed.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var updater: AppUpdater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        News.channels(this)
        updater = AppUpdater(this, io) { text -> Toast.makeText(this, text, Toast.LENGTH_LONG).show() }
        opened(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        opened(intent)
    }

    // The "update downloaded" notification opens this screen with the update flag.
    private fun opened(intent: Intent?) {
        if (intent?.getBooleanExtra("update", false) == true) updater.check(true)
    }

    override fun onResume() {
        super.onResume()
        // Resume comes before the check, so the check always runs on a resumed updater; false
        // marks it automatic, the kind AppUpdaterTest shows being throttled.
        updater.resume()
        updater.check(false)
    }

    override fun onPause() {
        updater.pause()
        super.onPause()
    }

    override fun onDestroy() {
        updater.close()
        io.shutdown()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, CHECK, Menu.NONE, "Check for updates")
        // The checkmark mirrors the saved setting and is off when the key was never written.
        menu.add(Menu.NONE, NEWS, Menu.NONE, "News notifications").setCheckable(true).isChecked = settings().getBoolean("news", false)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            CHECK -> updater.check(true)
            NEWS -> {
                // The new state is the inverse of the shown checkmark. apply saves it
                // asynchronously, and switching off neither asks for nor withdraws the permission.
                val on = !item.isChecked
                item.isChecked = on
                settings().edit().putBoolean("news", on).apply()
                // News.show posts nothing without this permission from API 33 on.
                if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NEWS)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun settings() = getSharedPreferences("settings", Context.MODE_PRIVATE)

    private companion object {
        const val CHECK = 1
        const val NEWS = 2
    }
}
