// Stand-in for Fabric API's connection events (not served here): the host fires JOIN and DISCONNECT.
package net.fabricmc.fabric.api.client.networking.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.client.Minecraft

object ClientPlayConnectionEvents {
    val JOIN = Event<Join>()
    val DISCONNECT = Event<Disconnect>()

    fun interface Join {
        fun onPlayReady(handler: Any?, sender: Any?, client: Minecraft)
    }

    fun interface Disconnect {
        fun onPlayDisconnect(handler: Any?, client: Minecraft)
    }
}
