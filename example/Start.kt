/*
 * The start: Casita Home on a TV, with Robolectric as the host. It does the host's part and no
 * more: installs the sample apps and the system pages of tv.json in Robolectric's package manager,
 * fills the TV provider stand-in, serves the photo folder and update feed with rclone and the
 * forecast with the weather stand-in on loopback, saves settings pointing at them, starts
 * MainActivity on a 1920x1080 TV screen and presses the remote keys it is given, answering each
 * permission request as a user who allows it. After each key it prints the screen; at the end it
 * saves a PNG of the screen as target/casita-home.png.
 */
package com.synefen.casitahome.example

import android.app.Activity
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Picture
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.synefen.casitahome.Config
import com.synefen.casitahome.MainActivity
import com.synefen.casitahome.stubs.TvProviderStub
import com.synefen.casitahome.stubs.WeatherStub
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowToast

fun main(args: Array<String>) {
    System.setProperty("casita.tv", File(args.getOrElse(0) { "example/tv.json" }).absolutePath)
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

/** An app with a leanback or launcher entry, a banner or not, and the system pages it opens. */
fun installApp(a: JSONObject) {
    val pkg = a.getString("package")
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val cn = ComponentName(pkg, "$pkg." + a.optString("activity", "Main"))
    pm.addActivityIfNotPresent(cn).apply {
        nonLocalizedLabel = a.getString("label")
        applicationInfo.nonLocalizedLabel = nonLocalizedLabel
        if (a.optBoolean("banner")) banner = android.R.color.holo_blue_dark
    }
    a.optString("category").takeIf { it.isNotEmpty() }?.let {
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(it) })
    }
    a.optJSONArray("opens")?.let { o ->
        for (i in 0 until o.length()) pm.addIntentFilterForActivity(cn, IntentFilter(o.getString(i)).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            if (o.getString(i).endsWith("DETAILS_SETTINGS")) addDataScheme("package")
        })
    }
}

/** One remote key, as the system delivers it. */
fun press(act: Activity, key: String) {
    val code = mapOf("up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "select" to KeyEvent.KEYCODE_DPAD_CENTER, "menu" to KeyEvent.KEYCODE_MENU,
        "back" to KeyEvent.KEYCODE_BACK)[key] ?: error("unknown key: $key")
    val down = act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    val up = act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    // What no view takes moves the focus, as the system's focus search does.
    val dir = mapOf("up" to View.FOCUS_UP, "down" to View.FOCUS_DOWN, "left" to View.FOCUS_LEFT,
        "right" to View.FOCUS_RIGHT)[key]
    if (!down && !up && dir != null) act.currentFocus?.focusSearch(dir)?.requestFocus(dir)
}

/** The texts a view shows, in order. */
fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** Robolectric's Activity reports the focus it is told of, as the real window tells it. */
fun followFocus(act: Activity) {
    act.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, v -> shadowOf(act).setCurrentFocus(v) }
    shadowOf(act).setCurrentFocus(act.window.decorView.findFocus())
}

