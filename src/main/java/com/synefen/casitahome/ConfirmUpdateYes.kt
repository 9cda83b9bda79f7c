/*
 * Wraps another callback and runs it unchanged each time it is invoked.
 */
package com.synefen.casitahome

internal class ConfirmUpdateYes(private val onYes: () -> Unit) : () -> Unit {
    override fun invoke() {
        onYes()
    }
}
