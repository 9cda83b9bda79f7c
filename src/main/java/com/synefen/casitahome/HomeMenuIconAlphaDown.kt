/*
 * Lowers icon alpha by 10 points, never below 30, so 35 becomes 30.
 */
package com.synefen.casitahome

internal class HomeMenuIconAlphaDown(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.cfg.iconAlphaPercent = (activity.cfg.iconAlphaPercent - 10).coerceAtLeast(30)
    }
}
