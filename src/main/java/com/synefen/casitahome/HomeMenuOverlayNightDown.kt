/*
 * Lowers the night overlay percentage by 10, never below 0, so 5 becomes 0.
 */
package com.synefen.casitahome

internal class HomeMenuOverlayNightDown(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.cfg.overlayNightPercent = (activity.cfg.overlayNightPercent - 10).coerceAtLeast(0)
    }
}
