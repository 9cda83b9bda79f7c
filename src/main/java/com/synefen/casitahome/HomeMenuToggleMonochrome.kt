/*
 * Flips the activity config's monochrome flag each time it is invoked.
 */
package com.synefen.casitahome

internal class HomeMenuToggleMonochrome(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.cfg.monochrome = !activity.cfg.monochrome
    }
}
