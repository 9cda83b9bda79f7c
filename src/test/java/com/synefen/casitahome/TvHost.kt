package com.synefen.casitahome

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import androidx.test.platform.app.InstrumentationRegistry
import com.synefen.casitahome.example.followFocus
import com.synefen.casitahome.example.installApp
import com.synefen.casitahome.example.texts
import com.synefen.casitahome.stubs.TvProviderStub
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config as Rc
import org.robolectric.annotation.GraphicsMode

/** The home screen on a 1920x1080 TV, started as the start starts it. */
@RunWith(RobolectricTestRunner::class)
@Rc(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class TvHost {
    val app = RuntimeEnvironment.getApplication()!!
    lateinit var ctl: ActivityController<MainActivity>
    val act: MainActivity get() = ctl.get()

    /** Installs apps given as "package label CATEGORY [activity]", saves settings, starts home. */
    fun home(vararg apps: String, settings: Config.() -> Unit = {}): MainActivity {
        for (a in apps) a.split(" ").let {
            installApp(JSONObject().put("package", it[0]).put("label", it[1])
                .put("category", "android.intent.category." + it[2]).put("activity", it.getOrElse(3) { "Main" }))
        }
        // No outside server: the forecast address is a closed loopback port and no update feed.
        Config(app).load().apply { weatherUrl = "http://127.0.0.1:9/"; updateUrl = ""; settings() }.save()
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        followFocus(act)
        idle()
        return act
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets worker threads post back until [done] holds. */
    fun settle(done: () -> Boolean) {
        for (i in 0 until 1000) { idle(); if (done()) return; Thread.sleep(20) }
        throw AssertionError("timed out; log: " + org.robolectric.shadows.ShadowLog.getLogsForTag("CasitaHome").map { it.msg })
    }

    val root get() = act.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    val scroll get() = root.getChildAt(5) as ScrollView
    fun row(i: Int) = ((scroll.getChildAt(0) as ViewGroup).getChildAt(i) as HorizontalScrollView).getChildAt(0) as ViewGroup
    val strip get() = row(1)
    val tiles get() = (0 until strip.childCount).map { strip.getChildAt(it) }
    val tags get() = tiles.map { it.tag }
    fun tile(tag: String) = tiles.first { it.tag == tag }

    /** The open glass menu's rows, or null when it is closed. */
    val menuRows: List<View>? get() = (root.getChildAt(6) as? FrameLayout)?.let { shade ->
        ((shade.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).let { p -> (2 until p.childCount).map { p.getChildAt(it) } }
    }
    fun menu() = menuRows?.map { texts(it).joinToString(": ") }

    /** Picks the menu row whose label is [label]. */
    fun pick(label: String) {
        menuRows!!.first { texts(it)[0] == label }.performClick()
        idle()
    }

    /** Opens the settings card's menu and picks [label] there. */
    fun setting(label: String) {
        tile("__settings").performClick()
        pick(label)
    }

    fun saved() = Config(app).load()

    /** What the app asked the system to open, less the permission dialogs. */
    fun opened(): List<Intent> = generateSequence { shadowOf(act).nextStartedActivity }
        .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.toList()

    /** Puts rows in the TV provider stand-in, as other apps would. */
    fun programs(table: String, rows: List<Map<String, Any?>>) {
        val tv = Robolectric.setupContentProvider(TvProviderStub::class.java, "android.media.tv")
        for (r in rows) tv.insert(Uri.parse("content://android.media.tv/$table"),
            ContentValues().apply { r.forEach { (k, v) -> put(k, v?.toString()) } })
    }
}
