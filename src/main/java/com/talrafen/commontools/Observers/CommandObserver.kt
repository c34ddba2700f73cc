package com.talrafen.commontools.Observers

import com.talrafen.commontools.ObserverBase.StatefullObserverHandler

open class CommandObserver<COMMAND_INTERFACE> : StatefullObserverHandler() {
    override fun informObserverInternal(observer: Any?, command: Any?) {
        // These casts are unchecked, so a mismatched observer only fails when the command runs on
        // it.
        informObserverInternal(observer as COMMAND_INTERFACE, command as (COMMAND_INTERFACE.() -> Unit)?)
    }

    protected open fun informObserverInternal(listener: COMMAND_INTERFACE, data: (COMMAND_INTERFACE.() -> Unit)?) {
        data?.invoke(listener)
    }
}
