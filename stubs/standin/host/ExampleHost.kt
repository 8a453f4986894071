// Stand-in for the host program, Fabric Loader inside the Minecraft client (neither is served here).
// It reads fabric.mod.json, calls the entrypoints, puts the local player into a level, fires JOIN, runs
// the client tick loop at 20 ticks a second, and fires DISCONNECT at the end of its input or on interrupt.
package standin.host

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.authlib.GameProfile
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.multiplayer.PlayerInfo
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.player.Player

object ExampleHost {
    private val minecraft = Minecraft.getInstance()
    private val disconnected = AtomicBoolean(false)

    private val modJson: JsonObject by lazy {
        ExampleHost::class.java.getResourceAsStream("/fabric.mod.json")!!.reader().use { JsonParser.parseReader(it).asJsonObject }
    }

    /** The instances of the entrypoints listed under [key]; the Kotlin adapter hands on an object's instance. */
    fun entrypoints(key: String): List<Any> = modJson.getAsJsonObject("entrypoints").getAsJsonArray(key).map { entry ->
        val kotlin = entry.isJsonObject && entry.asJsonObject["adapter"]?.asString == "kotlin"
        val type = Class.forName(if (entry.isJsonObject) entry.asJsonObject["value"].asString else entry.asString)
        if (kotlin && type.fields.any { it.name == "INSTANCE" }) type.getField("INSTANCE").get(null)
        else type.getDeclaredConstructor().newInstance()
    }

    fun start() {
        FabricLoader.getInstance().allMods.add(modJson["id"].asString)
        entrypoints("main").forEach { (it as ModInitializer).onInitialize() }
        entrypoints("client").forEach { (it as ClientModInitializer).onInitializeClient() }

        val player = Player(GameProfile(UUID.randomUUID(), "Player"))
        player.connection = ClientPacketListener().apply { playerInfo[player.gameProfile.id] = PlayerInfo(0) }
        val level = ClientLevel(Identifier.fromNamespaceAndPath("minecraft", "overworld"))
        level.playerList.add(player)
        minecraft.execute {
            minecraft.player = player
            minecraft.level = level
            ClientPlayConnectionEvents.JOIN.listeners.forEach { it.onPlayReady(player.connection, null, minecraft) }
        }
        thread(isDaemon = true, name = "Render thread") {
            while (true) {
                minecraft.runTasks()
                minecraft.level?.let { it.gameTime++ }
                ClientTickEvents.END_CLIENT_TICK.listeners.forEach { it.onEndTick(minecraft) }
                Thread.sleep(50)
            }
        }
    }

    /** Leaves the level, once. */
    fun disconnect() {
        if (disconnected.getAndSet(true)) return
        ClientPlayConnectionEvents.DISCONNECT.listeners.forEach { it.onPlayDisconnect(minecraft.player?.connection, minecraft) }
        minecraft.player = null
        minecraft.level = null
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // The pause lets the mod's last messages go out before the JVM ends.
        Runtime.getRuntime().addShutdownHook(Thread { disconnect(); Thread.sleep(1000) })
        start()
        while (readlnOrNull() != null) continue
        exitProcess(0)
    }
}
