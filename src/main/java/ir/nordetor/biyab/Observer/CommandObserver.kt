package ir.nordetor.biyab.Observer

import com.talrafen.commontools.ObserverBase.StatefullObserverHandler

/**
 * این کلاس را کلاسی بدانید که یک پیغام و یا دستوری را برای تعداد زیادی از کلاس‌های ثبت نام شده ارسال می‌نماید
 */

open class CommandObserver<COMMAND_INTERFACE> :
    StatefullObserverHandler<COMMAND_INTERFACE, (COMMAND_INTERFACE) -> Unit>() {
    /**
     * The data is itself the command, run once on each listener; null data does nothing.
     */
    override fun informObserverInternal(listener: COMMAND_INTERFACE, data: ((COMMAND_INTERFACE) -> Unit)?) {
        data?.invoke(listener)
    }
}
