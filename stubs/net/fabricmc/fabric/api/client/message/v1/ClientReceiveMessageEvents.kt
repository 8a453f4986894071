// Stand-in for Fabric API's received-message events (not served here): a host or a test fires them.
package net.fabricmc.fabric.api.client.message.v1

import com.mojang.authlib.GameProfile
import net.fabricmc.fabric.api.event.Event
import net.minecraft.network.chat.Component

object ClientReceiveMessageEvents {
    val CHAT = Event<Chat>()
    val GAME = Event<Game>()

    /** The signed message, chat type and time that the mod leaves unread are passed as they come. */
    fun interface Chat {
        fun onReceiveChat(message: Component, signedMessage: Any?, sender: GameProfile?, params: Any?, receptionTimestamp: Any?)
    }

    fun interface Game {
        fun onReceiveGameMessage(message: Component, overlay: Boolean)
    }
}
