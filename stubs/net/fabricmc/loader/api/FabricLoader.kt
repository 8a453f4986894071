// Stand-in for Fabric Loader (not served here): the config folder and the mods the host has loaded.
package net.fabricmc.loader.api

import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class FabricLoader private constructor() {
    /** config/ under the working directory, as in a game folder; a host or a test may point it elsewhere. */
    var configDir: Path = Path.of("config")

    /** The ids of the mods the host has loaded. */
    val allMods = CopyOnWriteArrayList<String>()

    companion object {
        private val instance = FabricLoader()
        fun getInstance() = instance
    }
}
