/*
 * Opens the mod's config screen the way Mod Menu does, through the single "modmenu" entrypoint and
 * a parent screen, and drives its buttons and text boxes through onGame. The game starts without a
 * config file written by the test, so the screen first shows the mod's defaults. Test 1 renders,
 * scrolls, edits and cancels, then checks that the file's bytes did not change. Test 2 fills text
 * boxes by index, toggles buttons and saves, then checks the stored config and that the bot now
 * answers. Both tests expect the screen to close back to the same parent.
 */
package com.jallelin.tgcontrol

import com.jallelin.tgcontrol.TestGame.api
import com.jallelin.tgcontrol.TestGame.configFile
import com.jallelin.tgcontrol.TestGame.minecraft
import com.jallelin.tgcontrol.TestGame.onGame
import com.jallelin.tgcontrol.TestGame.reply
import com.jallelin.tgcontrol.client.config.TgConfig
import com.terraformersmc.modmenu.api.ModMenuApi
import java.nio.file.Files
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import standin.host.ExampleHost

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ConfigScreenTest {
    companion object {
        /**
         * The parent screen; closing the config screen has to return to this exact instance.
         */
        private val modList = Screen(Component.literal("Mods"))

        @JvmStatic
        @BeforeAll
        fun start() = TestGame.start(config = null)

        /** Opens the screen as Mod Menu does, from the mod's modmenu entrypoint. */
        private fun open(): Screen = onGame {
            // single() fails unless the host registered exactly one modmenu entrypoint.
            val api = ExampleHost.entrypoints("modmenu").single() as ModMenuApi
            api.getModConfigScreenFactory().create(modList).also { minecraft.gui.setScreen(it) }
        }

        /**
         * Finds the first button whose label starts with name, so "Chat echo" matches "Chat echo:
         * ON". It throws if no button matches.
         */
        private fun Screen.button(name: String) = renderables.filterIsInstance<Button>().first { it.message.string.startsWith(name) }

        /**
         * Returns the text boxes in the order they sit in renderables; test 2 relies on that order
         * through its indexes.
         */
        private fun Screen.boxes() = renderables.filterIsInstance<EditBox>()

        /**
         * Calls onPress directly, without going through the click position as click does.
         */
        private fun Screen.press(name: String) = onGame { button(name).onPress() }

        /** Clicks the middle of the button, where rows scrolled under it must not take the click. */
        private fun Screen.click(name: String) = onGame { button(name).let { mouseClicked(it.x + it.width / 2.0, it.y + it.height / 2.0) } }
    }

    @Test
    @Order(1)
    fun `the screen shows the settings and scrolls, and Cancel changes nothing`() {
        val before = Files.readAllBytes(configFile)
        val screen = open()
        // Collects every text drawn in one render pass.
        val shown = GuiGraphicsExtractor().also { screen.extractRenderState(it, 0, 0, 0f) }.texts
        assertTrue(shown.containsAll(listOf(
            "Telegram Control", "Connection", "Bot token", "Not bound yet — message the bot on Telegram", "Language: Auto",
            "Chat & commands", "Chat echo: ON", "Echo system messages: OFF", "6.0", "30", "Save", "Cancel",
        )))
        // The geofence toggle exists (test 2 presses it) but is not drawn before scrolling, so
        // rows outside the visible area are left out.
        assertFalse(shown.contains("Geofence enabled: OFF"))

        val token = screen.boxes().first()
        val top = token.y
        // Worked example: scrolling down by 2 raises the box by 36 pixels, which is 18 per step,
        // and the screen reports the scroll as handled.
        assertTrue(screen.mouseScrolled(0.0, 0.0, 0.0, -2.0))
        assertEquals(top - 36, token.y)
        // Scrolling 10 steps up stops at the top: the box goes back to its first y and no further.
        screen.mouseScrolled(0.0, 0.0, 0.0, 10.0)
        assertEquals(top, token.y)

        token.setValue("something")
        screen.press("Chat echo")
        screen.click("Cancel")
        assertSame(modList, minecraft.gui.screen())
        // Cancel left the config file exactly as it was, byte for byte, despite the edited token
        // and the toggled echo button.
        assertArrayEquals(before, Files.readAllBytes(configFile))
    }

    @Test
    @Order(2)
    fun `Save writes every field, keeps unparsable numbers and starts the bot`() {
        val screen = open()
        val boxes = screen.boxes()
        // The spaces around the token are trimmed when saved.
        boxes[0].setValue("  ${TestGame.TOKEN} ")
        boxes[1].setValue("4.5")
        // "soon" cannot be parsed, so the field behind box 2 keeps its default; the expected
        // config sets nothing for it.
        boxes[2].setValue("soon")
        boxes[9].setValue("3")
        screen.press("Chat echo")
        // One press moves the language from Auto to ru.
        screen.press("Language")
        screen.press("Geofence enabled")
        screen.click("Save")

        assertSame(modList, minecraft.gui.screen())
        val saved = TgConfig.load()
        assertEquals(
            TgConfig(botToken = TestGame.TOKEN, langCode = "ru", lowHpThreshold = 4.5, echoPlayerChat = false, geofenceEnabled = true, autoScreenshotIntervalMinutes = 3),
            saved,
        )
        // Saving the token started the bot. No chat is bound yet, so the first message gets the
        // language prompt.
        api.userSays("hello")
        reply("Please choose the bot's language")
    }
}
