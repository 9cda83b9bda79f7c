package com.synefen.casitahome

internal class OnResumeConfirmUpdate(private val receiver: MainActivity) : (String, String, () -> Unit) -> Unit {
    override fun invoke(label: String, version: String, onYes: () -> Unit) {
        // Forwards label, version and onYes unchanged to confirmUpdate.
        receiver.confirmUpdate(label, version, onYes)
    }
}
