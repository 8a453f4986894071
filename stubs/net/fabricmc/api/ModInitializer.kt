// Stand-in for Fabric Loader's entrypoint types (not served here): the example host calls them.
package net.fabricmc.api

fun interface ModInitializer {
    fun onInitialize()
}

fun interface ClientModInitializer {
    fun onInitializeClient()
}
