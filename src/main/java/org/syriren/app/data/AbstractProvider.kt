package org.syriren.app.data

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

open class AbstractProvider: ViewModel() {
    data class EventHandler(val type: String, val handler: (e: Event) -> Unit, val tag: String = "")
    private val eventListeners = CopyOnWriteArrayList<EventHandler>()

    data class Event(val error: String, val data:Map<String,String>? = null)

    fun addEventListener(type: String, handler: (e: Event) -> Unit, tag: String = "") {
        // "type.tag" form: the part after the dot is used as tag when none is given
        val typeParts = type.split(".")
        var actualTag = tag
        if(actualTag == "" && typeParts.size > 1) {
            actualTag = typeParts[1]
        }
        this.eventListeners.add(
            EventHandler(
                typeParts[0],
                handler,
                actualTag
            )
        )
    }

    fun triggerEvent(type: String, e: Event) {
        // Handlers always run later on the main thread, not inside this call. An unknown type
        // reaches no handler.
        GlobalScope.launch(Dispatchers.Main) {
            for (handler in eventListeners) {
                if(handler.type == type) {
                    handler.handler(e)
                }
            }
        }
    }

    /**
     * Both type and tag must match, and every matching listener is removed.
     */
    fun removeEventListener(type: String, tag: String) {
        val toRemove = ArrayList<EventHandler>()
        for (handler in eventListeners) {
            if(handler.type == type && handler.tag == tag) {
                toRemove.add(handler)
            }
        }

        // Matches are collected first and removed in a second pass; the list is copied on write, so
        // a dispatch that is iterating it meanwhile keeps its own snapshot.
        for (handler in toRemove) {
            this.eventListeners.remove(handler)
        }
    }

}
