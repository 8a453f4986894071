// Stand-in for Minecraft's players (the game is not served here): the health, food, position,
// inventory, equipment and effects that the host or a test gives it.
package net.minecraft.world.entity.player

import com.mojang.authlib.GameProfile
import java.util.EnumMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.floor
import kotlin.math.sqrt
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.core.BlockPos
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack

class Player(val gameProfile: GameProfile) {
    @Volatile var health = 20f
    var maxHealth = 20f
    val foodData = FoodData()
    @Volatile var x = 0.0
    @Volatile var y = 64.0
    @Volatile var z = 0.0
    val inventory = Inventory()
    val equipment = EnumMap<EquipmentSlot, ItemStack>(EquipmentSlot::class.java)
    val activeEffects = CopyOnWriteArrayList<MobEffectInstance>()

    /** Only the local player has a connection to the server. */
    var connection: ClientPacketListener? = null

    fun blockPosition() = BlockPos(floor(x).toInt(), floor(y).toInt(), floor(z).toInt())

    fun distanceTo(other: Player): Float {
        val dx = x - other.x
        val dy = y - other.y
        val dz = z - other.z
        return sqrt(dx * dx + dy * dy + dz * dz).toFloat()
    }

    /** The main hand holds the selected hotbar slot. */
    fun getItemBySlot(slot: EquipmentSlot): ItemStack =
        if (slot == EquipmentSlot.MAINHAND) inventory.getItem(inventory.selected) else equipment[slot] ?: ItemStack.EMPTY
}

class FoodData {
    var foodLevel = 20
}

/** Slots 0-8 are the hotbar, 9-35 the storage. */
class Inventory {
    val items = MutableList(36) { ItemStack.EMPTY }
    var selected = 0

    fun getItem(slot: Int) = items[slot]
}
