/*
 * Raises icon alpha by 10 points, never above 100, so 95 becomes 100.
 */
package com.synefen.casitahome

internal class HomeMenuIconAlphaUp(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.cfg.iconAlphaPercent = (activity.cfg.iconAlphaPercent + 10).coerceAtMost(100)
    }
}
