/*
 * Drives the bot through its chat commands in a fixed order, with each test sending a message
 * through the Bot API server and matching the bot's reply by a fragment of its text. All tests
 * share one game, started once in start(), and later tests depend on earlier ones: test 1 binds
 * the owner chat and test 2 sets English, which is why later replies are matched in English. Game
 * state is changed only inside onGame, so it runs on the client thread. Tests that move the
 * player, add players or effects, or change the config put them back before they end.
 */
package com.jallelin.tgcontrol

import com.jallelin.tgcontrol.TestGame.OWNER
import com.jallelin.tgcontrol.TestGame.api
import com.jallelin.tgcontrol.TestGame.ask
import com.jallelin.tgcontrol.TestGame.await
import com.jallelin.tgcontrol.TestGame.configure
import com.jallelin.tgcontrol.TestGame.minecraft
import com.jallelin.tgcontrol.TestGame.onGame
import com.jallelin.tgcontrol.TestGame.player
import com.jallelin.tgcontrol.TestGame.reply
import com.jallelin.tgcontrol.TestGame.silent
import com.jallelin.tgcontrol.TestGame.waitUntil
import com.jallelin.tgcontrol.client.TelegramControlClient
import com.jallelin.tgcontrol.client.config.TgConfig
import com.jallelin.tgcontrol.client.telegram.TelegramBot
import com.mojang.authlib.GameProfile
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.client.multiplayer.PlayerInfo
import net.minecraft.core.Holder
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.world.effect.MobEffect
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/**
 * Runs the tests by their Order numbers, because the chat binding and the language set by the
 * first two tests carry over to all the others.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class BotCommandsTest {
    companion object {
        /**
         * The config holds only the token and no owner chat, so test 1 can bind the first chat
         * that writes.
         */
        @JvmStatic
        @BeforeAll
        fun start() = TestGame.start("""{"botToken": "${TestGame.TOKEN}"}""")

        /**
         * Builds another player at the given x and leaves the other coordinates at their defaults
         * (the replies show 64 and 0). With the owner's player at 0, 0, each distance therefore
         * equals x.
         */
        private fun other(name: String, x: Double) = Player(GameProfile(UUID.randomUUID(), name)).also { it.x = x }

        /**
         * Waits up to 10 seconds for the next line the mod sends to the server; a timeout gives
         * null, which fails the assertEquals that follows.
         */
        private fun sentToServer() = player.connection!!.sent.poll(10, TimeUnit.SECONDS)
    }

    @Test
    @Order(1)
    fun `the first chat binds and gets the language prompt`() {
        // The first message binds its chat as the owner: the prompt goes to OWNER, and the saved
        // config holds OWNER afterwards.
        val prompt = ask("hello", "Please choose the bot's language")
        assertEquals(OWNER, prompt.chatId)
        // The markup is JSON text, so finding the quoted callback data shows that both language
        // buttons are present.
        assertTrue(prompt.markup!!.contains("\"lang_ru\"") && prompt.markup!!.contains("\"lang_en\""))
        assertEquals(OWNER, TgConfig.load().ownerChatId)
    }

    @Test
    @Order(2)
    fun `a language button sets the language, and lang asks again`() {
        assertTrue(api.press("lang_en"))
        // The button press has to be answered with answerCallbackQuery as well as with the text
        // reply checked next.
        await { it.method == "answerCallbackQuery" }
        assertEquals(TelegramBot.MAIN_KEYBOARD, reply("Language set: English").markup)
        assertEquals("en", TgConfig.load().langCode)
        // /lang shows the prompt again even after a language has been chosen.
        ask("/lang", "Please choose the bot's language")
    }

    @Test
    @Order(3)
    fun `help lists the commands with the current settings`() {
        // The help text shows current config values: the nearby radius of 100 and, on the next
        // line, the threshold of 10%.
        val help = ask("/help", "/nearby [radius] — my coordinates + list of nearby players (default radius: 100)")
        assertTrue(help.text!!.contains("(default threshold: 10%)"))
        assertEquals(TelegramBot.MAIN_KEYBOARD, help.markup)
    }

    @Test
    @Order(4)
    fun `status reports health, hunger, position and world`() {
        // Worked example: x 10.5 is shown as 10 and z -3.2 as -4, so coordinates are rounded down
        // rather than toward zero; health keeps its decimal, 13.5.
        onGame { player.health = 13.5f; player.foodData.foodLevel = 17; player.x = 10.5; player.z = -3.2 }
        val status = ask("/status", "HP: 13.5/20.0")
        assertTrue(status.text!!.endsWith("🍗 Hunger: 17/20\n📍 Coordinates: 10, 64, -4\n🌍 World: minecraft:overworld"))
        // Puts the player back at the origin with full health, so the distances in the nearby test
        // are measured from 0, 0.
        onGame { player.health = 20f; player.x = 0.0; player.z = 0.0 }
    }

    @Test
    @Order(5)
    fun `nearby lists the players in the radius, nearest first`() {
        // Carl at 150 is outside both the 50 radius and the default 100 radius.
        onGame { minecraft.level!!.playerList.addAll(listOf(other("Bob", 20.0), other("Alex", 5.0), other("Carl", 150.0))) }
        val nearby = ask("/nearby 50", "Players within 50 blocks")
        // The list is sorted by distance: Alex (5.0) comes before Bob (20.0) even though Bob was
        // added first, and Carl is left out.
        assertTrue(nearby.text!!.endsWith("• Alex — 5.0 blocks (5, 64, 0)\n• Bob — 20.0 blocks (20, 64, 0)"))
        assertFalse(ask("/nearby", "Players within 100 blocks").text!!.contains("Carl"))
        // A radius of 1 leaves nobody, since the nearest player, Alex, is 5.0 away.
        ask("/nearby 1", "nobody nearby")
        // The command name matches regardless of case. The reply is the list header rather than
        // "nobody nearby", so Alex at exactly 5.0 counts as inside, while Bob at 20 does not.
        assertFalse(ask("/Nearby 5", "Players within 5 blocks").text!!.contains("Bob"))
        // Removes the added players and leaves only the owner's player.
        onGame { minecraft.level!!.playerList.retainAll(listOf(player)) }
    }

    @Test
    @Order(6)
    fun `inventory lists the slots, armour and offhand`() {
        // With nothing in any slot, the listing reads "empty".
        ask("/inv", "🎒 Inventory:\nempty")
        onGame {
            player.inventory.items[0] = ItemStack("Stone", 64)
            player.inventory.items[35] = ItemStack("Apple", 3)
            player.equipment[EquipmentSlot.HEAD] = ItemStack("Iron Helmet", 1, 165)
            player.equipment[EquipmentSlot.OFFHAND] = ItemStack("Shield", 1, 336)
        }
        // /inventory gives the same listing as /inv. The exact text shows main slots by index,
        // then armour named by its slot, then the offhand.
        assertEquals(
            "🎒 Inventory:\n• 64x Stone (slot 0)\n• 3x Apple (slot 35)\n🛡 1x Iron Helmet (helmet)\n✋ 1x Shield (in offhand)",
            ask("/inventory", "Stone").text,
        )
    }

    @Test
    @Order(7)
    fun `effects lists level and seconds left`() {
        ask("/effects", "No active effects")
        // Registers speed so the effect's name can be found through the registry; the reply shows
        // the path "speed".
        val speed = BuiltInRegistries.MOB_EFFECT.register(Identifier.fromNamespaceAndPath("minecraft", "speed"), MobEffect())
        // Worked example: a duration of 610 ticks is shown as 30s (610 / 20 = 30.5, cut down to
        // 30), and amplifier 1 is shown as lvl 2.
        onGame { player.activeEffects.add(MobEffectInstance(Holder(speed, null), 610, 1)) }
        ask("/effects", "• speed (lvl 2) — 30s")
        onGame { player.activeEffects.clear() }
    }

    @Test
    @Order(8)
    fun `ping reports the latency from the player list`() {
        // The latency comes from the player-info entry keyed by the player's profile id.
        onGame { player.connection!!.playerInfo[player.gameProfile.id] = PlayerInfo(37) }
        ask("/ping", "Ping: 37 ms")
        onGame { player.connection!!.playerInfo.clear() }
        // With no entry for the player, the latency is reported as unknown.
        ask("/ping", "Ping: unknown")
    }

    @Test
    @Order(9)
    fun `f3 reports version, mods, place, memory and time`() {
        // The day and tick in the reply come from this level gameTime.
        onGame { minecraft.level!!.gameTime = 50_000 }
        val debug = ask("/f3", "🛠 Debug:").text!!
        // Only the text up to the memory label is compared, because the memory figures vary from
        // run to run.
        assertTrue(debug.contains("MC: stand-in (Fabric, mods: 1)\n📍 0, 64, 0 | biome: minecraft:plains | light: 15\n🌍 minecraft:overworld\n🧠 Memory: "))
        assertTrue(debug.contains("⏱ Day 2, tick 20"))
    }

    @Test
    @Order(10)
    fun `screenshot sends the game view as a photo`() {
        val photo = ask("/ss", "📸 Screenshot").photo!!
        // The decoded photo has the size of the client's main render target, 854 by 480.
        assertEquals(854 to 480, ImageIO.read(photo.toFile()).let { it.width to it.height })
    }

    @Test
    @Order(11)
    fun `invscreenshot shoots the inventory and puts the open screen back`() {
        // Opens a screen other than the inventory so the test can check that this same screen
        // comes back afterwards.
        val chat = Screen(Component.literal("Chat"))
        onGame { minecraft.gui.setScreen(chat) }
        // The client thread waits while the command is queued, so that a look at the screen comes
        // between opening the inventory and taking the shot.
        val release = CountDownLatch(1)
        // Holds the client thread, so the tasks the command queues wait behind this one until
        // release.
        minecraft.execute { release.await() }
        api.userSays("/invscreenshot")
        // Gives the bot time to receive the command and queue its work while the client thread is
        // held.
        Thread.sleep(1000)
        val during = CompletableFuture<Screen?>()
        // Queued after the command's tasks, so it reads whichever screen those tasks left open.
        minecraft.execute { during.complete(minecraft.gui.screen()) }
        release.countDown()
        assertTrue(during.get(10, TimeUnit.SECONDS) is InventoryScreen)
        assertTrue(reply("🎒 Inventory").photo != null)
        // Once the shot is taken, the chat screen opened above is set again.
        waitUntil { onGame { minecraft.gui.screen() } == chat }
    }

    @Test
    @Order(12)
    fun `geofence set, status and off save the config`() {
        // The perimeter center is taken from the player's position, x 12 and z -7.
        onGame { player.x = 12.0; player.z = -7.0 }
        ask("/Geofence set 120", "Perimeter set: center (12, -7), radius 120")
        // Subcommand words also match regardless of case, and a second set replaces the radius
        // while keeping the same center.
        ask("/geofence Set 150", "Perimeter set: center (12, -7), radius 150")
        // Reads the saved file back to show that the settings were written to disk, not only
        // applied in memory.
        TgConfig.load().let { assertTrue(it.geofenceEnabled && it.geofenceRadius == 150 && it.geofenceCenterZ == -7) }
        ask("/geofence status", "Perimeter enabled: center (12, -7), radius 150")
        ask("/geofence off", "Perimeter disabled")
        assertFalse(TgConfig.load().geofenceEnabled)
        // Puts the player back at the origin for the later tests.
        onGame { player.x = 0.0; player.z = 0.0 }
    }

    @Test
    @Order(13)
    fun `pvpalert, durabilityalert and autoscreenshot save the config`() {
        ask("/pvpalert On 30", "PvP alert enabled, radius 30")
        ask("/PvpAlert status", "PvP alert enabled, radius 30")
        // Worked example: 95 is capped to 90% and 0 is raised to 1%, so the saved threshold stays
        // between 1 and 90.
        ask("/durabilityalert on 95", "Durability alert enabled, threshold 90%")
        ask("/DurabilityAlert ON 0", "Durability alert enabled, threshold 1%")
        ask("/autoscreenshot 5", "Auto-screenshot enabled, every 5 min")
        TgConfig.load().let { assertTrue(it.pvpAlertEnabled && it.pvpAlertRadius == 30 && it.durabilityAlertThresholdPercent == 1 && it.autoScreenshotIntervalMinutes == 5) }
        ask("/pvpalert off", "PvP alert disabled")
        ask("/durabilityalert off", "Durability alert disabled")
        // An interval of 0 turns auto-screenshots off and is saved as 0.
        ask("/AutoScreenshot 0", "Auto-screenshot disabled")
        TgConfig.load().let { assertFalse(it.pvpAlertEnabled || it.durabilityAlertEnabled || it.autoScreenshotIntervalMinutes != 0) }
    }

    @Test
    @Order(14)
    fun `other commands go to the server, plain text to the chat`() {
        // A command the bot does not handle is passed to the server with its slash kept, and plain
        // text is sent as chat.
        api.userSays("/time set day")
        assertEquals("/time set day", sentToServer())
        api.userSays("hello world")
        assertEquals("hello world", sentToServer())
    }

    @Test
    @Order(15)
    fun `another chat is ignored, and its button presses change nothing`() {
        // Chat 99 is not the owner, so its /status gets no reply; the silent check below confirms
        // that no HP text was sent.
        api.userSays("/status", chatId = 99)
        // The owner's /ping still gets an answer, which shows the bot is running while chat 99 is
        // ignored.
        ask("/ping", "Ping:")
        silent("HP:")

        // The bot was bound to chat 99 for a while, long enough to send it the language prompt.
        configure { ownerChatId = 99 }
        api.userSays("/lang", chatId = 99)
        assertEquals(99L, reply("Please choose the bot's language").chatId)
        configure { ownerChatId = OWNER }
        // The callback from chat 99 is still answered, but the language stays English and no
        // confirmation text is sent.
        assertTrue(api.press("lang_ru", chatId = 99))
        await { it.method == "answerCallbackQuery" }
        silent("Язык установлен")
        assertEquals("en", TelegramControlClient.config.langCode)
    }

    @Test
    @Order(16)
    fun `bad arguments get the usage line`() {
        // An unknown subcommand gets the usage line.
        ask("/geofence around", "Usage: /geofence set [radius] | /geofence off | /geofence status")
        ask("/pvpalert maybe", "Usage: /pvpalert on [radius] | /pvpalert off | /pvpalert status")
        ask("/durabilityalert low", "Usage: /durabilityalert on [%] | /durabilityalert off | /durabilityalert status")
        // A negative interval and a non-number both get the usage line.
        ask("/autoscreenshot -1", "Usage: /autoscreenshot <minutes> (0 to disable)")
        ask("/autoscreenshot often", "Usage: /autoscreenshot <minutes> (0 to disable)")
    }

    @Test
    @Order(17)
    fun `commands and chat can be turned off`() {
        // With both switches off, the bot replies with a refusal and nothing reaches the server.
        configure { allowCommandExecution = false; allowChatMessages = false }
        ask("/time set night", "Command execution is disabled in the config")
        ask("hi there", "Sending chat messages is disabled in the config")
        assertTrue(player.connection!!.sent.isEmpty())
        configure { allowCommandExecution = true; allowChatMessages = true }
    }

    @Test
    @Order(18)
    fun `out of game, the commands say so`() {
        // Keeps the current player and level so they can be restored at the end.
        val (me, level) = onGame { minecraft.player to minecraft.level }
        onGame { minecraft.player = null; minecraft.level = null }
        // Each in-game query refuses in the same way when there is no player or level.
        for (command in listOf("/status", "/nearby", "/inv", "/effects", "/ping", "/f3", "/invscreenshot")) ask(command, "⚠️ Not in game")
        ask("/ss", "Not in game, nothing to screenshot")
        ask("/geofence set", "Not in game, nowhere to set the perimeter center")
        // Server commands and plain chat get their own message when not in game.
        ask("/time set day", "You're not in the game right now")
        ask("hi", "You're not in the game right now")
        // Restores the saved player and level so later tests see the game again.
        onGame { minecraft.player = me; minecraft.level = level }
    }
}
