/*
 * Relays watch MessageEvents from the listener service to in-app collectors. With replay of 1, a
 * late subscriber still receives the latest message.
 */
package org.syriren.app.watch

import com.google.android.gms.wearable.MessageEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object WatchMessageBus {
    private val _messages = MutableSharedFlow<MessageEvent>(replay = 1, extraBufferCapacity = 1)
    val messages: SharedFlow<MessageEvent> = _messages.asSharedFlow()

    fun postMessage(msg: MessageEvent) {
        // tryEmit never suspends. When the buffer is full because a collector is slow, it returns
        // false and the message is dropped.
        _messages.tryEmit(msg)
    }
}
