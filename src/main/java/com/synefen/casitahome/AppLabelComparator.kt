/*
 * Compares app entries by label without regard to case, so "Maps" and "maps" return 0.
 */
package com.synefen.casitahome

/**
 * Orders by lowercased label.
 */
internal class AppLabelComparator : Comparator<MainActivity.AppEntry> {
    override fun compare(a: MainActivity.AppEntry, b: MainActivity.AppEntry): Int =
        compareValues(a.label.lowercase(), b.label.lowercase())
}
