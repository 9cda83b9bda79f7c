/*
 * Steps the icon style from glossy to metal to original and back to glossy; any other value
 * restarts at glossy.
 */
package com.synefen.casitahome

internal class HomeMenuCycleIconStyle(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.cfg.iconStyle = when (activity.cfg.iconStyle) {
            "glossy" -> "metal"
            "metal" -> "original"
            else -> "glossy"
        }
    }
}
