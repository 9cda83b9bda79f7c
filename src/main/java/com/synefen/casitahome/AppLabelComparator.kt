package com.synefen.casitahome

import java.util.Comparator

/**
 * Orders by lowercased label. Any element that is not an AppEntry throws ClassCastException.
 */
class AppLabelComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val al = (a as MainActivity.AppEntry).label.lowercase()
        val bl = (b as MainActivity.AppEntry).label.lowercase()
        return kotlin.comparisons.compareValues(al, bl)
    }
}
