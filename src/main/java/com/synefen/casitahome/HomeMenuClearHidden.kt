/*
 * Removes every element from the activity's cfg.hidden collection in place.
 */
package com.synefen.casitahome

internal class HomeMenuClearHidden(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.cfg.hidden.clear()
    }
}
