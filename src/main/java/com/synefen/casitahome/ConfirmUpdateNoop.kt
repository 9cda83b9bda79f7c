/*
 * A shared callback that does nothing when it is invoked.
 */
package com.synefen.casitahome

internal object ConfirmUpdateNoop : () -> Unit {
    override fun invoke() { }
}
