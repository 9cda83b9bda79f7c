/*
 * Raises the night overlay percentage by 10, never above 95, so 90 becomes 95.
 */
package com.synefen.casitahome

internal class HomeMenuOverlayNightUp(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.cfg.overlayNightPercent = (activity.cfg.overlayNightPercent + 10).coerceAtMost(95)
    }
}
