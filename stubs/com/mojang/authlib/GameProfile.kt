// Stand-in for authlib's GameProfile (not served here): a player's id and name.
package com.mojang.authlib

import java.util.UUID

class GameProfile(val id: UUID, private val name: String) {
    fun name() = name
}
