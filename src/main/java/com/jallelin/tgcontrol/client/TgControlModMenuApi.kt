package com.jallelin.tgcontrol.client

import com.terraformersmc.modmenu.api.ConfigScreenFactory
import com.terraformersmc.modmenu.api.ModMenuApi

/** Точка входа для Mod Menu: добавляет кнопку-шестерёнку рядом с модом со своим экраном настроек. */
class TgControlModMenuApi : ModMenuApi {
    /**
     * Builds a new TgConfigScreen on each open, passing the screen Mod Menu was showing.
     */
    override fun getModConfigScreenFactory(): ConfigScreenFactory<*> =
        ConfigScreenFactory { parent -> TgConfigScreen(parent) }
}
