package com.jallelin.tgcontrol

import com.jallelin.tgcontrol.client.TelegramControlClient
import com.jallelin.tgcontrol.client.config.TgConfig
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.world.entity.player.Player
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.fail
import standin.host.ExampleHost
import standin.telegram.BotApiServer

/** The mod started by the example host against the stand-in Bot API; once per test JVM. */
object TestGame {
    const val TOKEN = "T0KEN"
    const val OWNER = 42L
    private val dir: Path = Files.createTempDirectory("telegram-control")
    val configFile: Path = dir.resolve("config/telegram-control.json")
    val api = BotApiServer(0, TOKEN, OWNER, dir.resolve("photos"))
    val minecraft: Minecraft = Minecraft.getInstance()
    val player: Player get() = minecraft.player!!
    private val seen = mutableListOf<BotApiServer.Call>()

    /** [config] is written to the config file first; null leaves the file absent. */
    fun start(config: String?) {
        FabricLoader.getInstance().configDir = configFile.parent
        if (config != null) Files.createDirectories(configFile.parent).also { Files.writeString(configFile, config) }
        api.start()
        System.setProperty("telegram-control.apiUrl", "http://127.0.0.1:${api.port}")
        ExampleHost.start()
        onGame { }
    }

    /** Runs [action] on the client thread and returns its result. */
    fun <T> onGame(action: () -> T): T {
        val result = CompletableFuture<T>()
        minecraft.execute { result.complete(action()) }
        return result.get(10, TimeUnit.SECONDS)
    }

    /** Takes the first call to the Bot API, seen or still to come, that [match]es. */
    fun await(seconds: Long = 10, match: (BotApiServer.Call) -> Boolean): BotApiServer.Call {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            seen.firstOrNull(match)?.let { seen.remove(it); return it }
            seen.add(api.calls.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS) ?: fail("no such call; unmatched: $seen"))
        }
    }

    fun reply(text: String, seconds: Long = 10) = await(seconds) { it.text?.contains(text) == true }

    fun ask(message: String, expected: String) = api.userSays(message).let { reply(expected) }

    /** Asserts that nothing containing [text] is sent for [millis]. */
    fun silent(text: String, millis: Long = 1500) {
        Thread.sleep(millis)
        api.calls.drainTo(seen)
        assertEquals(null, seen.firstOrNull { it.text?.contains(text) == true })
    }

    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) if (System.currentTimeMillis() > deadline) fail("timed out") else Thread.sleep(50)
    }

    /** Edits the config file and waits for the mod's hot reload to apply it. */
    fun configure(change: TgConfig.() -> Unit) {
        val wanted = TelegramControlClient.config.copy().apply(change)
        wanted.save()
        waitUntil { TelegramControlClient.config == wanted }
    }
}
