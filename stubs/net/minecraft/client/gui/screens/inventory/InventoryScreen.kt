// Stand-in for Minecraft's inventory screen (the game is not served here).
package net.minecraft.client.gui.screens.inventory

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Player

class InventoryScreen(player: Player) : Screen(Component.literal("Inventory"))
