/*
 * An observer handler whose notifications are commands: the data is a lambda that runs with a
 * listener as its receiver.
 */
package com.talrafen.commontools.Observers

import com.talrafen.commontools.ObserverBase.StatefullObserverHandler

open class CommandObserver<COMMAND_INTERFACE> : StatefullObserverHandler<COMMAND_INTERFACE, COMMAND_INTERFACE.() -> Unit>() {
    override fun informObserverInternal(listener: COMMAND_INTERFACE, data: (COMMAND_INTERFACE.() -> Unit)?) {
        // Null data does nothing for this listener.
        data?.invoke(listener)
    }
}
