/*
 * Gives a view a rounded-rectangle outline, with a fixed corner radius, that covers the whole
 * view; Android uses this outline for shadows and for clipping.
 */
package com.synefen.casitahome

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class CardFrameOutlineProvider(private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // The bounds are read from the view's current width and height on each call, so the
        // outline follows resizes.
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}
