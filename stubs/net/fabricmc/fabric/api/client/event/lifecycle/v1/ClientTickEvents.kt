// Stand-in for Fabric API's client tick event (not served here): the host fires it after every tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.client.Minecraft

object ClientTickEvents {
    val END_CLIENT_TICK = Event<EndTick>()

    fun interface EndTick {
        fun onEndTick(client: Minecraft)
    }
}