/** One frame of the window: its views draw (and so run their scroll animations) and scrolls are reported. */
fun frame(act: Activity) {
    act.window.decorView.let { it.draw(Picture().beginRecording(it.width, it.height)) }
    ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
        .apply { isAccessible = true }.invoke(act.window.decorView.viewTreeObserver)
}

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private var logged = 0
    private var toasts = 0
    private val answered = HashSet<Any>()

    @Test
    fun run() {
        val file = File(System.getProperty("casita.tv"))
        val tv = JSONObject(file.readText())
        tv.getJSONArray("apps").forEach { installApp(it) }
        val tvProvider = Robolectric.setupContentProvider(TvProviderStub::class.java, "android.media.tv")
        fun fill(table: String, rows: JSONArray) = rows.forEach { r ->
            val v = ContentValues()
            for (k in r.keys()) when (val x = r.get(k)) {
                is Boolean -> v.put(k, if (x) 1 else 0)
                is Number -> v.put(k, x.toLong())
                // A poster is a file beside tv.json, given to the provider as a file URI.
                else -> v.put(k, if (k == "poster_art_uri") Uri.fromFile(file.resolveSibling("$x")).toString() else "$x")
            }
            tvProvider.insert(Uri.parse("content://android.media.tv/$table"), v)
        }
        fill("watch_next_program", tv.getJSONArray("watch_next_program"))
        fill("preview_program", tv.getJSONArray("preview_program"))

        // The WebDAV folder and update feed, as a Nextcloud share would serve them.
        val dav = tv.getJSONObject("webdav")
        val port = ServerSocket(0).use { it.localPort }
        val rclone = ProcessBuilder("rclone", "serve", "webdav", file.resolveSibling(dav.getString("dir")).path,
            "--addr", "127.0.0.1:$port", "--user", dav.getString("user"), "--pass", dav.getString("pass"),
            "--baseurl", "/remote.php/dav").inheritIO().start()
        val w = tv.getJSONObject("weather")
        val weather = WeatherStub(w.getDouble("celsius"), w.getInt("code"), w.getDouble("high"),
            w.getDouble("low"), w.getString("sunrise"), w.getString("sunset")).start()
        try {
            repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100) }
            // The saved settings of tv.json, then the addresses of the servers on this machine.
            val prefs = app.getSharedPreferences("casita", 0).edit()
            val saved = tv.getJSONObject("settings")
            for (k in saved.keys()) when (val x = saved.get(k)) {
                is Boolean -> prefs.putBoolean(k, x)
                is Int -> prefs.putInt(k, x)
                // hidden is a set, order a list kept one package a line.
                is JSONArray -> (0 until x.length()).map { x.getString(it) }.let {
                    if (k == "hidden") prefs.putStringSet(k, it.toSet()) else prefs.putString(k, it.joinToString("\n"))
                }
                else -> prefs.putString(k, "$x")
            }
            prefs.commit()
            Config(app).load().apply {
                webdavUrl = "http://127.0.0.1:$port/remote.php/dav/photos"
                updateUrl = "http://127.0.0.1:$port/remote.php/dav/update/feed.json"
                webdavUser = dav.getString("user"); webdavPass = dav.getString("pass")
                weatherUrl = weather.url
            }.save()

            // A TV has no touch screen, so its window is never in touch mode.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
            val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
            val act = ctl.get()
            followFocus(act)
            // The system opens only the pages a TV has: what no installed activity takes is refused.
            shadowOf(app).checkActivities(true)
            wait(act, 3)
            show(act, "start")
            for (key in tv.getJSONArray("keys").let { k -> (0 until k.length()).map { k.getString(it) } }) {
                when {
                    key.startsWith("wait ") -> wait(act, key.removePrefix("wait ").toInt())
                    key == "home" -> ctl.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
                    key == "long select" -> act.currentFocus?.performLongClick()
                    else -> press(act, key)
                }
                wait(act, 1)
                show(act, key)
            }
            val root = act.window.decorView
            val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(png))
            File("target/casita-home.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved as target/casita-home.png")
        } finally {
            weather.stop()
            rclone.destroy()
        }
    }

    private fun JSONArray.forEach(f: (JSONObject) -> Unit) = (0 until length()).forEach { f(getJSONObject(it)) }

    /** Lets N seconds pass on the main thread's clock, giving the worker threads real time too. */
    private fun wait(act: MainActivity, seconds: Int) = repeat(seconds * 4) {
        Thread.sleep(100)
        shadowOf(act.mainLooper).idleFor(250, TimeUnit.MILLISECONDS)
        frame(act)
        shadowOf(act).lastRequestedPermission?.takeIf { answered.add(it) }?.let { req ->
            shadowOf(app).grantPermissions(*req.requestedPermissions)
            act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        // A committed install session succeeds, as the system's installer would let it.
        val installer = app.packageManager.packageInstaller
        installer.allSessions.filter { answered.add("session ${it.sessionId}") }.forEach {
            Thread.sleep(500)
            val session = Shadow.extract<ShadowPackageInstaller.ShadowSession>(installer.openSession(it.sessionId))
            val status = session.javaClass.getDeclaredField("statusReceiver").apply { isAccessible = true }
            (status.get(session) as IntentSender).sendIntent(app, 0,
                Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        }
    }

    private fun row(g: ViewGroup) = (0 until g.childCount).map { g.getChildAt(it) }.joinToString("  ") { c ->
        val t = texts(c).joinToString(" / ").ifEmpty { "picture" + (c.tag?.let { " of $it" } ?: "") }
        if (c.hasFocus()) "[> $t <]" else "[$t]"
    }

    private fun show(act: MainActivity, key: String) {
        val root = act.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        println("\n== $key")
        println("clock (alpha ${root.getChildAt(3).alpha}): " + texts(root.getChildAt(3)).joinToString(" | "))
        println("chips: " + row(root.getChildAt(4) as ViewGroup))
        val photos = (0..1).mapNotNull { ((root.getChildAt(it) as ImageView).drawable as? BitmapDrawable)?.bitmap }
        println("backdrop: " + photos.joinToString { "${it.width}x${it.height} photo" } +
            ", dimmed to ${((root.getChildAt(2).background as ColorDrawable).color ushr 24) * 100 / 255}%")
        val col = (root.getChildAt(5) as ScrollView).getChildAt(0) as ViewGroup
        var title = "Apps"
        for (i in 1 until col.childCount) when (val v = col.getChildAt(i)) {
            is TextView -> title = v.text.toString()
            is HorizontalScrollView -> if (v.visibility == View.VISIBLE) println("$title: " + row(v.getChildAt(0) as ViewGroup))
        }
        (root.getChildAt(6) as? FrameLayout)?.let { shade ->
            val panel = (shade.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
            println("menu: " + texts(panel.getChildAt(0)) + " - " + texts(panel.getChildAt(1)))
            for (i in 2 until panel.childCount) panel.getChildAt(i).let {
                println((if (it.hasFocus()) "  > " else "    ") + texts(it).joinToString(": "))
            }
        }
        while (true) println("opened: " + (shadowOf(act).nextStartedActivity ?: break))
        ShadowLog.getLogsForTag("CasitaHome").drop(logged).forEach { println("log: ${it.msg}"); logged++ }
        ShadowToast.shownToastCount().let { n -> if (n > toasts) println("toast: " + ShadowToast.getTextOfLatestToast()); toasts = n }
    }
}
