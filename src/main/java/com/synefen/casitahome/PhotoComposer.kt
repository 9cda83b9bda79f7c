package com.synefen.casitahome

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

/**
 * Builds a frame-ready bitmap for any photo:
 *  - the background is a blurred, darkened cover of the first photo.
 *  - single: the photo contain-fit inside a margin.
 *  - pairs: side-by-side, each contain-fit in its half.
 */
object PhotoComposer {

    /**
     * Landscape test by aspect ratio: 3000x2000 is 1.5 and counts as wide, while 4:3 is about 1.33
     * and does not.
     */
    fun isWide(b: Bitmap): Boolean = b.width.toFloat() / b.height >= 1.45f

    fun compose(first: Bitmap, second: Bitmap?, w: Int, h: Int): Bitmap {
        // RGB_565 has no alpha channel, so the canvas starts fully black before anything is drawn.
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        val c = Canvas(out)
        c.drawColor(Color.BLACK)
        drawBlurredCover(c, first, w, h)
        // Alpha 90 of 255 darkens the blurred cover by about 35% so the sharp photos stand out.
        c.drawColor(Color.argb(90, 0, 0, 0))

        // A margin of 6% of the height, for example 64 px on a 1080 px frame.
        val margin = (h * 0.06f).toInt()
        if (second == null) {
            drawFit(c, first, RectF(margin.toFloat(), margin.toFloat(), (w - margin).toFloat(), (h - margin).toFloat()))
            return out
        }

        // pair: split with a natural border, photos contain-fit so people aren't cropped
        val mid = w / 2f
        // Each half gives up half a margin, so the gutter between the photos equals one margin.
        val gap = margin / 2f
        drawFit(c, first, RectF(margin.toFloat(), margin.toFloat(), mid - gap, (h - margin).toFloat()))
        drawFit(c, second, RectF(mid + gap, margin.toFloat(), (w - margin).toFloat(), (h - margin).toFloat()))
        return out
    }

    // Cheap blur: shrink the photo twice, then stretch it back up with filtering to cover the canvas
    private fun drawBlurredCover(c: Canvas, b: Bitmap, w: Int, h: Int) {
        // Shrinks by 24 and then halves, never below 4 and 2 px; for example 4000x3000 becomes
        // 166x125 and then 83x62.
        val small = Bitmap.createScaledBitmap(b, (b.width / 24).coerceAtLeast(4),
            (b.height / 24).coerceAtLeast(4), true)
        val tiny = Bitmap.createScaledBitmap(small, (small.width / 2).coerceAtLeast(2),
            (small.height / 2).coerceAtLeast(2), true)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        // Taking the larger scale covers the whole canvas, and any overflow is centred off-screen.
        val scale = maxOf(w.toFloat() / tiny.width, h.toFloat() / tiny.height)
        val sw = tiny.width * scale
        val sh = tiny.height * scale
        c.drawBitmap(tiny, null, RectF((w - sw) / 2f, (h - sh) / 2f, (w + sw) / 2f, (h + sh) / 2f), paint)
        small.recycle()
        tiny.recycle()
    }

    private fun drawFit(c: Canvas, b: Bitmap, box: RectF) {
        // Taking the smaller scale keeps the whole photo inside the box, with no cropping.
        val scale = minOf(box.width() / b.width, box.height() / b.height)
        val dw = b.width * scale
        val dh = b.height * scale
        val x = box.left + (box.width() - dw) / 2f
        val y = box.top + (box.height() - dh) / 2f
        val shadow = Paint().apply { color = Color.argb(120, 0, 0, 0) }
        // drop shadow offset down and to the right
        c.drawRect(x + 8f, y + 10f, x + dw + 8f, y + dh + 10f, shadow)
        c.drawBitmap(b, Rect(0, 0, b.width, b.height), RectF(x, y, x + dw, y + dh),
            Paint(Paint.FILTER_BITMAP_FLAG))
    }
}
