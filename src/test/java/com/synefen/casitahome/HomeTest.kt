/*
 * Robolectric tests that check the home screen against what a user would see and do. Each test
 * installs apps, optionally edits the saved Config in the block given to home, and then drives the
 * screen with the example's press, frame and texts helpers. The root layout is read by child
 * index: the two backdrop ImageViews at 0 and 1, the dimming view at 2, the clock at 3 and the
 * chip row at 4. Results are checked through the tile tags, the menu labels, the reloaded Config
 * and the intents the activity started.
 */
package com.synefen.casitahome

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.synefen.casitahome.example.frame
import com.synefen.casitahome.example.installApp
import com.synefen.casitahome.example.press
import com.synefen.casitahome.example.texts
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : TvHost() {
    @Test
    fun startShowsTheHomeScreen() {
        // Each app string gives the package, the label and the category, with an optional activity
        // name as fourth word.
        home("com.a.apple apple LAUNCHER")
        assertEquals("com.synefen.casitahome", act.packageName)
        assertEquals(11L, Updater.installedVersion(act))
        // The settings card is always the last tile, tagged __settings, after the installed apps.
        assertEquals(listOf("com.a.apple", "__settings"), tags)
        assertEquals(listOf("Bluetooth", "Wi-Fi", "Settings"), texts(root.getChildAt(4)))
        assertTrue(root.getChildAt(0) is ImageView && root.getChildAt(1) is ImageView)
        // Starting the screen asks for the TV listings permission, and it is the only permission
        // in that request.
        assertEquals("android.permission.READ_TV_LISTINGS",
            shadowOf(act).lastRequestedPermission.requestedPermissions.single())
        // With no programs both rows stay hidden.
        settle { row(3).parent.let { (it as View).visibility == View.GONE } }
        assertEquals(View.GONE, (row(5).parent as View).visibility)
    }

    @Test
    fun appStripKeepsSavedOrderThenLabelsAndLeavesHiddenOut() {
        // com.e.both declares two activities under one package, so it must still give a single
        // tile.
        home("com.b.zattoo Zattoo LEANBACK_LAUNCHER", "com.a.apple apple LAUNCHER",
            "com.c.hidden Hidden LAUNCHER", "com.d.saved Saved LAUNCHER",
            "com.e.both Phone LAUNCHER Main", "com.e.both TV LEANBACK_LAUNCHER Tv") {
            order += "com.d.saved"; hidden += "com.c.hidden"
        }
        // The saved order comes first, then the remaining apps by label (apple, TV, Zattoo). The
        // hidden package is left out, and the full strip is written back as the new saved order.
        val apps = listOf("com.d.saved", "com.a.apple", "com.e.both", "com.b.zattoo")
        assertEquals(apps + "__settings", tags)
        assertEquals(apps, saved().order)
        // The package's leanback activity wins over its launcher one.
        assertEquals(listOf("TV"), texts(tile("com.e.both")))
        // Focus comes back to the same tile after a rebuild.
        tile("com.b.zattoo").requestFocus()
        // Pausing and resuming rebuilds the strip, which is what puts the restored focus to the
        // test.
        ctl.pause().resume(); idle()
        assertTrue(tile("com.b.zattoo").isFocused)
    }

    @Test
    fun tilesShowBannerStyledIconOrIconAndLabelWithTheLookSettings() {
        installApp(JSONObject().put("package", "com.t.tube").put("label", "Tube")
            .put("category", "android.intent.category.LEANBACK_LAUNCHER").put("banner", true))
        home("com.a.apple apple LAUNCHER") { iconStyle = "glossy"; monochrome = true; iconAlphaPercent = 60 }
        // A leanback app with a banner shows no label text, while the launcher-only app shows its
        // label.
        assertEquals(emptyList<String>(), texts(tile("com.t.tube")))
        assertEquals(listOf("apple"), texts(tile("com.a.apple")))
        // The glossy style has a settings icon, so the card shows it instead of the gear.
        val styled = (tile("__settings") as ViewGroup).getChildAt(0) as ImageView
        assertTrue(styled.drawable is BitmapDrawable)
        assertTrue(styled.colorFilter != null)
        // iconAlphaPercent 60 becomes an alpha of 0.6 on unfocused tiles.
        assertEquals(0.6f, tile("com.t.tube").alpha, 0.001f)
        // The focused tile grows, turns opaque and drops the black-and-white filter.
        tile("com.a.apple").requestFocus()
        // Idle the main looper for a second so the focus animation reaches its end values.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(1.14f, tile("com.a.apple").scaleX, 0.001f)
        assertEquals(1f, tile("com.a.apple").alpha, 0.001f)
    }

    @Test
    fun selectLaunchesTheApp() {
        home("com.a.apple apple LAUNCHER", "com.t.tube Tube LEANBACK_LAUNCHER")
        tile("com.t.tube").requestFocus()
        press(act, "select")
        // opened returns the intents started since the last call, so each select must start
        // exactly one.
        val started = opened().single()
        assertEquals("com.t.tube", started.component!!.packageName)
        assertTrue(started.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))
        // An app without a leanback activity opens through its launch intent.
        tile("com.a.apple").requestFocus()
        press(act, "select")
        assertTrue(opened().single().hasCategory(Intent.CATEGORY_LAUNCHER))
    }

    @Test
    fun arrangeMenuMovesAndHidesApps() {
        home("com.a.a a LAUNCHER", "com.b.b b LAUNCHER", "com.c.c c LAUNCHER")
        tile("com.b.b").requestFocus()
        press(act, "menu")
        // The menu key on a focused tile opens the same arrange menu that a long click opens.
        assertEquals(listOf("Move left", "Move right", "Move to front", "Hide from home", "App info"), menu())
        pick("Move left")
        // Move left on b swaps it with a, and focus stays on the moved tile.
        assertEquals(listOf("com.b.b", "com.a.a", "com.c.c", "__settings"), tags)
        assertEquals(listOf("com.b.b", "com.a.a", "com.c.c"), saved().order)
        assertTrue(tile("com.b.b").isFocused)
        // The first tile can't move left, nor the last right.
        press(act, "menu"); pick("Move left")
        tile("com.c.c").performLongClick(); pick("Move right")
        assertEquals(listOf("com.b.b", "com.a.a", "com.c.c"), saved().order)
        // Move to front gives c, b, a, and Move right then gives b, c, a.
        tile("com.c.c").performLongClick(); pick("Move to front")
        tile("com.c.c").performLongClick(); pick("Move right")
        assertEquals(listOf("com.b.b", "com.c.c", "com.a.a"), saved().order)
        // Hiding a drops it from the strip and from the saved order, and adds it to the hidden
        // set.
        tile("com.a.a").performLongClick(); pick("Hide from home")
        assertEquals(listOf("com.b.b", "com.c.c", "__settings"), tags)
        assertEquals(listOf("com.b.b", "com.c.c"), saved().order)
        assertEquals(setOf("com.a.a"), saved().hidden)
        tile("com.b.b").performLongClick(); pick("App info")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened().single().action)
    }

    @Test
    fun settingsMenuChangesSavesAndRebuildsWithinBounds() {
        home("com.a.a a LAUNCHER", "com.b.b b LAUNCHER") { hidden += "com.b.b" }
        tile("__settings").performClick()
        // Each adjustable value appears as a darker/lighter or more/less pair of rows, each
        // showing the current value after the colon. Show hidden apps counts one hidden app here.
        assertEquals(listOf("Black & white icons: Off", "Icon style: Original", "Day photo: darker: 30%",
            "Day photo: lighter: 30%", "Night photo: darker: 60%", "Night photo: lighter: 60%",
            "Icons: more see-through: 100%", "Icons: less see-through: 100%", "Show hidden apps: 1",
            "Sync photos now", "Check for updates", "Android settings"), menu())
        act.onBackPressed()
        // steps selects the named row n times and then reads the saved value, so the value is
        // checked after saving.
        fun steps(label: String, n: Int, value: () -> Int): Int { repeat(n) { setting(label) }; return value() }
        // Seven presses from 30 end at 90, and the extra lighter presses end at 0, so both
        // directions must stop at a bound.
        assertEquals(90, steps("Day photo: darker", 7) { saved().overlayPercent })
        assertEquals(0, steps("Day photo: lighter", 10) { saved().overlayPercent })
        assertEquals(95, steps("Night photo: darker", 4) { saved().overlayNightPercent })
        assertEquals(0, steps("Night photo: lighter", 10) { saved().overlayNightPercent })
        assertEquals(30, steps("Icons: more see-through", 8) { saved().iconAlphaPercent })
        // iconAlphaPercent 30 reaches the tiles as alpha 0.3 without a restart.
        assertEquals(0.3f, tile("__settings").alpha, 0.001f)
        assertEquals(100, steps("Icons: less see-through", 8) { saved().iconAlphaPercent })
        // The icon style cycles original, glossy, metal and back to original.
        assertEquals(listOf("glossy", "metal", "original"), (1..3).map { setting("Icon style"); saved().iconStyle })
        setting("Black & white icons")
        assertTrue(saved().monochrome)
        setting("Show hidden apps")
        // Showing hidden apps puts b back in its label place before the settings card.
        assertEquals(listOf("com.a.a", "com.b.b", "__settings"), tags)
        tile("__settings").performClick()
        // Row index 2 is the day darker row, and it reflects the 0% reached above.
        assertEquals("Day photo: darker: 0%", menu()!![2])
        pick("Android settings")
        assertEquals(Settings.ACTION_SETTINGS, opened().single().action)
    }

    @Test
    fun bluetoothPairingAsksForPermissionAndRefusedPagesFallBackToSettings() {
        home()
        root.getChildAt(4).let { (it as ViewGroup).getChildAt(0) }.performClick()
        // Chip 0 is Bluetooth, as the chip order checked in the first test shows.
        assertEquals(listOf("Pair a new device", "My devices: Remotes & Accessories"), menu())
        pick("Pair a new device")
        val ask = shadowOf(act).lastRequestedPermission
        // The pairing request uses request code 2, so the result below must carry the same code.
        assertEquals(2, ask.requestCode)
        assertEquals(android.Manifest.permission.BLUETOOTH_CONNECT, ask.requestedPermissions.single())
        // Nothing opens until the permission is granted.
        assertEquals(emptyList<Intent>(), opened())
        shadowOf(app).grantPermissions(ask.requestedPermissions[0])
        act.onRequestPermissionsResult(2, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("com.google.android.intent.action.CONNECT_INPUT", opened().single().action)
        // A device without the pairing page, or the Wi-Fi page, opens the Settings root.
        installApp(JSONObject().put("package", "com.android.tv.settings").put("label", "Settings")
            .put("opens", JSONArray().put(Settings.ACTION_SETTINGS)))
        // With activity checks on, an intent that no installed activity declares is refused. The
        // fake settings app answers only ACTION_SETTINGS, so both pages below fall back to it.
        shadowOf(app).checkActivities(true)
        root.getChildAt(4).let { (it as ViewGroup).getChildAt(0) }.performClick()
        pick("Pair a new device")
        // Chip 1 is Wi-Fi.
        root.getChildAt(4).let { (it as ViewGroup).getChildAt(1) }.performClick()
        assertEquals(listOf(Settings.ACTION_SETTINGS, Settings.ACTION_SETTINGS), opened().map { it.action })
    }

    @Test
    fun backClosesTheMenuHomeScrollsUpAndScrollingFadesTheClock() {
        programs("watch_next_program", listOf(mapOf("title" to "Show")))
        home("com.a.a a LAUNCHER", "com.b.b b LAUNCHER")
        // With one watch-next program, the row shows one card, which gives the column something to
        // scroll.
        settle { row(5).childCount == 1 }
        tile("__settings").requestFocus()
        press(act, "select")
        // Select on the settings card opens its menu with the first item row focused.
        assertTrue(menuRows!![0].isFocused)
        press(act, "back")
        assertNull(menu())
        // Back closes the menu and returns focus to the view that had it before.
        assertTrue(tile("__settings").isFocused)
        // At 140 pixels of scroll the clock and the chips are expected at half alpha. frame
        // dispatches the scroll so the fade runs.
        scroll.scrollTo(0, 140)
        frame(act)
        assertEquals(0.5f, root.getChildAt(3).alpha, 0.01f)
        assertEquals(0.5f, root.getChildAt(4).alpha, 0.01f)
        // A home intent while the screen is showing scrolls back to the top and focuses the first
        // app tile. The two seconds let the scroll animation finish.
        ctl.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        frame(act)
        assertEquals(0, scroll.scrollY)
        assertTrue(tile("com.a.a").isFocused)
    }

    @Test
    fun backdropShowsBundledPhotosWideAsTheyAreAndTallOnesComposed() {
        // With one second per photo, the settle loop advances 300 ms at a time and gathers every
        // bitmap size seen on either backdrop layer.
        home { photoSeconds = 1 }
        val sizes = HashSet<String>()
        // wide-lake.jpg is shown at its 1200x800; a tall photo is composed to the 1920x1080 screen.
        settle {
            for (layer in 0..1) ((root.getChildAt(layer) as ImageView).drawable as? BitmapDrawable)?.bitmap
                ?.let { sizes += "${it.width}x${it.height}" }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)
            sizes.containsAll(listOf("1200x800", "1920x1080"))
        }
    }

    @Test
    fun clockShows12Or24HourTimeAndTheDateAndDims() {
        home { clock24 = true; overlayPercent = 40; overlayNightPercent = 80 }
        val clock = root.getChildAt(3).let { (it as ViewGroup).getChildAt(0) as TextView }
        // The clock may have been set in the minute before this one.
        fun shown(p: String) = listOf(0L, 60_000L).map { SimpleDateFormat(p, Locale.US).format(Date(Date().time - it)) }
        assertTrue(clock.text.toString() in shown("HH:mm"))
        assertEquals(SimpleDateFormat("EEEE, MMMM d", Locale.US).format(Date()),
            texts(root.getChildAt(3))[1])
        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        val dim = ((root.getChildAt(2).background as ColorDrawable).color ushr 24)
        // The dim alpha is the percent of 255: 40% gives 102 by day (hours 7 to 17) and 80% gives
        // 204 otherwise.
        assertEquals(if (hour in 7..17) 102 else 204, dim)
        ctl.pause()
        // The change is saved while paused, so resume must reload Config to pick up the 12-hour
        // clock.
        Config(app).load().apply { clock24 = false }.save()
        ctl.resume(); idle()
        assertTrue(clock.text.toString() in shown("h:mm"))
    }

    @Test
    fun configSavesAndLoadsEveryValue() {
        val c = Config(app).load()
        // Before any save, the defaults come from BuildConfig and the WebDAV URL is empty.
        assertEquals(listOf(BuildConfig.UPDATE_URL, BuildConfig.TV_USER, ""), listOf(c.updateUrl, c.webdavUser, c.webdavUrl))
        c.apply {
            monochrome = true; iconStyle = "metal"; iconAlphaPercent = 50; overlayPercent = 20
            overlayNightPercent = 70; clock24 = false; fahrenheit = true; latitude = 40.42
            longitude = -3.7; weatherUrl = "http://127.0.0.1:1/w"; photoSeconds = 9; syncHours = 3
            webdavUrl = "http://127.0.0.1:1/dav"; webdavUser = "u"; webdavPass = "p"
            updateUrl = "http://127.0.0.1:1/feed.json"; hidden += "h"; order += listOf("x", "y")
        }.save()
        val l = Config(app).load()
        // Every field survives the round trip. This includes latitude and longitude, which are
        // kept as strings, and the order list, which is kept one entry a line.
        assertEquals(listOf(true, "metal", 50, 20, 70, false, true, 40.42, -3.7, "http://127.0.0.1:1/w", 9, 3,
            "http://127.0.0.1:1/dav", "u", "p", "http://127.0.0.1:1/feed.json", setOf("h"), listOf("x", "y")),
            listOf(l.monochrome, l.iconStyle, l.iconAlphaPercent, l.overlayPercent, l.overlayNightPercent,
                l.clock24, l.fahrenheit, l.latitude, l.longitude, l.weatherUrl, l.photoSeconds, l.syncHours,
                l.webdavUrl, l.webdavUser, l.webdavPass, l.updateUrl, l.hidden, l.order))
    }
}
