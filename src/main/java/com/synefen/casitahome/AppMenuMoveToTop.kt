/*
 * Moves the entry's package to index 0; with package c at index 2, [a, b, c] becomes [c, a, b].
 */
package com.synefen.casitahome

internal class AppMenuMoveToTop(private val entry: MainActivity.AppEntry) : (MutableList<String>, Int) -> Unit {
    override fun invoke(slots: MutableList<String>, idx: Int) {
        // Index 0 is already at the top, so nothing changes.
        if (idx > 0) {
            slots.removeAt(idx)
            slots.add(0, entry.pkg)
        }
    }
}
