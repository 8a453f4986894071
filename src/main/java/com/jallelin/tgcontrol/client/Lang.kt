package com.jallelin.tgcontrol.client

import com.jallelin.tgcontrol.client.config.TgConfig
import net.minecraft.client.Minecraft

/**
 * Простая локализация RU/EN. Язык берётся из конфига, а если он там не задан —
 * по языку Minecraft.
 */
object Lang {
    var config: TgConfig? = null

    val isRussian: Boolean
        get() {
            // Only "ru" and "en" override. Any other code, or a null config, falls through to
            // Minecraft's language.
            config?.langCode?.let { code ->
                if (code == "ru") return true
                if (code == "en") return false
            }
            // Any failure reading the client options yields English.
            return try {
                Minecraft.getInstance().options.languageCode.startsWith("ru", ignoreCase = true)
            } catch (_: Exception) { false }
        }

    fun t(ru: String, en: String): String = if (isRussian) ru else en
}
