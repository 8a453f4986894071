/*
 * Keeps the mod's Telegram and alert settings in one mutable object that is read from and written
 * to a pretty-printed JSON file in the Fabric config directory. load builds an instance from that
 * file and falls back to defaults when the file is missing, empty or unreadable; when the file is
 * missing, it also writes the defaults out. save writes an instance back, and fileModifiedMillis
 * reports the file's timestamp. applyFrom copies another instance's values into an existing one,
 * so code holding that reference sees the new settings.
 */
package com.jallelin.tgcontrol.client.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.jallelin.tgcontrol.TelegramControl
import net.fabricmc.loader.api.FabricLoader
import org.slf4j.LoggerFactory
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * As a data class, two instances are equal when every constructor property matches. Each default
 * here is the value a freshly created file receives.
 */
data class TgConfig(
    var botToken: String = "",
    var ownerChatId: Long = 0L,
    var langCode: String? = null,
    var lowHpThreshold: Double = 6.0,
    var hpAlertCooldownSeconds: Int = 30,

    var echoPlayerChat: Boolean = true,
    var echoSystemMessages: Boolean = false,

    var allowCommandExecution: Boolean = true,
    var allowChatMessages: Boolean = true,

    var notifyOnDeath: Boolean = true,
    var notifyOnJoinLeaveServer: Boolean = true,

    var defaultNearbyRadius: Int = 100,

    var geofenceEnabled: Boolean = false,
    var geofenceCenterX: Int = 0,
    var geofenceCenterZ: Int = 0,
    var geofenceRadius: Int = 200,

    var pvpAlertEnabled: Boolean = false,
    var pvpAlertRadius: Int = 50,

    var durabilityAlertEnabled: Boolean = true,
    var durabilityAlertThresholdPercent: Int = 10,

    var autoScreenshotIntervalMinutes: Int = 0
) {
    companion object {
        private val GSON: Gson = GsonBuilder()
            .setPrettyPrinting()
            // Явный InstanceCreator, чтобы дефолтные значения не пропали при десериализации.
            .registerTypeAdapter(TgConfig::class.java, InstanceCreator<TgConfig> { TgConfig() })
            .create()

        /**
         * Lazy, so the Fabric loader is queried only when load, save or fileModifiedMillis first
         * needs the shared path.
         */
        private val path: Path by lazy {
            FabricLoader.getInstance().configDir.resolve("telegram-control.json")
        }

        @JvmStatic
        fun load(): TgConfig {
            return try {
                if (Files.exists(path)) {
                    // fromJson returns null for an empty file, and the elvis then falls back to
                    // defaults.
                    Files.newBufferedReader(path).use { GSON.fromJson(it, TgConfig::class.java) ?: TgConfig() }
                } else {
                    // Writing the defaults here leaves a file listing every key for the user to
                    // edit.
                    val fresh = TgConfig()
                    fresh.save()
                    fresh
                }
            } catch (e: Exception) {
                // A file that exists but fails to parse is left untouched on disk. Defaults are
                // used only in memory.
                LoggerFactory.getLogger(TelegramControl.MOD_ID).warn("[telegram-control] failed to read $path, using defaults: ${e.message}")
                TgConfig()
            }
        }

        /** Возвращает время последней модификации файла или нуль если файла нет. */
        @JvmStatic
        fun fileModifiedMillis(): Long = try {
            // Zero stands both for a missing file and for an error while reading the timestamp, so
            // a caller cannot tell the two apart.
            if (Files.exists(path)) Files.getLastModifiedTime(path).toMillis() else 0L
        } catch (e: Exception) { 0L }
    }

    fun save() {
        try {
            // createDirectories does nothing when the directory already exists.
            Files.createDirectories(path.parent)
            Files.newBufferedWriter(path).use { GSON.toJson(this, it) }
        } catch (_: IOException) {
        }
    }

    /**
     * Copies every field into this instance instead of replacing it. A property added to the
     * constructor must also be copied here, or this copy will not carry it over.
     */
    fun applyFrom(other: TgConfig) {
        this.botToken = other.botToken
        this.ownerChatId = other.ownerChatId
        this.langCode = other.langCode
        this.lowHpThreshold = other.lowHpThreshold
        this.hpAlertCooldownSeconds = other.hpAlertCooldownSeconds
        this.echoPlayerChat = other.echoPlayerChat
        this.echoSystemMessages = other.echoSystemMessages
        this.allowCommandExecution = other.allowCommandExecution
        this.allowChatMessages = other.allowChatMessages
        this.notifyOnDeath = other.notifyOnDeath
        this.notifyOnJoinLeaveServer = other.notifyOnJoinLeaveServer
        this.defaultNearbyRadius = other.defaultNearbyRadius

        this.geofenceEnabled = other.geofenceEnabled
        this.geofenceCenterX = other.geofenceCenterX
        this.geofenceCenterZ = other.geofenceCenterZ
        this.geofenceRadius = other.geofenceRadius

        this.pvpAlertEnabled = other.pvpAlertEnabled
        this.pvpAlertRadius = other.pvpAlertRadius

        this.durabilityAlertEnabled = other.durabilityAlertEnabled
        this.durabilityAlertThresholdPercent = other.durabilityAlertThresholdPercent

        this.autoScreenshotIntervalMinutes = other.autoScreenshotIntervalMinutes
    }

    /**
     * A token made only of whitespace counts as not configured, and ownerChatId is not checked.
     */
    val isConfigured: Boolean get() = botToken.isNotBlank()
}
