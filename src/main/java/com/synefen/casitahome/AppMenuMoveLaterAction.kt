/*
 * A zero-argument callback that passes the activity, the entry and a one-step-later reorder to
 * MainActivity.appMenuMove.
 */
package com.synefen.casitahome

internal class AppMenuMoveLaterAction(
    private val entry: MainActivity.AppEntry,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        MainActivity.appMenuMove(activity, entry, AppMenuMoveLater(entry))
    }
}
