// Stand-in for Minecraft's chat components (the game is not served here): plain text.
package net.minecraft.network.chat

open class Component(val string: String) {
    override fun toString() = string

    companion object {
        fun literal(text: String) = MutableComponent(text)
    }
}

class MutableComponent(text: String) : Component(text)
