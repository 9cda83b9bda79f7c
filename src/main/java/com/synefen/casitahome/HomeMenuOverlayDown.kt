/*
 * Lowers the overlay percentage by 10, never below 0, so 5 becomes 0.
 */
package com.synefen.casitahome

internal class HomeMenuOverlayDown(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.cfg.overlayPercent = (activity.cfg.overlayPercent - 10).coerceAtLeast(0)
    }
}
