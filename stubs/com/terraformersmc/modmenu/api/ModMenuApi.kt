// Stand-in for Mod Menu's API (not served here): Mod Menu asks the entrypoint for its screen factory.
package com.terraformersmc.modmenu.api

import net.minecraft.client.gui.screens.Screen

interface ModMenuApi {
    fun getModConfigScreenFactory(): ConfigScreenFactory<*>
}

fun interface ConfigScreenFactory<S : Screen> {
    fun create(parent: Screen?): S
}
