// Stand-in for Minecraft's equipment slots (the game is not served here).
package net.minecraft.world.entity

enum class EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD }
