/*
 * Fabric mod entry point that logs one line when the mod initializes and builds resource
 * identifiers under the mod's own namespace.
 */
package com.jallelin.tgcontrol

import net.fabricmc.api.ModInitializer
import net.minecraft.resources.Identifier
import org.slf4j.LoggerFactory

object TelegramControl : ModInitializer {
    const val MOD_ID = "telegram-control"

    private val LOGGER = LoggerFactory.getLogger(MOD_ID)

    override fun onInitialize() {
        LOGGER.info("Telegram Control loaded")
    }

    fun id(path: String): Identifier = Identifier.fromNamespaceAndPath(MOD_ID, path)
}
