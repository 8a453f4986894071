// Stand-in for Minecraft's SharedConstants (the game is not served here): the version the host runs.
package net.minecraft

object SharedConstants {
    var version = WorldVersion("stand-in")

    fun getCurrentVersion() = version
}

class WorldVersion(private val name: String) {
    fun name() = name
}
