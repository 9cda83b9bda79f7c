/*
 * Runs a TV home screen: a photo slideshow backdrop with a day/night dimming layer, a clock and
 * weather block, quick-settings chips and a vertical scroller holding the app strip plus "What's
 * new" and "Continue watching" rows. onResume reloads the saved Config, rebuilds every row and
 * restarts the clock, photo, weather and sync loops, which all re-post themselves on one
 * main-thread Handler; onPause clears that Handler, so nothing keeps ticking in the background.
 * Slow work such as content-provider queries, bitmap decoding, network and photo sync runs on
 * plain threads and posts its results back through the same Handler. Settings and app-arrangement
 * changes go through the GlassMenu overlay, are saved to Config, and are made visible by
 * rebuilding the screen.
 */
package com.synefen.casitahome

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class MainActivity : Activity() {

    private val tag = "CasitaHome"
    internal lateinit var cfg: Config
    /**
     * Every delayed tick and every result posted back from a worker thread goes through this
     * Handler, so clearing its callbacks stops all loops at once and also drops pending UI
     * updates.
     */
    private val ui = Handler(Looper.getMainLooper())

    private lateinit var rootView: FrameLayout
    private lateinit var menu: GlassMenu

    // backdrop (double-buffered crossfade)
    private lateinit var bgA: ImageView
    private lateinit var bgB: ImageView
    /**
     * 0 means bgA is the layer currently showing and bgB receives the next photo; crossfade flips
     * it after every swap.
     */
    private var bgFront = 0
    private lateinit var overlay: View

    // widgets
    private lateinit var clock: TextView
    private lateinit var dateView: TextView
    private lateinit var weather: TextView
    private lateinit var topBlock: View
    private lateinit var quickRow: View
    private lateinit var appsRow: LinearLayout
    private lateinit var newLabel: TextView
    private lateinit var newScroll: HorizontalScrollView
    private lateinit var newRow: LinearLayout
    private lateinit var watchLabel: TextView
    private lateinit var watchScroll: HorizontalScrollView
    private lateinit var watchRow: LinearLayout
    private lateinit var spacer: View

    // photos
    private var photos: List<String> = emptyList()
    /**
     * Index of the next entry of photos to show; it only grows and is always taken modulo
     * photos.size. It is changed on the main thread only, including the extra step posted when two
     * tall photos are shown together.
     */
    private var photoIndex = 0
    /**
     * Starts the target in a new task and clears any existing task for it, so system screens open
     * fresh rather than resuming an old back stack.
     */
    private val freshTask =
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    /**
     * Sunrise and sunset are in minutes since local midnight (420 and 1080 here) and stay at these
     * values until a weather fetch returns real times.
     */
    private var sunrise = 7 * 60
    private var sunset = 18 * 60

    // ---------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cfg = Config(this).load()
        buildUi()
        // Request code 1 has no branch of its own: its result falls through to loadWatchNext in
        // onRequestPermissionsResult, which re-queries the Watch Next row once the answer arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            checkSelfPermission("android.permission.READ_TV_LISTINGS") !=
            PackageManager.PERMISSION_GRANTED
        ) {
            runCatching {
                requestPermissions(arrayOf("android.permission.READ_TV_LISTINGS"), 1)
            }
        }
    }

    /**
     * Only request code 2 with a granted first result re-enters pairBluetooth; every other result,
     * including a denied Bluetooth request and the listings request from onCreate, just reloads
     * the Watch Next row.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        if (requestCode == 2 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            pairBluetooth()
            return
        }
        loadWatchNext()
    }

    override fun onResume() {
        super.onResume()
        // Config is re-read here on every resume, so changes saved elsewhere, including homeMenu's
        // apply, become visible when the screen is rebuilt.
        cfg = Config(this).load()
        // Clearing first ensures each tick loop is running exactly once: every tick re-posts
        // itself, so calling them again without clearing would start a second copy of each loop.
        // It comes before the loads, so the rows their threads post back are not dropped.
        ui.removeCallbacksAndMessages(null)
        applyOverlay()
        loadApps()
        loadWatchNext()
        loadWhatsNew()
        reloadPhotos()
        tickClock(); tickPhoto(); tickWeather(); tickSync()
        // background update check; asks before updating
        Updater.check(this, cfg, confirm = OnResumeConfirmUpdate(this))
    }

    override fun onPause() {
        super.onPause()
        // Stops the clock, photo, weather and sync loops while the launcher is not visible;
        // onResume starts them again.
        ui.removeCallbacksAndMessages(null)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Pressing Home on the remote while already on the Home screen: scroll back
        // up and focus the first app tile.
        (findViewById<View>(R.id.content_scroll) as? ScrollView)?.smoothScrollTo(0, 0)
        // Focus goes to the first tile, which is the first ordered app, or the settings card if no
        // apps are shown.
        appsRow.getChildAt(0)?.requestFocus()
    }

    override fun onBackPressed() {
        // otherwise back is a no-op: a launcher has no higher level
        if (::menu.isInitialized && menu.isShowing()) menu.dismiss()
    }

    // ---------------------------------------------------------------
    // UI construction
    // ---------------------------------------------------------------

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Builds the whole view tree once; the lateinit fields assigned here are used by every later
     * method, so buildUi must run before onResume touches them.
     */
    private fun buildUi() {
        val root = FrameLayout(this)
        rootView = root
        menu = GlassMenu(root)

        // Backdrop slideshow: two full-bleed layers we crossfade between.
        bgA = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        bgB = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            alpha = 0f
        }
        overlay = View(this)
        // FrameLayout draws later children on top, so this order puts the inactive backdrop layer
        // over the active one, then the dimming overlay, then the widgets and finally the
        // scroller.
        root.addView(bgA, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(bgB, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Top-right clock + weather.
        topBlock = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
            clock = text(46f, Typeface.create("sans-serif-light", Typeface.NORMAL))
            dateView = text(16f, Typeface.DEFAULT)
            weather = text(20f, Typeface.DEFAULT)
            addView(clock); addView(dateView); addView(weather)
        }
        root.addView(topBlock, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            topMargin = dp(28); rightMargin = dp(48)
        })

        // Quick-settings chip row (top-left): Bluetooth / Wi-Fi / Settings.
        quickRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(quickButton("Bluetooth") { bluetoothMenu() })
            addView(quickButton("Wi-Fi") { openSettings(Settings.ACTION_WIFI_SETTINGS) })
            addView(quickButton("Settings") { openSettings(Settings.ACTION_SETTINGS) })
        }
        root.addView(quickRow, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
            topMargin = dp(32); leftMargin = dp(44)
        })

        // Content strip: a vertical ScrollView, so it can grow past one screen when
        // the Watch Next + What's New rows appear, scroll up to reveal them, and let
        // Home-press scroll back to the top. A spacer sits ABOVE the app strip, so
        // at rest the apps sit at the bottom of the screen with the wallpaper
        // showing through, and scrolling up slides the rows in.
        val scroll = ScrollView(this).apply {
            id = R.id.content_scroll
            isVerticalScrollBarEnabled = false
            // With fillViewport the column is stretched to at least the screen height, so the
            // spacer and app strip lay out against the full screen even when the lower rows are
            // hidden.
            isFillViewport = true
            isSmoothScrollingEnabled = true
        }
        val contentCol = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
        }
        spacer = View(this)
        // The spacer starts at zero height; its real height is set in the posted block at the end
        // of buildUi, once the root has been measured.
        contentCol.addView(spacer, LinearLayout.LayoutParams(MATCH_PARENT, 0))
        val appsScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            clipToPadding = false; clipChildren = false
        }
        appsRow = LinearLayout(this).apply {
            setPadding(dp(56), dp(18), dp(56), dp(18))
            clipChildren = false; clipToPadding = false
        }
        appsScroll.addView(appsRow)
        contentCol.addView(appsScroll)

        newLabel = text(18f, Typeface.DEFAULT_BOLD).apply {
            text = "What's new"
            setPadding(dp(52), dp(16), 0, dp(4))
        }
        newScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            clipChildren = false
        }
        newRow = LinearLayout(this).apply {
            setPadding(dp(56), dp(14), dp(56), dp(14))
            clipChildren = false; clipToPadding = false
        }
        newScroll.addView(newRow)
        contentCol.addView(newLabel); contentCol.addView(newScroll)

        watchLabel = text(18f, Typeface.DEFAULT_BOLD).apply {
            text = "Continue watching"
            setPadding(dp(52), dp(16), 0, dp(4))
        }
        watchScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            clipChildren = false
        }
        watchRow = LinearLayout(this).apply {
            setPadding(dp(56), dp(14), dp(56), dp(30))
            clipChildren = false; clipToPadding = false
        }
        watchScroll.addView(watchRow)
        contentCol.addView(watchLabel); contentCol.addView(watchScroll)

        scroll.addView(contentCol)
        // Fade the top clock away as the rows slide up over it.
        scroll.viewTreeObserver.addOnScrollChangedListener {
            // Alpha falls linearly over the first 140dp of scroll: at scrollY equal to 70dp the
            // clock and chips are at 0.5, and at 140dp or more they are fully transparent.
            val a = (1f - scroll.scrollY / dp(140).toFloat()).coerceIn(0f, 1f)
            topBlock.alpha = a; quickRow.alpha = a
        }
        root.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        setContentView(root)

        // Size the invisible spacer from the measured screen height so the apps sit
        // near the bottom at rest.
        root.post {
            // Posting waits for the first layout pass, since root.height is still 0 before that.
            // For example a 1080px tall root at density 2 gives a spacer of 1080 minus 252, that
            // is 828px.
            spacer.layoutParams = spacer.layoutParams.apply {
                height = root.height - dp(126)
            }
            spacer.requestLayout()
        }
    }

    /**
     * Builds a focusable pill chip: dark translucent with white text at rest, near-white with
     * black text while it has focus, and it runs onClick on a select press.
     */
    private fun quickButton(label: String, onClick: () -> Unit): View {
        val tv = TextView(this).apply {
            text = label; textSize = 15f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(8), dp(16), dp(8))
            isFocusable = true; isClickable = true
        }
        val pill = GradientDrawable().apply {
            cornerRadius = dp(20).toFloat()
            setColor(Color.argb(110, 0, 0, 0))
        }
        tv.background = pill
        // The listener recolours the same GradientDrawable instance that is set as the background,
        // so no new drawable is needed on each focus change.
        tv.setOnFocusChangeListener { _, has ->
            pill.setColor(if (has) Color.argb(230, 255, 255, 255) else Color.argb(110, 0, 0, 0))
            tv.setTextColor(if (has) Color.BLACK else Color.WHITE)
        }
        tv.setOnClickListener { onClick() }
        tv.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = dp(10) }
        return tv
    }

    /**
     * "My devices" opens the Settings root through openSettings rather than a specific Bluetooth
     * page.
     */
    private fun bluetoothMenu() {
        menu.show("Bluetooth", "Headphones, speakers and remotes", listOf(
            GlassMenu.Item("Pair a new device") { pairBluetooth() },
            GlassMenu.Item("My devices", "Remotes & Accessories") { openSettings(Settings.ACTION_SETTINGS) },
        ))
    }

    /**
     * Internal so that the update-check callback can show its prompt in the same glass menu;
     * "Later" closes the menu and does nothing else.
     */
    internal fun confirmUpdate(title: String, message: String, onYes: () -> Unit) {
        menu.show(title, message, listOf(
            GlassMenu.Item("Update now", action = ConfirmUpdateYes(onYes)),
            GlassMenu.Item("Later", action = ConfirmUpdateNoop),
        ))
    }

    /**
     * On API 31 and above the pairing screen is only opened after BLUETOOTH_CONNECT is granted;
     * otherwise this method returns early and is called again from onRequestPermissionsResult when
     * request 2 is granted.
     */
    private fun pairBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Ask for BLUETOOTH_CONNECT before opening the pairing screen.
            val bt = android.Manifest.permission.BLUETOOTH_CONNECT
            if (checkSelfPermission(bt) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(bt), 2) // re-enters via onRequestPermissionsResult
                return
            }
        }
        // The pairing action may not exist on a device, so startActivity is wrapped and a failure
        // falls back to the Settings root.
        val ok = runCatching {
            startActivity(Intent("com.google.android.intent.action.CONNECT_INPUT")
                .addFlags(freshTask))
        }
        if (ok.isFailure) openSettings(Settings.ACTION_SETTINGS)
    }

    // Opens a system page; if the device rejects the exact intent, fall back to
    // the Settings root instead of doing nothing.
    private fun openSettings(action: String) {
        // A failure of the fallback is also swallowed, so an unavailable Settings app leaves the
        // screen unchanged.
        val opened = runCatching { startActivity(Intent(action).addFlags(freshTask)) }
        if (opened.isFailure) {
            runCatching { startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(freshTask)) }
        }
    }

    /** Styled icon override from the assets of the chosen icon style, if any; else null. */
    private fun styledIcon(pkg: String): Drawable? {
        // Only the "metal" and "glossy" styles have asset folders; any other style returns null at
        // once so the app's own banner or icon is used. A missing PNG for the package also yields
        // null through getOrNull.
        val folder = when (cfg.iconStyle) { "metal" -> "metal"; "glossy" -> "glossy"; else -> return null }
        return runCatching {
            assets.open("icons/$folder/$pkg.png").use { BitmapDrawable(resources, BitmapFactory.decodeStream(it)) }
        }.getOrNull()
    }

    /**
     * Shared white text factory; the dark shadow keeps the clock and labels readable over bright
     * photos.
     */
    private fun text(sp: Float, tf: Typeface): TextView = TextView(this).apply {
        textSize = sp
        typeface = tf
        setTextColor(Color.WHITE)
        setShadowLayer(8f, 0f, 2f, Color.argb(200, 0, 0, 0))
    }

    // ---------------------------------------------------------------
    // Apps
    // ---------------------------------------------------------------

    internal data class AppEntry(
        val pkg: String,
        val activity: String,
        val label: String,
        val banner: Drawable?,
        val icon: Drawable?,
    )

    /**
     * Saturation 0 makes the colour matrix produce greyscale; one filter instance is shared by
     * every tile image.
     */
    private val monoFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })

    /** Card surface that's reliably focusable + focusable-in-touch-mode, so a select
     *  press always routes to the focused view on Android TV (FrameLayout defaults
     *  focusable=false). Also fades its content by the icon-transparency setting and,
     *  in monochrome mode, shows the focused card in color — used consistently by
     *  every strip (apps / Watch Next / What's New) so they all behave the same. */
    private fun cardFrame(radius: Int = 14): FrameLayout {
        // The outline is computed from the view's current width and height at draw time, so the
        // rounded clip follows whatever size the card's layout params give it.
        val card = FrameLayout(this).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
            // Softly rounded corners on the whole card, bitmap AND drawn icon alike:
            // clip the view itself, not the pixels.
            outlineProvider = CardFrameOutlineProvider(dp(radius).toFloat())
            clipToOutline = true
        }
        // Focus ring drawn as the card's foreground so a transparent/dark icon image
        // can't hide it.
        val ring = GradientDrawable().apply {
            cornerRadius = dp(radius).toFloat()
            setColor(Color.TRANSPARENT)
            setStroke(dp(3), Color.argb(235, 255, 255, 255))
            alpha = 0
        }
        // The 2dp inset pulls the ring inside the card edges so the rounded outline clip does not
        // cut off its stroke.
        card.foreground = InsetDrawable(ring, dp(2)) // let the ring clear the clip
        // iconAlphaPercent is read once when the card is built; homeMenu reaches its 30 to 100
        // range and rebuilds the cards after a change, so for example 60 gives a resting alpha of
        // 0.6.
        val iconAlpha = cfg.iconAlphaPercent / 100f
        card.alpha = iconAlpha
        // On focus the card grows to 1.14 times its size over 150ms, the ring becomes opaque and
        // the card returns to full alpha; losing focus reverses all three. In monochrome mode the
        // greyscale filter is removed from the focused card and restored when focus leaves.
        card.setOnFocusChangeListener { _, has ->
            if (cfg.monochrome) setMono(card, !has)
            ring.alpha = if (has) 255 else 0
            card.invalidate()
            card.animate().scaleX(if (has) 1.14f else 1f)
                .scaleY(if (has) 1.14f else 1f)
                .alpha(if (has) 1f else iconAlpha)
                .setDuration(150).start()
        }
        return card
    }

    /** ImageView sized for a card, carrying the mono filter when enabled. */
    private fun tileImage(d: Drawable?, scale: ImageView.ScaleType, pad: Int = 0): ImageView =
        ImageView(this).apply {
            // Starting with the mono filter already applied means unfocused cards are grey from
            // the first frame, before any focus change has run setMono.
            setImageDrawable(d); scaleType = scale; setPadding(pad, pad, pad, pad)
            if (cfg.monochrome) colorFilter = monoFilter
        }

    /**
     * Walks the view tree recursively so every ImageView nested inside a card, at any depth, gets
     * or loses the greyscale filter.
     */
    private fun setMono(v: View, on: Boolean) {
        if (v is ImageView) v.colorFilter = if (on) monoFilter else null
        if (v is ViewGroup) for (i in 0 until v.childCount) setMono(v.getChildAt(i), on)
    }

    /**
     * Collects launchable apps keyed by package, so each package appears once. Leanback entries
     * are added first, which means a package's TV activity wins over its ordinary launcher
     * activity.
     */
    private fun queryApps(): List<AppEntry> {
        val pm: PackageManager = packageManager
        // LinkedHashMap keeps insertion order and gives the duplicate check by package name.
        val seen = LinkedHashMap<String, AppEntry>()
        fun add(list: List<ResolveInfo>) {
            for (ri in list) {
                val ai = ri.activityInfo ?: continue
                // The launcher itself is never listed, and a package already taken from the
                // leanback query is skipped in the second pass.
                if (ai.packageName == packageName || ai.packageName in seen) continue
                // Activity banner is preferred, with the application banner as fallback; any
                // exception leaves the banner null, and the card then shows the icon and label
                // instead.
                val banner = runCatching {
                    pm.getActivityBanner(ComponentName(ai.packageName, ai.name))
                        ?: pm.getApplicationBanner(ai.packageName)
                }.getOrNull()
                seen[ai.packageName] = AppEntry(
                    ai.packageName, ai.name,
                    ri.loadLabel(pm).toString(), banner,
                    runCatching { ri.loadIcon(pm) }.getOrNull(),
                )
            }
        }
        add(pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0))
        add(pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0))

        // Hidden packages are dropped before ordering, so they never appear even if still present
        // in cfg.order.
        val list = seen.values.filter { it.pkg !in cfg.hidden }
        // Saved order comes first, then every app not in it, sorted by label. With order [B, A]
        // and installed apps A, B, C, D the result is B, A, C, D; saved entries for uninstalled
        // packages are dropped by mapNotNull.
        return cfg.order.mapNotNull { p -> list.firstOrNull { it.pkg == p } } +
            list.filter { it.pkg !in cfg.order }.sortedWith(AppLabelComparator())
    }

    /**
     * Rebuilds the app strip and the settings card, then rewrites the saved order from what was
     * found, so uninstalled apps leave the order and new apps join it at their label-sorted place.
     */
    private fun loadApps() {
        // Tags on the cards are package names (or "__settings"), so remembering the focused tag
        // lets focus return to the same tile after the rebuild.
        val focusedTag = currentFocus?.tag as? String
        appsRow.removeAllViews()
        val apps = queryApps()
        apps.forEach { appsRow.addView(appCard(it)) }
        appsRow.addView(settingsCard())
        // Seed the saved order from what we see, so moves have something to act on.
        cfg.order.clear(); cfg.order.addAll(apps.map { it.pkg })
        // Saved on every rebuild, so the reseeded order is on disk before any move in appMenu
        // reads it.
        cfg.save()
        // If the previously focused tile is gone, or focus was outside the strip, focus falls back
        // to the first tile.
        val restore = (0 until appsRow.childCount).map { appsRow.getChildAt(it) }
            .firstOrNull { it.tag == focusedTag }
            ?: appsRow.getChildAt(0)
        restore?.requestFocus()
    }

    /**
     * Chooses the tile content in a fixed priority: styled asset icon, then the app's banner, then
     * a 36dp icon above a one-line label.
     */
    private fun appCard(a: AppEntry): View {
        val card = cardFrame(14).apply { tag = a.pkg }

        // Styled icon PNG, if one exists for the chosen style, wins over everything.
        val styled = styledIcon(a.pkg)
        // The styled icon gets 4dp padding so it does not touch the rounded clip, while a banner
        // fills the card edge to edge.
        if (styled != null) {
            card.addView(tileImage(styled, ImageView.ScaleType.FIT_CENTER, pad = dp(4)),
                FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        } else {
            val banner = a.banner
            if (banner != null) {
                card.addView(
                    tileImage(banner, ImageView.ScaleType.FIT_CENTER),
                    FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            } else {
                // No banner: small icon + label.
                val inner = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    addView(tileImage(a.icon, ImageView.ScaleType.FIT_CENTER),
                        LinearLayout.LayoutParams(dp(36), dp(36)))
                    addView(TextView(context).apply {
                        text = a.label; textSize = 12f; setTextColor(Color.WHITE)
                        gravity = Gravity.CENTER; maxLines = 1
                        setPadding(dp(6), dp(4), dp(6), 0)
                    })
                }
                card.addView(inner, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            }
        }

        // Select launches the app; a long press or the Menu key opens the arrange menu for it.
        card.setOnClickListener { launch(a) }
        card.setOnLongClickListener { appMenu(a); true }
        // The listener acts on key-up only and returns true only for that event, so all other
        // keys, including Menu's key-down, keep their normal handling.
        card.setOnKeyListener { _, code, ev ->
            val menuKey = ev.action == KeyEvent.ACTION_UP && code == KeyEvent.KEYCODE_MENU
            if (menuKey) appMenu(a)
            menuKey
        }
        // All app tiles are 136 by 76dp with a 16dp gap; the settings card reuses the size without
        // the trailing margin since it is always last.
        card.layoutParams = LinearLayout.LayoutParams(dp(136), dp(76)).apply { rightMargin = dp(16) }
        return card
    }

    /**
     * Always the last tile in the strip; its "__settings" tag is never a package name, so focus
     * restore can still find it after a rebuild.
     */
    private fun settingsCard(): View {
        val card = cardFrame(14).apply { tag = "__settings" }
        // Honor the same styled-icon setting as the app tiles.
        styledIcon("__settings")?.let {
            // Styled path returns early with its own listener and size, so the plain gear layout
            // below is built only when no styled asset exists.
            card.addView(tileImage(it, ImageView.ScaleType.FIT_CENTER, pad = dp(8)),
                FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            card.setOnClickListener { homeMenu() }
            card.layoutParams = LinearLayout.LayoutParams(dp(136), dp(76))
            return card
        }
        val inner = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(TextView(context).apply { text = "⚙"; textSize = 24f; setTextColor(Color.WHITE); gravity = Gravity.CENTER })
            addView(TextView(context).apply { text = "Settings"; textSize = 13f; setTextColor(Color.WHITE); gravity = Gravity.CENTER })
        }
        card.addView(inner, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        card.setOnClickListener { homeMenu() }
        card.layoutParams = LinearLayout.LayoutParams(dp(136), dp(76))
        return card
    }

    /**
     * Tries the package's leanback launch intent, then its ordinary launch intent, and finally an
     * explicit intent to the activity found when the strip was built.
     */
    private fun launch(a: AppEntry) {
        val intent = packageManager.getLeanbackLaunchIntentForPackage(a.pkg)
            ?: packageManager.getLaunchIntentForPackage(a.pkg)
            ?: Intent(Intent.ACTION_MAIN).setComponent(ComponentName(a.pkg, a.activity))
        runCatching { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /**
     * Offers reordering, hiding and app info for one tile; every action that changes Config saves
     * it and rebuilds the strip.
     */
    private fun appMenu(a: AppEntry) {
        // The strip is rebuilt from cfg.order on every move, so loadApps sees the new position and
        // saves it again unchanged.
        menu.show(a.label, "Arrange your apps", listOf(
            GlassMenu.Item("Move left", action = AppMenuMoveEarlierAction(a, this)),
            GlassMenu.Item("Move right", action = AppMenuMoveLaterAction(a, this)),
            GlassMenu.Item("Move to front", action = AppMenuMoveToTopAction(a, this)),
            GlassMenu.Item("Hide from home") {
                // Removing the package from cfg.order as well means that if it is later unhidden
                // it rejoins among the label-sorted apps rather than at its old position.
                cfg.hidden.add(a.pkg); cfg.order.remove(a.pkg); cfg.save(); loadApps()
            },
            GlassMenu.Item("App info") {
                runCatching { startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${a.pkg}")).addFlags(freshTask)) }
            },
        ))
    }

    /**
     * The app's own settings menu; each entry shows the current value as its subtitle, and the
     * menu is rebuilt with fresh values the next time it is opened.
     */
    private fun homeMenu() {
        // Applies a setting change, saves it and refreshes the whole screen.
        fun apply(change: () -> Unit) {
            // Saving before onResume matters because onResume reloads Config from storage; without
            // the save, the reload would discard the change.
            change()
            cfg.save()
            // Calling onResume directly redraws everything that depends on Config: overlay, all
            // three rows, photos and the tick loops.
            onResume()
        }
        // Maps stored style keys to display names; an unknown key yields a null subtitle.
        val styleName = mapOf("glossy" to "Glossy", "metal" to "Steampunk", "original" to "Original")
        // Style cycles glossy, metal, original, back to glossy, with any other value going to
        // glossy. Day overlay steps are 10 points within 0 to 90 and night ones within 0 to 95, so
        // 85 darker becomes 90; icon alpha steps are 10 points within 30 to 100.
        menu.show("Casita Home", "Version ${Updater.installedVersion(this)}", listOf(
            GlassMenu.Item("Black & white icons", if (cfg.monochrome) "On" else "Off")
                { apply(HomeMenuToggleMonochrome(this)) },
            GlassMenu.Item("Icon style", styleName[cfg.iconStyle])
                { apply(HomeMenuCycleIconStyle(this)) },
            GlassMenu.Item("Day photo: darker", "${cfg.overlayPercent}%")
                { apply(HomeMenuOverlayUp(this)) },
            GlassMenu.Item("Day photo: lighter", "${cfg.overlayPercent}%")
                { apply(HomeMenuOverlayDown(this)) },
            GlassMenu.Item("Night photo: darker", "${cfg.overlayNightPercent}%")
                { apply(HomeMenuOverlayNightUp(this)) },
            GlassMenu.Item("Night photo: lighter", "${cfg.overlayNightPercent}%")
                { apply(HomeMenuOverlayNightDown(this)) },
            GlassMenu.Item("Icons: more see-through", "${cfg.iconAlphaPercent}%")
                { apply(HomeMenuIconAlphaDown(this)) },
            GlassMenu.Item("Icons: less see-through", "${cfg.iconAlphaPercent}%")
                { apply(HomeMenuIconAlphaUp(this)) },
            GlassMenu.Item("Show hidden apps", "${cfg.hidden.size}")
                { apply(HomeMenuClearHidden(this)) },
            GlassMenu.Item("Sync photos now") {
                // Sync runs off the main thread; any exception becomes a log message, and
                // afterwards the photo list is reloaded on the UI thread so freshly synced files
                // are used at once.
                Thread {
                    val msg = runCatching { PhotoSync.run(this, cfg) }
                        .getOrElse { "sync error: ${it.message}" }
                    Log.i(tag, msg); ui.post { reloadPhotos() }
                }.start()
            },
            GlassMenu.Item("Check for updates") {
                Updater.check(this, cfg, true, HomeMenuConfirmUpdate(this))
            },
            GlassMenu.Item("Android settings") { openSettings(Settings.ACTION_SETTINGS) },
        ))
    }

    // ---------------------------------------------------------------
    // Watch Next + What's New
    // ---------------------------------------------------------------

    /** Continue-watching row from the system Watch Next programs. */
    private fun loadWatchNext() {
        // The provider query runs on a worker thread, and the finished list is posted to the UI
        // thread for showRow.
        Thread {
            // Each item is a title, an optional poster URI and an optional launch intent URI, in
            // that order.
            val items = ArrayList<Triple<String, String?, String?>>() // title, image, intent
            try {
                // Results come newest engagement first and are cut at 12; a missing provider or
                // denied access is logged and leaves the list empty, which hides the row.
                contentResolver.query(
                    Uri.parse("content://android.media.tv/watch_next_program"),
                    arrayOf("title", "poster_art_uri", "intent_uri", "last_engagement_time_utc_millis"),
                    null, null, "last_engagement_time_utc_millis DESC",
                )?.use { c ->
                    while (c.moveToNext() && items.size < 12) {
                        // A null title becomes an empty string so the card label is never null,
                        // while a null image or intent is kept as null and handled in showRow.
                        items += Triple(c.getString(0) ?: "", c.getString(1), c.getString(2))
                    }
                }
            } catch (e: Exception) {
                Log.w(tag, "watch next not available: ${e.message}")
            }
            // Posted even when the list is empty so a previously shown row is cleared and hidden.
            ui.post { showRow(watchLabel, watchScroll, watchRow, items) }
        }.start()
    }

    /** What's new = the browsable preview programs that apps publish. */
    private fun loadWhatsNew() {
        // Groups preview programs by publishing package, then fills the row in rounds, taking one
        // item from each package per round.
        Thread {
            // Up to 4 items per app, interleaved, so one app can't flood the row.
            val byApp = LinkedHashMap<String, MutableList<Triple<String, String?, String?>>>()
            // Rows are read in provider order; there is no sort, so each package's first four
            // readable previews are the ones kept.
            try {
                contentResolver.query(
                    Uri.parse("content://android.media.tv/preview_program"),
                    arrayOf("package_name", "title", "poster_art_uri", "intent_uri", "browsable"),
                    null, null, null,
                )?.use { c ->
                    while (c.moveToNext()) {
                        // Rows without a package are skipped, as are hidden apps and the
                        // launcher's own package.
                        val pkg = c.getString(0) ?: continue
                        if (pkg in cfg.hidden || pkg == packageName) continue
                        // A null browsable column is treated as browsable; only an explicit 0
                        // excludes the row.
                        if (!c.isNull(4) && c.getInt(4) == 0) continue // skip non-browsable previews
                        // getOrPut runs before the size check, so a package whose previews are all
                        // over the cap still keeps its place in the round order.
                        val bucket = byApp.getOrPut(pkg) { ArrayList() }
                        if (bucket.size < 4) {
                            bucket += Triple(c.getString(1) ?: "", c.getString(2), c.getString(3))
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(tag, "preview programs not available: ${e.message}")
            }
            // Interleaving example: app A has three items and app B one. Round 0 adds A0 and B0,
            // round 1 adds A1, round 2 adds A2; the loop stops once no bucket is longer than the
            // round or 24 items are collected.
            val items = ArrayList<Triple<String, String?, String?>>()
            var round = 0
            while (items.size < 24 && byApp.values.any { it.size > round }) {
                for (b in byApp.values) if (b.size > round && items.size < 24) items += b[round]
                round++
            }
            ui.post { showRow(newLabel, newScroll, newRow, items) }
        }.start()
    }

    /**
     * Replaces a row's cards with one per item and hides both label and scroller when there are
     * none; it must run on the UI thread since it touches views.
     */
    private fun showRow(
        label: TextView, scroller: HorizontalScrollView, row: LinearLayout,
        items: List<Triple<String, String?, String?>>,
    ) {
        row.removeAllViews()
        val has = items.isNotEmpty()
        label.visibility = if (has) View.VISIBLE else View.GONE
        scroller.visibility = if (has) View.VISIBLE else View.GONE
        // Every card shows a cropped poster behind a one-line title on a dark strip, and uses
        // cardFrame so focus, ring and monochrome behave like the app tiles.
        for ((title, image, intentUri) in items) {
            val card = cardFrame(14)
            val img = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            card.addView(img, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            card.addView(TextView(this).apply {
                text = title; textSize = 12f; setTextColor(Color.WHITE); maxLines = 1
                setBackgroundColor(Color.argb(150, 0, 0, 0))
                setPadding(dp(8), dp(4), dp(8), dp(4))
            }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
            // Launch errors, and an intent refused by programIntent, both end without any visible
            // effect.
            card.setOnClickListener {
                runCatching {
                    programIntent(intentUri)?.let {
                        startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }
            card.layoutParams = LinearLayout.LayoutParams(dp(176), dp(99)).apply {
                rightMargin = dp(16)
            }
            row.addView(card)
            // Each poster is decoded on its own thread at a target width of 480px; if decoding
            // fails the card keeps just its title strip.
            image?.let {
                Thread {
                    runCatching { decodeUri(it, 480) }.getOrNull()?.let { bmp ->
                        ui.post { img.setImageBitmap(bmp) }
                    }
                }.start()
            }
        }
    }

    /** Parses a program's intent URI for launching: no selector, no URI grants,
     *  and never one of this launcher's own components. */
    private fun programIntent(uri: String?): Intent? {
        // URI_INTENT_SCHEME parses the "intent:" form, so the provider's string becomes a full
        // Intent with action, component, extras and flags.
        val intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
        // Clearing the selector means the intent resolves only by its own action, data and
        // component.
        intent.selector = null
        // The inverted mask turns off just the four URI permission-grant bits and keeps every
        // other flag the program supplied.
        intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
        // Refuses intents aimed at the launcher's own package, whether named through an explicit
        // component or through the package field.
        if (intent.component?.packageName == packageName || intent.`package` == packageName) return null
        return intent
    }

    // ---------------------------------------------------------------
    // Photo backdrop
    // ---------------------------------------------------------------

    private fun reloadPhotos() {
        // Files ending in ".part" are left out. A null listing, such as a missing folder, becomes
        // an empty list.
        val synced = PhotoSync.dir(this).listFiles()
            ?.filter { !it.name.endsWith(".part") }?.map { it.absolutePath }
            .orEmpty()
        // Synced photos take priority; bundled assets are used only when no synced file exists,
        // and their names are prefixed "asset:" so loadPhoto knows where to open them.
        photos = if (synced.isNotEmpty()) synced.shuffled()
        else assets.list("photos").orEmpty().map { "asset:$it" }.shuffled()
        // Resetting the index starts the new shuffled order from its first entry.
        photoIndex = 0
    }

    /**
     * Shows a photo immediately, then re-posts itself every photoSeconds; the loop ends only when
     * the Handler is cleared.
     */
    private fun tickPhoto() {
        showNextPhoto()
        // For example photoSeconds of 20 schedules the next photo 20,000ms later.
        ui.postDelayed({ tickPhoto() }, cfg.photoSeconds * 1000L)
    }

    /**
     * Picks the current photo and decodes it off the main thread; a tall photo is passed to
     * PhotoComposer, together with the next entry when that one is tall as well.
     */
    private fun showNextPhoto() {
        if (photos.isEmpty()) return
        // With three photos, index values 0, 1, 2, 3 pick entries 0, 1, 2, 0, so the list repeats
        // without reshuffling.
        val src = photos[photoIndex % photos.size]
        photoIndex++
        val targetW = resources.displayMetrics.widthPixels
        val targetH = resources.displayMetrics.heightPixels
        // Read after the increment, so this is the entry that would be shown next; with a
        // one-photo list it equals src and is not used as a partner.
        val nextSrc = photos.getOrNull(photoIndex % photos.size)   // partner to compose with
        Thread {
            // Decode in background so the UI thread doesn't hitch. Wide photos are
            // shown as they are; a tall one is composed to fill the screen, paired
            // with the next photo when that one is tall too.
            val first = loadPhoto(src, targetW) ?: return@Thread
            // A failed decode ends the thread and nothing changes on screen for this tick.
            val shown = if (PhotoComposer.isWide(first)) first else {
                val second = if (nextSrc != null && nextSrc != src) {
                    val candidate = loadPhoto(nextSrc, targetW)
                    if (candidate != null && !PhotoComposer.isWide(candidate)) {
                        // The extra increment is posted to the UI thread, where photoIndex is
                        // otherwise changed, so the paired photo is not shown again alone on the
                        // next tick.
                        ui.post { photoIndex++ } // the partner uses up the next turn
                        candidate
                    } else {
                        candidate?.recycle()
                        null
                    }
                } else null
                // Only the composed bitmap is kept; both sources are recycled right after compose
                // returns.
                val composed = PhotoComposer.compose(first, second, targetW, targetH)
                first.recycle()
                second?.recycle()
                composed
            }
            // The swap is posted back because crossfade changes views and animations.
            ui.post { crossfade(shown) }
        }.start()
    }

    /**
     * Entries prefixed "asset:" are opened from the bundled photos folder; anything else is
     * treated as an absolute file path. Any exception yields null.
     */
    private fun loadPhoto(path: String, targetW: Int): Bitmap? = runCatching {
        if (path.startsWith("asset:"))
            decodeStream({ assets.open("photos/" + path.removePrefix("asset:")) }, targetW)
        else decodeStream({ FileInputStream(File(path)) }, targetW)
    }.getOrNull()

    /**
     * Loads the new bitmap into the hidden layer and fades it in while the visible layer fades out
     * over 1.5s, then swaps which layer counts as front.
     */
    private fun crossfade(bmp: Bitmap) {
        // The pair is (currently visible layer, incoming layer), picked by bgFront.
        val front = if (bgFront == 0) bgA to bgB else bgB to bgA
        val incoming = front.second
        // Bitmap still held by the incoming layer; it is freed after the fade, and
        // only if nothing shows it anymore.
        val stale = (incoming.drawable as? BitmapDrawable)?.bitmap
        // The incoming layer was left empty by the end action of the previous fade, so stale is
        // normally null here unless a fade did not finish.
        incoming.setImageBitmap(bmp)
        incoming.animate().alpha(1f).setDuration(1500).start()
        // Once faded out, the old layer drops its drawable so it no longer holds its bitmap.
        front.first.animate().alpha(0f).setDuration(1500).withEndAction {
            front.first.setImageDrawable(null)
        }.start()
        // The stale bitmap is recycled only after the 1.5s fade has had time to end, and only when
        // the layer that held it is empty by then and it was not recycled already.
        if (stale != null && stale != bmp) {
            ui.postDelayed({
                if (!stale.isRecycled && incoming.drawable == null) stale.recycle()
            }, 2000)
        }
        // Flipping here, after both animations are started, makes the next call fade the other
        // way.
        bgFront = 1 - bgFront
    }

    /**
     * Decodes in two passes: a bounds-only pass reads the image size, then a real decode with a
     * power-of-two sample size. The opener is called twice, because the first stream is used up by
     * the bounds pass.
     */
    private fun decodeStream(open: () -> InputStream, targetW: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open().use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample while the halved width would still be at least the target. A 4000px
        // wide image for a 1920px target stops at a sample of 2, giving about 2000px.
        while (bounds.outWidth / (sample * 2) >= targetW) sample *= 2
        // RGB_565 uses two bytes per pixel instead of four, halving memory for these opaque photos
        // and posters.
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        return open().use { BitmapFactory.decodeStream(it, null, opts) }
    }

    /**
     * Strings starting with "http" are fetched over the network; everything else is opened as a
     * content or file URI through the content resolver.
     */
    private fun decodeUri(u: String, w: Int): Bitmap? =
        if (u.startsWith("http")) decodeStream(OpenUriStream(u), w)
        else decodeStream({ contentResolver.openInputStream(Uri.parse(u))!! }, w)

    // ---------------------------------------------------------------
    // Ticks (clock / overlay / weather / sync)
    // ---------------------------------------------------------------

    private fun isNight(): Boolean {
        // Reads the current local time as minutes since midnight to compare with sunrise and
        // sunset.
        val cal = Calendar.getInstance()
        val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        // Night covers the span before sunrise and from sunset onward; with the defaults, 06:59
        // and 18:00 are night while 07:00 is day.
        return now < sunrise || now >= sunset
    }

    private fun applyOverlay() {
        val pct = if (isNight()) cfg.overlayNightPercent else cfg.overlayPercent
        // The percentage becomes the alpha of a black overlay: 40 percent gives 40 times 255
        // divided by 100, which is 102.
        overlay.setBackgroundColor(Color.argb(pct * 255 / 100, 0, 0, 0))
    }

    /**
     * Refreshes the overlay, clock and date once a minute, so day and night dimming also switches
     * within a minute of sunrise or sunset.
     */
    private fun tickClock() {
        applyOverlay()
        val now = Date()
        // The 12-hour pattern has no AM/PM marker or leading zero, so 9:05 in the evening displays
        // as "9:05".
        val pattern = if (cfg.clock24) "HH:mm" else "h:mm"
        clock.text = SimpleDateFormat(pattern, Locale.US).format(now)
        dateView.text = SimpleDateFormat("EEEE, MMMM d", Locale.US).format(now)
        val ms = 60_000L
        // Delays until the next whole minute: if the current millisecond count modulo 60,000 is
        // 12,345, the next tick is in 47,655ms.
        ui.postDelayed({ tickClock() }, ms - (System.currentTimeMillis() % ms))
    }

    /**
     * Fetches current temperature, weather code, today's high and low and sunrise and sunset for
     * the configured coordinates on a worker thread, then re-posts itself every 30 minutes.
     */
    private fun tickWeather() {
        Thread {
            // Any network or parsing failure makes the whole block null, and the thread ends with
            // the previous weather text left in place.
            val out = runCatching {
                val unit = if (cfg.fahrenheit) "fahrenheit" else "celsius"
                val api = "${cfg.weatherUrl}?latitude=${cfg.latitude}" +
                    "&longitude=${cfg.longitude}" +
                    "&current=temperature_2m,weather_code" +
                    "&daily=temperature_2m_max,temperature_2m_min,sunrise,sunset" +
                    "&temperature_unit=$unit&timezone=auto&forecast_days=1"
                val j = JSONObject(URL(api).readText())
                val c = j.getJSONObject("current")
                val temp = Math.round(c.getDouble("temperature_2m"))
                val code = c.getInt("weather_code")
                val d = j.getJSONObject("daily")
                val hi = Math.round(d.getJSONArray("temperature_2m_max").getDouble(0))
                val lo = Math.round(d.getJSONArray("temperature_2m_min").getDouble(0))
                // Sunrise/sunset drive the day/night photo overlay.
                runCatching {
                    // Sunrise and sunset are parsed separately, so a missing field keeps the old
                    // times and still lets the temperature line show.
                    sunrise = minutesOf(d.getJSONArray("sunrise").getString(0))
                    sunset = minutesOf(d.getJSONArray("sunset").getString(0))
                }
                // The overlay is re-applied straight away so new sunrise or sunset times take
                // effect without waiting for the next clock tick.
                ui.post { applyOverlay() }
                "${icon(code)}  ${temp}°   H $hi°  L $lo°"
            }.getOrNull() ?: return@Thread
            // Text example: code 0, temperature 21.6, high 24.4 and low 13.5 become the sun glyph
            // followed by "22°   H 24°  L 14°", since Math.round rounds each value to the nearest
            // whole number.
            ui.post { weather.text = out }
        }.start()
        // The next fetch is scheduled on the calling thread right away, independent of whether
        // this fetch succeeds.
        ui.postDelayed({ tickWeather() }, 30 * 60_000L)
    }

    /**
     * Takes the time after 'T' in an ISO local timestamp and returns minutes since midnight:
     * "...T06:42" gives 6 times 60 plus 42, which is 402.
     */
    private fun minutesOf(iso: String): Int {
        // Any seconds part after a further colon is ignored, since only the first two fields are
        // read.
        val t = iso.substringAfter('T').split(':')
        return t[0].toInt() * 60 + t[1].toInt()
    }

    /**
     * Groups the numeric weather codes into ranges, each with one glyph; codes outside every
     * listed range fall back to the cloud glyph.
     */
    private fun icon(c: Int) = when {
        c == 0 -> "☀"
        c in 1..2 -> "⛅"
        c == 3 -> "☁"
        c == 45 || c == 48 -> "🌫"
        c in 51..67 || c in 80..82 -> "🌧"
        c in 71..77 || c == 85 || c == 86 -> "❄"
        c in 95..99 -> "⛈"
        else -> "☁"
    }

    /**
     * Runs a photo sync on a worker thread on each resume and then every syncHours; the result is
     * only logged, with exceptions turned into a "sync error" message.
     */
    private fun tickSync() {
        Thread {
            val msg = runCatching { PhotoSync.run(this, cfg) }
                .getOrElse { "sync error: ${it.message}" }
            Log.i(tag, msg)
            // Already-synced slideshows keep their current shuffled order; reloading would restart
            // from a new shuffle.
            ui.post {
                // Only the bundled asset set gets replaced after a sync.
                if (photos.firstOrNull()?.startsWith("asset:") == true) reloadPhotos()
            }
        }.start()
        // For example syncHours of 6 schedules the next sync 21,600,000ms later.
        ui.postDelayed({ tickSync() }, cfg.syncHours * 3_600_000L)
    }

    companion object {
        /**
         * Runs one arrange move of appMenu. Moves operate directly on cfg.order; if the package is
         * not in it, nothing moves but the save and rebuild still happen.
         */
        internal fun appMenuMove(act: MainActivity, a: AppEntry, f: (MutableList<String>, Int) -> Unit) = with(act) {
            val idx = cfg.order.indexOf(a.pkg)
            // removeAt followed by add at the neighbouring index swaps the app by one place. With
            // order [A, B, C] and B at index 1, "Move left" gives [B, A, C]; the guards make a
            // move past either end a no-op.
            if (idx >= 0) f(cfg.order, idx)
            cfg.save(); loadApps()
            // Follow the moved app so the user doesn't lose their place.
            (0 until appsRow.childCount).map { appsRow.getChildAt(it) }
                .firstOrNull { it.tag == a.pkg }?.requestFocus()
        }
    }
}
