// Stand-in for Minecraft's built-in registries (the game is not served here): filled by a host or a test.
package net.minecraft.core.registries

import net.minecraft.core.Registry
import net.minecraft.world.effect.MobEffect

object BuiltInRegistries {
    val MOB_EFFECT = Registry<MobEffect>()
}
