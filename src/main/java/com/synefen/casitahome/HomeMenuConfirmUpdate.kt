package com.synefen.casitahome

internal class HomeMenuConfirmUpdate(private val activity: MainActivity) : (String, String, () -> Unit) -> Unit {
    override fun invoke(title: String, message: String, onYes: () -> Unit) {
        // Forwards title, message and onYes unchanged to confirmUpdate.
        activity.confirmUpdate(title, message, onYes)
    }
}
