// Stand-in for Minecraft's block positions, registries and holders (the game is not served here).
package net.minecraft.core

import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.resources.Identifier

data class BlockPos(val x: Int, val y: Int, val z: Int)

class Holder<T>(private val value: T, private val key: Identifier?) {
    fun value() = value

    fun unwrapKey(): Optional<Identifier> = Optional.ofNullable(key)
}

class Registry<T : Any> {
    private val keys = ConcurrentHashMap<T, Identifier>()

    fun register(key: Identifier, value: T): T {
        keys[value] = key
        return value
    }

    fun getKey(value: T): Identifier? = keys[value]
}
