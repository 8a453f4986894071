// Stand-in for Fabric API's event holder (not served here): keeps the listeners for the host to call.
package net.fabricmc.fabric.api.event

import java.util.concurrent.CopyOnWriteArrayList

class Event<T> {
    val listeners = CopyOnWriteArrayList<T>()

    fun register(listener: T) {
        listeners.add(listener)
    }
}
