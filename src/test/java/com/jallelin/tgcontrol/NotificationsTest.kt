/*
 * Checks the messages the mod sends to the owner on its own: the start notice, low HP, death,
 * echoed chat, geofence, PvP, durability, auto-screenshots, and joining and leaving. Everything
 * shares one game whose config already binds the owner and English. Each test changes the player,
 * the world or the config through onGame and configure, then uses reply or silent to check what
 * the Bot API received. Several tests check that a repeat is held back; they use silent's
 * 1.5-second window, or a sleep so the mod sees an in-between state.
 */
package com.jallelin.tgcontrol

import com.jallelin.tgcontrol.TestGame.configure
import com.jallelin.tgcontrol.TestGame.minecraft
import com.jallelin.tgcontrol.TestGame.onGame
import com.jallelin.tgcontrol.TestGame.player
import com.jallelin.tgcontrol.TestGame.reply
import com.jallelin.tgcontrol.TestGame.silent
import com.jallelin.tgcontrol.client.telegram.TelegramBot
import com.mojang.authlib.GameProfile
import java.util.UUID
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import standin.host.ExampleHost

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class NotificationsTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            TestGame.start("""{"botToken": "${TestGame.TOKEN}", "ownerChatId": ${TestGame.OWNER}, "langCode": "en"}""")
            // A one-minute interval is set here so the auto-screenshot test (order 8) can get one
            // within its 90-second wait.
            configure { autoScreenshotIntervalMinutes = 1 }
        }

        private fun moveTo(x: Double, z: Double) = onGame { player.x = x; player.z = z }
    }

    @Test
    @Order(1)
    fun `a bound bot says it started, with the keyboard`() {
        assertEquals(TelegramBot.MAIN_KEYBOARD, reply("Bot started, token accepted").markup)
    }

    @Test
    @Order(2)
    fun `low HP is reported once within the cooldown`() {
        onGame { player.health = 5f }
        reply("⚠️ Low HP: 5.0/20.0")
        onGame { player.health = 4f }
        // A second drop within the cooldown is not reported again.
        silent("Low HP")
    }

    @Test
    @Order(3)
    fun `death is reported`() {
        onGame { player.health = 0f }
        reply("💀 You died!")
        // Restores full health so the low-HP and death checks do not fire during later tests.
        onGame { player.health = 20f }
    }

    @Test
    @Order(4)
    fun `chat and system messages are echoed, overlay ones are not`() {
        onGame {
            // Calls every registered chat listener with sender Alex; the echo shows the sender's
            // name before the text.
            ClientReceiveMessageEvents.CHAT.listeners.forEach {
                it.onReceiveChat(Component.literal("hi all"), null, GameProfile(UUID.randomUUID(), "Alex"), null, null)
            }
        }
        reply("💬 Alex: hi all")
        // Echoing system messages is off by default, so it is switched on before game messages are
        // sent.
        configure { echoSystemMessages = true }
        onGame {
            ClientReceiveMessageEvents.GAME.listeners.forEach {
                // The overlay message is not echoed even with system echo on; only the non-overlay
                // one is.
                it.onReceiveGameMessage(Component.literal("Armor stand placed"), true)
                it.onReceiveGameMessage(Component.literal("Server restarts in 5 minutes"), false)
            }
        }
        reply("🖥 Server restarts in 5 minutes")
        silent("Armor stand")
    }

    @Test
    @Order(5)
    fun `leaving the geofence and coming back are reported once each`() {
        // Worked example: (30, 40) is exactly 50 from the center, so at radius 50 it counts as
        // inside and nothing is sent. (31, 40) is about 50.6 away, which counts as leaving.
        moveTo(30.0, 40.0)
        configure { geofenceEnabled = true; geofenceCenterX = 0; geofenceCenterZ = 0; geofenceRadius = 50 }
        silent("perimeter")
        moveTo(31.0, 40.0)
        reply("🚧 Left the perimeter (50 blocks from center)")
        moveTo(60.0, 40.0)
        // Moving further out does not repeat the leave message.
        silent("perimeter")
        moveTo(0.0, 0.0)
        reply("↩️ Returned to the perimeter")
    }

    @Test
    @Order(6)
    fun `a player entering the PvP radius is reported once per approach`() {
        // Alex starts 100 blocks away, outside the radius of 50 set below.
        val alex = Player(GameProfile(UUID.randomUUID(), "Alex")).also { it.x = 100.0 }
        onGame { minecraft.level!!.playerList.add(alex) }
        configure { pvpAlertEnabled = true; pvpAlertRadius = 50 }
        onGame { alex.x = 10.0 }
        reply("⚔️ Player nearby: Alex — 10.0 blocks (10, 64, 0)")
        // While Alex stays inside the radius, no second report is sent.
        silent("Player nearby")
        onGame { alex.x = 100.0 }
        // Alex is left outside for 1.5 seconds so the mod sees him leave and treats the next
        // approach as a new one.
        Thread.sleep(1500)
        onGame { alex.x = 20.0 }
        reply("⚔️ Player nearby: Alex — 20.0 blocks (20, 64, 0)")
    }

    @Test
    @Order(7)
    fun `a worn item is reported once, again only after rising 5 points above the threshold`() {
        // Worked example: damage 230 out of 250 leaves 20, which is 8%, below the default 10%
        // threshold; slot 0 is reported as the item in hand.
        val pickaxe = ItemStack("Iron Pickaxe", 1, 250).also { it.damageValue = 230 }
        onGame { player.inventory.items[0] = pickaxe }
        reply("🔧 Low durability: Iron Pickaxe (in hand) — 8% left")
        // 212 leaves 38 of 250 (15.2%), which the test expects not to re-arm the alert; the sleep
        // lets the mod see the raised value first.
        pickaxe.damageValue = 212
        Thread.sleep(1500)
        pickaxe.damageValue = 230
        silent("Low durability")
        // 210 leaves 40 of 250 (16%), which re-arms the alert, so the next drop to 8% is reported
        // again.
        pickaxe.damageValue = 210
        Thread.sleep(1500)
        pickaxe.damageValue = 230
        reply("🔧 Low durability: Iron Pickaxe (in hand) — 8% left")
    }

    @Test
    @Order(8)
    fun `auto-screenshots come every interval`() {
        // The 90-second wait covers the one-minute interval set in start().
        assertTrue(reply("📸 Auto-screenshot", seconds = 90).photo != null)
    }

    @Test
    @Order(9)
    fun `joining and leaving the game are reported`() {
        // The join message was sent when the host connected at start; reply also matches calls
        // received earlier.
        reply("▶️ Joined the game")
        ExampleHost.disconnect()
        reply("⏹ Left the game")
    }
}
