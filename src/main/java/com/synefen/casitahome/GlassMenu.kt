package com.synefen.casitahome

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.FocusFinder
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The glass overlay menu: a translucent panel laid over the root FrameLayout with a title, a
 * subtitle and one focusable row per item. Select closes the menu first and then runs the item's
 * action, so an action may open another menu.
 */
class GlassMenu(private val root: FrameLayout) {

    class Item(val label: String, val subtitle: String? = null, val action: () -> Unit)

    private var shade: View? = null
    /** The view that had focus before the menu opened; it gets it back when the menu closes. */
    private var before: View? = null

    private fun dp(v: Int): Int = (v * root.resources.displayMetrics.density).toInt()

    /** Keeps D-pad focus among the rows; at either end focus stays where it is. */
    private class Panel(ctx: Context) : LinearLayout(ctx) {
        override fun focusSearch(focused: View?, direction: Int): View? =
            FocusFinder.getInstance().findNextFocus(this, focused, direction)
    }

    fun isShowing(): Boolean = shade != null

    fun dismiss() {
        shade?.let { root.removeView(it) }
        shade = null
        before?.requestFocus()
        before = null
    }

    fun show(title: String, subtitle: String, items: List<Item>) {
        dismiss()
        before = root.findFocus()
        val ctx = root.context
        val panel = Panel(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(24), dp(28), dp(24))
            background = GradientDrawable().apply {
                cornerRadius = dp(24).toFloat()
                setColor(Color.argb(200, 24, 24, 28))
            }
            addView(TextView(ctx).apply {
                text = title; textSize = 24f; typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.WHITE)
            })
            addView(TextView(ctx).apply {
                text = subtitle; textSize = 14f; setTextColor(Color.argb(190, 255, 255, 255))
                setPadding(0, dp(4), 0, dp(16))
            })
        }
        for (item in items) panel.addView(row(item), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            topMargin = dp(6)
        })
        // The shade dims the screen and takes touches, so nothing under the menu reacts.
        shade = FrameLayout(ctx).apply {
            setBackgroundColor(Color.argb(120, 0, 0, 0))
            isClickable = true
            // A menu taller than the screen scrolls, keeping the focused row in view.
            addView(ScrollView(ctx).apply { addView(panel) }, FrameLayout.LayoutParams(dp(460), WRAP_CONTENT, Gravity.CENTER))
        }
        root.addView(shade, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        panel.getChildAt(2)?.requestFocus()
    }

    /** A row shows focus as the quick chips do: near-white with black text, else dark with white. */
    private fun row(item: Item): View {
        val ctx = root.context
        val label = TextView(ctx).apply { text = item.label; textSize = 17f }
        val sub = item.subtitle?.let { TextView(ctx).apply { text = it; textSize = 13f } }
        val pill = GradientDrawable().apply {
            cornerRadius = dp(14).toFloat()
            setColor(Color.argb(110, 0, 0, 0))
        }
        fun paint(has: Boolean) {
            pill.setColor(if (has) Color.argb(230, 255, 255, 255) else Color.argb(110, 0, 0, 0))
            label.setTextColor(if (has) Color.BLACK else Color.WHITE)
            sub?.setTextColor(if (has) Color.DKGRAY else Color.LTGRAY)
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(10))
            background = pill
            isFocusable = true; isClickable = true
            addView(label)
            sub?.let { addView(it) }
            paint(false)
            setOnFocusChangeListener { _, has -> paint(has) }
            setOnClickListener { dismiss(); item.action() }
        }
    }
}
