// Stand-in for Minecraft's status effects (the game is not served here).
package net.minecraft.world.effect

import net.minecraft.core.Holder

class MobEffect

class MobEffectInstance(val effect: Holder<MobEffect>, val duration: Int, val amplifier: Int)
