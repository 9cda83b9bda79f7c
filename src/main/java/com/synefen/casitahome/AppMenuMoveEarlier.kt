/*
 * Moves the entry's package one position earlier in the slot list, so index 2 becomes index 1.
 */
package com.synefen.casitahome

internal class AppMenuMoveEarlier(private val entry: MainActivity.AppEntry) : (MutableList<String>, Int) -> Unit {
    override fun invoke(slots: MutableList<String>, idx: Int) {
        // At index 0 the entry is already first, so the list is left unchanged.
        if (idx > 0) {
            slots.removeAt(idx)
            slots.add(idx - 1, entry.pkg)
        }
    }
}
