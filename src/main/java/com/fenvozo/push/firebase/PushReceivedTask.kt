package com.fenvozo.push.firebase

/** Hands a received message's data to the listener set by setMessageListener, if any. */
internal class PushReceivedTask(private val data: Map<String, String>) : () -> Unit {
    override fun invoke() {
        Firebase.messageListener?.invoke(data)
    }
}
