// Stand-in for Minecraft's client level and connection (the game and its server are not rebuilt): the
// level holds what the host or a test gives it; the connection prints and records what the mod sends
// to the server.
package net.minecraft.client.multiplayer

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.player.Player

class ClientLevel(private val dimensionKey: Identifier) {
    val playerList = CopyOnWriteArrayList<Player>()
    @Volatile var biome = Identifier.fromNamespaceAndPath("minecraft", "plains")
    @Volatile var light = 15
    @Volatile var gameTime = 0L

    fun players(): List<Player> = playerList

    fun dimension() = dimensionKey

    fun getBiome(pos: BlockPos) = Holder(biome, biome)

    fun getMaxLocalRawBrightness(pos: BlockPos) = light
}

class ClientPacketListener {
    /** Commands with their slash, and chat lines, in the order sent. */
    val sent = LinkedBlockingQueue<String>()
    val playerInfo = ConcurrentHashMap<UUID, PlayerInfo>()

    fun sendCommand(command: String) = send("/$command")

    fun sendChat(message: String) = send(message)

    private fun send(line: String) {
        sent.add(line)
        println("[to server] $line")
    }

    fun getPlayerInfo(id: UUID): PlayerInfo? = playerInfo[id]
}

class PlayerInfo(val latency: Int)
