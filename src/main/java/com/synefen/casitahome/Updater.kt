/*
 * Checks a remote JSON descriptor for a newer version code, asks the caller to confirm, downloads
 * the APK into the cache directory and hands it to PackageInstaller. Control runs from check to
 * the confirm callback, then to download on a worker thread and on to install, which writes the
 * file into a session and commits it with a broadcast PendingIntent. One receiver, registered
 * lazily, then acts on the install status. The object holds the state shared across calls: the
 * time of the last check, used for throttling, and the receiver. Network work runs off the main
 * thread, while toasts and the confirm callback are posted back to the UI thread.
 */
package com.synefen.casitahome

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * In-app updates from a WebDAV/HTTP folder combined with automatic install.
 *
 * The panel fetches a small JSON descriptor from the configured update URL:
 *
 *   { "versionCode": 4, "versionName": "1.0.3",
 *     "apk": "casita-1.0.3.apk",   // absolute URL, or relative to updateUrl
 *     "notes": "what changed" }
 *
 * If versionCode > installed versionCode, it offers the update, downloads with the
 * configured WebDAV credentials, and installs.
 *
 * Installs go through PackageInstaller and ask not to require user action where the
 * platform allows it; if the system still needs confirmation, its prompt is shown.
 */
object Updater {
    private const val TAG = "CasitaHome"
    private const val ACTION = "com.synefen.casitahome.INSTALL_STATUS"
    /**
     * Kept so the status receiver is registered only once per process; once registered on the
     * application context it stays there.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Epoch milliseconds of the last check that passed the throttle; it is set before the request,
     * so a failed check still delays the next unforced one.
     */
    private var lastCheck = 0L
    private const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L   // 6 hours

    /**
     * A new client is built per call; the long read timeout covers slow APK downloads.
     */
    private fun client() = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    private fun req(cfg: Config, url: String): Request {
        val b = Request.Builder().url(url)
        // Only send WebDAV credentials to WebDAV/Nextcloud paths on the update address's own host,
        // never to arbitrary URLs.
        if (cfg.webdavUser.isNotBlank() &&
            url.toHttpUrl().resolve("/") == cfg.updateUrl.toHttpUrlOrNull()?.resolve("/") &&
            (url.contains("/public.php/") || url.contains("/remote.php/"))) {
            b.header("Authorization", Credentials.basic(cfg.webdavUser, cfg.webdavPass))
        }
        return b.build()
    }

    /**
     * On P and later the long version code also carries the major version bits; older releases
     * only expose the int code.
     */
    fun installedVersion(ctx: Context): Long {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }

    /**
     * Check for an update and, if found, hand its title and notes to [confirm],
     * whose third argument starts the download.
     */
    fun check(act: Activity, cfg: Config, force: Boolean = false,
              confirm: (title: String, notes: String, onConfirmedDownload: () -> Unit) -> Unit) {
        // A blank address ends the check silently unless the user forced it.
        if (cfg.updateUrl.isBlank()) { if (force) toast(act, "No update address set yet"); return }
        val now = System.currentTimeMillis()
        // With lastCheck at 10:00, an unforced call at 15:59 returns here, while one at 16:00
        // proceeds.
        if (!force && now - lastCheck < CHECK_INTERVAL_MS) return
        lastCheck = now
        thread {
            try {
                // Runs synchronously on the worker thread; a missing body, invalid JSON or a
                // missing versionCode key throws and ends in the catch below.
                val descriptor = client().newCall(req(cfg, cfg.updateUrl)).execute()
                    .use { JSONObject(it.body!!.string()) }
                val remoteCode = descriptor.getLong("versionCode")
                val localCode = installedVersion(act)
                if (remoteCode <= localCode) {
                    if (force) toast(act, "Casita Home is up to date")
                    return@thread
                }
                var apk = descriptor.getString("apk")
                if (!apk.startsWith("http")) apk = cfg.updateUrl.substringBeforeLast('/') + "/" + apk
                act.runOnUiThread {
                    // The activity may have finished while the worker thread was fetching.
                    if (act.isFinishing) return@runOnUiThread
                    val name = descriptor.optString("versionName", remoteCode.toString())
                    val notes = descriptor.optString("notes", "A new version of Casita Home is ready.")
                    // Nothing downloads unless the confirm implementation invokes this lambda.
                    confirm("Update available ($name)", notes) { download(act, cfg, apk) }
                }
            } catch (e: Exception) {
                Log.w(TAG, "update check failed: ${e.message}")
                if (force) toast(act, "Update check failed")
            }
        }
    }

    private fun download(act: Activity, cfg: Config, url: String) {
        toast(act, "Downloading update…")
        thread {
            try {
                // A fixed name, so each download overwrites the previous file.
                val out = File(act.cacheDir, "update.apk")
                // A non-2xx response throws before anything is written, so an error body never
                // reaches the installer.
                client().newCall(req(cfg, url)).execute().use { resp ->
                    if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
                    resp.body!!.byteStream().use { inp ->
                        FileOutputStream(out).use { inp.copyTo(it) }
                    }
                }
                // Runs on this worker thread, which keeps the session writes off the UI thread.
                install(act, out)
            } catch (e: Exception) {
                Log.w(TAG, "update download failed: ${e.message}")
                toast(act, "Update download failed")
            }
        }
    }

    private fun install(act: Activity, apk: File) {
        val pi: PackageInstaller = act.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Asks to skip confirmation on S and later; the system may still answer with
            // STATUS_PENDING_USER_ACTION, which the receiver handles.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val id = pi.createSession(params)
        pi.openSession(id).use { session ->
            session.openWrite("casita", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // Flushes the written bytes to disk before the session is committed.
                session.fsync(out)
            }
            // Registered before commit so the status broadcast has a listener when it arrives.
            registerReceiver(act)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // The session id serves as request code, giving each session its own PendingIntent;
            // setPackage limits the broadcast to this app, and the mutable flag lets the installer
            // add its status extras.
            val pending = PendingIntent.getBroadcast(act, id,
                Intent(ACTION).setPackage(act.packageName), flags)
            session.commit(pending.intentSender)
        }
    }

    private fun registerReceiver(act: Activity) {
        if (receiver != null) return
        receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // -999 marks a missing status, which falls through to the failure branch.
                val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
                val statusMsg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                when (status) {
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        // System needs user confirmation – show it.
                        @Suppress("DEPRECATION")
                        val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        // NEW_TASK is required because the start comes from a receiver context,
                        // not an activity.
                        confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let { c.startActivity(it) }
                    }
                    PackageInstaller.STATUS_SUCCESS -> Log.i(TAG, "update installed")
                    else -> Log.w(TAG, "update failed: $statusMsg")
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The application context lets the registration outlive the activity that triggered
            // the install.
            act.applicationContext.registerReceiver(receiver, IntentFilter(ACTION),
                Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            act.applicationContext.registerReceiver(receiver, IntentFilter(ACTION))
        }
    }

    /**
     * Posts to the UI thread, so worker threads can call it directly.
     */
    private fun toast(act: Activity, s: String) = act.runOnUiThread {
        Toast.makeText(act, s, Toast.LENGTH_LONG).show()
    }
}
