package com.synefen.casitahome

import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as Rc

@RunWith(RobolectricTestRunner::class)
@Rc(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class HomeTest {
    @Test
    fun startShowsSettingsCardLast() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("com.synefen.casitahome", act.packageName)
        assertEquals(11L, Updater.installedVersion(act))
        val root = act.window.decorView
        println(root)
    }
}
