// Stand-in for Minecraft's Identifier (the game is not served here): a namespace and a path.
package net.minecraft.resources

class Identifier private constructor(val namespace: String, val path: String) {
    override fun toString() = "$namespace:$path"

    companion object {
        fun fromNamespaceAndPath(namespace: String, path: String) = Identifier(namespace, path)
    }
}
