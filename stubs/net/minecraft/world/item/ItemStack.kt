// Stand-in for Minecraft's item stacks (the game is not served here): a named item, its count and wear.
package net.minecraft.world.item

import net.minecraft.network.chat.Component

class ItemStack(private val name: String, var count: Int = 1, val maxDamage: Int = 0) {
    @Volatile var damageValue = 0

    val hoverName: Component get() = Component.literal(name)
    val isEmpty: Boolean get() = count <= 0
    val isDamageableItem: Boolean get() = maxDamage > 0

    companion object {
        val EMPTY = ItemStack("Air", 0)
    }
}
