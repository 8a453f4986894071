/*
 * Starts the game with no config file and with stderr captured, then checks in order what loading
 * the mod does. It covers the log lines, the id helper, the default config written to disk and
 * kept live, how Lang picks Russian, how partial or broken files load, and the hot reload that
 * applies edits and starts the bot when a token appears. The tests share
 * TelegramControlClient.config, so test 2 sets langCode back to null when it ends.
 */
package com.jallelin.tgcontrol

import com.jallelin.tgcontrol.TestGame.configFile
import com.jallelin.tgcontrol.TestGame.minecraft
import com.jallelin.tgcontrol.TestGame.reply
import com.jallelin.tgcontrol.TestGame.silent
import com.jallelin.tgcontrol.TestGame.waitUntil
import com.jallelin.tgcontrol.client.Lang
import com.jallelin.tgcontrol.client.TelegramControlClient
import com.jallelin.tgcontrol.client.config.TgConfig
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class StartTest {
    companion object {
        private val log = ByteArrayOutputStream()

        @JvmStatic
        @BeforeAll
        fun start() {
            // Stderr is redirected before the game starts so the load messages are captured; true
            // turns on autoflush.
            System.setErr(PrintStream(log, true))
            TestGame.start(config = null)
        }
    }

    @Test
    @Order(1)
    fun `mod load logs, names ids and writes the default config`() {
        assertTrue(log.toString().contains("Telegram Control loaded"))
        // With no token in the config, the mod logs that botToken is not set.
        assertTrue(log.toString().contains("botToken is not set"))
        // id puts the mod's namespace in front of the given path.
        assertEquals("telegram-control:status", TelegramControl.id("status").toString())
        assertTrue(Files.exists(configFile))
        // The file written on first load holds the defaults, and both the file and the live config
        // match TgConfig().
        assertEquals(TgConfig(), TgConfig.load())
        assertEquals(TgConfig(), TelegramControlClient.config)
    }

    @Test
    @Order(2)
    fun `Lang takes langCode ru or en, else the game's language`() {
        val config = TelegramControlClient.config
        minecraft.options.languageCode = "ru_ru"
        // Worked example: langCode "en" wins over a Russian game language. The unrecognised "de"
        // falls back to the game language, ru_ru (Russian) and then en_us (not Russian), and "ru"
        // gives Russian whatever the game uses.
        config.langCode = "en"
        assertFalse(Lang.isRussian)
        config.langCode = "de"
        assertTrue(Lang.isRussian)
        minecraft.options.languageCode = "en_us"
        assertFalse(Lang.isRussian)
        config.langCode = "ru"
        assertTrue(Lang.isRussian)
        // Null sends Lang back to following the game language.
        config.langCode = null
    }

    @Test
    @Order(3)
    fun `a file with some keys keeps the other defaults, a broken one gives the defaults`() {
        // Keys missing from the file keep their default values.
        Files.writeString(configFile, """{"lowHpThreshold": 3.5, "langCode": "ru"}""")
        assertEquals(TgConfig(lowHpThreshold = 3.5, langCode = "ru"), TgConfig.load())
        Files.writeString(configFile, "{ broken")
        // A file that cannot be parsed gives the full defaults.
        assertEquals(TgConfig(), TgConfig.load())
    }

    @Test
    @Order(4)
    fun `an edit on disk reaches the live config and a new token starts the bot once`() {
        // Saving a config with a token is picked up by the hot reload, which starts the bot; the
        // wait is 4 seconds.
        TgConfig(botToken = TestGame.TOKEN, ownerChatId = TestGame.OWNER, langCode = "en", lowHpThreshold = 4.0).save()
        reply("Bot started, token accepted", seconds = 4)
        assertEquals(4.0, TelegramControlClient.config.lowHpThreshold)

        // Same token with a new threshold: the reload applies the threshold without starting the
        // bot a second time.
        TgConfig(botToken = TestGame.TOKEN, ownerChatId = TestGame.OWNER, langCode = "en", lowHpThreshold = 2.0).save()
        waitUntil { TelegramControlClient.config.lowHpThreshold == 2.0 }
        silent("Bot started")
    }
}
