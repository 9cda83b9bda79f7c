/*
 * Moves the entry's package one position later in the slot list.
 */
package com.synefen.casitahome

internal class AppMenuMoveLater(private val entry: MainActivity.AppEntry) : (MutableList<String>, Int) -> Unit {
    override fun invoke(slots: MutableList<String>, idx: Int) {
        // The last index, size - 1, is skipped, and so is every index in an empty list.
        if (idx < slots.size - 1) {
            slots.removeAt(idx)
            slots.add(idx + 1, entry.pkg)
        }
    }
}
