/*
 * Connects the Minecraft client to a Telegram bot. Each incoming bot text goes through
 * handleTelegramMessage and becomes a status report, a screenshot, a settings change, an in-game
 * command or a chat line. Game state is read inside client.execute blocks, and the results go back
 * through bot.sendMessage or bot.sendPhoto. Two END_CLIENT_TICK callbacks watch health, the
 * geofence, nearby players and equipment wear, keeping per-session state in the private fields;
 * joining a server or losing the player or level resets that state. Two daemon threads poll the
 * config file and the auto-screenshot timer. onInitializeClient must run before anything else,
 * because config and bot are lateinit and every handler reads them.
 */
package com.jallelin.tgcontrol.client

import com.jallelin.tgcontrol.TelegramControl
import com.jallelin.tgcontrol.client.Lang.t
import com.jallelin.tgcontrol.client.config.TgConfig
import com.jallelin.tgcontrol.client.telegram.TelegramBot
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.SharedConstants
import net.minecraft.client.Minecraft
import net.minecraft.client.Screenshot
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.player.Player
import org.slf4j.LoggerFactory

object TelegramControlClient : ClientModInitializer {
    // Main inventory slots (27 storage + 9 hotbar); armor/offhand are equipment slots.
    private const val MAIN_INVENTORY_SIZE = 36

    // Durability has to climb more than this many points above the threshold before the
    // alert re-arms for that slot, so a reading hovering around the threshold doesn't spam the chat.
    private const val DURABILITY_ALERT_HYSTERESIS_PERCENT = 5

    /**
     * Slots scanned by checkDurabilityAlert. Each slot has its own entry in durabilityWarnedSlots,
     * so a worn-out helmet does not silence an alert for the item in hand.
     */
    private val DURABILITY_TRACKED_SLOTS = listOf(
        EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
    )
    /**
     * Used only by sendInventory, which lists the offhand on its own line after these four.
     */
    private val ARMOR_SLOTS = listOf(
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
    )

    /**
     * Any slot other than the six listed here falls back to the enum constant's name,
     * untranslated.
     */
    private fun equipmentLabel(slot: EquipmentSlot) = when (slot) {
        EquipmentSlot.MAINHAND -> t("в руке", "in hand")
        EquipmentSlot.OFFHAND -> t("в оффхенде", "in offhand")
        EquipmentSlot.HEAD -> t("шлем", "helmet")
        EquipmentSlot.CHEST -> t("нагрудник", "chestplate")
        EquipmentSlot.LEGS -> t("штаны", "leggings")
        EquipmentSlot.FEET -> t("ботинки", "boots")
        else -> slot.name
    }

    /**
     * Keyed by the mod id, so these lines share a logger name with the rest of the mod.
     */
    private val logger = LoggerFactory.getLogger(TelegramControl.MOD_ID)
    /**
     * Assigned once in onInitializeClient. reloadConfigFromDisk calls applyFrom on this same
     * object instead of reassigning the field, so Lang.config, which holds the same reference,
     * stays pointed at it.
     */
    lateinit var config: TgConfig
    /**
     * Replaced as a whole by startBot. Handlers read the field when they run, so a restarted bot
     * is picked up with no re-registration.
     */
    lateinit var bot: TelegramBot

    // HP / death notifications
    private var lastHealth = -1f
    /**
     * Starts at 0, so now minus this is huge on the first low-HP event and the cooldown never
     * blocks the first alert.
     */
    private var lastAlertTime = 0L

    // Nearby player alerts / geofence
    private var wasInsideGeofence = true
    /**
     * Counts only ticks on which a player and a level exist. Only its value modulo 20 is used, to
     * throttle the PvP and durability checks.
     */
    private var proximityTickCounter = 0
    /**
     * Player UUIDs that were within the PvP radius at the last check. It is a concurrent set
     * because it is cleared by handlePvpAlertCommand and the JOIN callback, which do not go
     * through client.execute, as well as by the tick callback.
     */
    private val nearbyPlayerIds: MutableSet<UUID> = ConcurrentHashMap.newKeySet()

    // Item durability / tool wear
    private val durabilityWarnedSlots: MutableSet<EquipmentSlot> = ConcurrentHashMap.newKeySet()

    // Auto-screenshots
    private var lastAutoScreenshotTime = 0L

    /**
     * Polling period of the config watcher thread, so an edit to the file takes effect within
     * about two seconds.
     */
    private const val CONFIG_WATCH_INTERVAL_MS = 2000L

    /**
     * Loading the config must come first, because every later step reads the config field.
     */
    override fun onInitializeClient() {
        config = TgConfig.load()
        Lang.config = config
        // Setting the timestamp to now makes the first automatic screenshot wait one full interval
        // after the game starts instead of firing on the watcher's first pass.
        lastAutoScreenshotTime = System.currentTimeMillis()

        startBot()
        startConfigWatcher()
        startAutoScreenshotWatcher()
        registerHpWatcher()
        registerChatEcho()
        registerConnectionEvents()
        registerProximityWatchers()
    }

    /**
     * Called at start-up and again by reloadConfigFromDisk once a bot token appears in the file.
     * The old instance is stopped first so two bots never poll at once.
     */
    fun startBot() {
        // Stop the previous bot instance first.
        if (::bot.isInitialized) bot.stop()
        bot = TelegramBot(config).apply {
            // Only the message text is used. The first and third callback arguments are ignored.
            onUpdate = { _, text, _ -> handleTelegramMessage(text) }
            onBoundChat = { chatId -> logger.info("[telegram-control] Chat $chatId bound as owner") }
            start()
        }
    }

    /**
     * The when-branches are tested top to bottom. Every named command must sit above the generic
     * "/" branch, or it would be forwarded to the server as a Minecraft command. Matching ignores
     * case and runs after trim, so " /SS " takes a screenshot.
     */
    private fun handleTelegramMessage(rawText: String) {
        val text = rawText.trim()
        val client = Minecraft.getInstance()

        when {
            // Exact matches only: "/ss now" does not match here and falls through to the
            // Minecraft-command branch.
            text.equals("/screenshot", ignoreCase = true) || text.equals("/ss", ignoreCase = true) ->
                takeAndSendScreenshot()

            text.equals("/invscreenshot", ignoreCase = true) -> {
                sendInventoryScreenshot()
            }

            text.equals("/status", ignoreCase = true) -> {
                sendStatus()
            }

            // The "/nearby " prefix with a trailing space keeps something like "/nearbyx" out of
            // this branch.
            text.equals("/nearby", ignoreCase = true) || text.startsWith("/nearby ", ignoreCase = true) -> {
                // "/nearby 64" leaves "64" and gives radius 64. "/nearby" alone or "/nearby far"
                // fails toIntOrNull and uses config.defaultNearbyRadius.
                val radius = text.substring("/nearby".length).trim().toIntOrNull() ?: config.defaultNearbyRadius
                sendNearbyPlayers(radius = radius)
            }

            text.equals("/inventory", ignoreCase = true) || text.equals("/inv", ignoreCase = true) -> {
                sendInventory()
            }

            text.equals("/effects", ignoreCase = true) -> {
                sendEffects()
            }

            text.equals("/ping", ignoreCase = true) -> {
                sendPing()
            }

            text.equals("/f3", ignoreCase = true) || text.equals("/debug", ignoreCase = true) -> {
                sendDebugInfo()
            }

            text.equals("/geofence", ignoreCase = true) || text.startsWith("/geofence ", ignoreCase = true) -> {
                // Whatever follows the command word, trimmed, is passed as args: "/geofence set
                // 100" passes "set 100", and a bare "/geofence" passes an empty string.
                handleGeofenceCommand(text.substring("/geofence".length).trim())
            }

            text.equals("/pvpalert", ignoreCase = true) || text.startsWith("/pvpalert ", ignoreCase = true) -> {
                handlePvpAlertCommand(text.substring("/pvpalert".length).trim())
            }

            text.equals("/durabilityalert", ignoreCase = true) || text.startsWith("/durabilityalert ", ignoreCase = true) -> {
                handleDurabilityAlertCommand(text.substring("/durabilityalert".length).trim())
            }

            text.equals("/autoscreenshot", ignoreCase = true) || text.startsWith("/autoscreenshot ", ignoreCase = true) -> {
                handleAutoScreenshotCommand(text.substring("/autoscreenshot".length).trim())
            }

            text.equals("/language", ignoreCase = true) || text.equals("/lang", ignoreCase = true) -> {
                bot.sendLanguagePrompt()
            }

            text.equals("/help", ignoreCase = true) || text.equals("/start", ignoreCase = true) -> {
                // The help text interpolates the current config values, so the listed defaults
                // reflect any hot-reload.
                bot.sendMessage(t(
                    "Команды:\n" +
                        "/screenshot (или /ss) — скриншот игры\n" +
                        "/invscreenshot — скриншот с открытым инвентарём\n" +
                        "/status — HP, голод, координаты, мир\n" +
                        "/nearby [радиус] — мои координаты + список игроков рядом (радиус по умолчанию: ${config.defaultNearbyRadius})\n" +
                        "/inventory (или /inv) — список предметов в инвентаре\n" +
                        "/effects — активные эффекты зелий\n" +
                        "/ping — пинг до сервера\n" +
                        "/f3 (или /debug) — расширенная отладочная инфа\n" +
                        "/geofence set [радиус] | off | status — алерт при выходе за периметр\n" +
                        "/pvpalert on [радиус] | off | status — алерт при появлении игрока рядом\n" +
                        "/durabilityalert on [%] | off | status — алерт при низкой прочности предмета в руках/броне (порог по умолчанию: ${config.durabilityAlertThresholdPercent}%)\n" +
                        "/autoscreenshot <минуты> — периодический авто-скриншот (0 — выключить)\n" +
                        "/language (или /lang) — сменить язык бота\n" +
                        "/<команда> — выполнить команду майнкрафта (например /time set day)\n" +
                        "любой другой текст без / — уходит в игровой чат как обычное сообщение",
                    "Commands:\n" +
                        "/screenshot (or /ss) — screenshot of the game\n" +
                        "/invscreenshot — screenshot with inventory open\n" +
                        "/status — HP, hunger, coordinates, world\n" +
                        "/nearby [radius] — my coordinates + list of nearby players (default radius: ${config.defaultNearbyRadius})\n" +
                        "/inventory (or /inv) — list of items in inventory\n" +
                        "/effects — active potion effects\n" +
                        "/ping — ping to the server\n" +
                        "/f3 (or /debug) — extended debug info\n" +
                        "/geofence set [radius] | off | status — alert on leaving the perimeter\n" +
                        "/pvpalert on [radius] | off | status — alert when a player appears nearby\n" +
                        "/durabilityalert on [%] | off | status — alert on low durability of a held/worn item (default threshold: ${config.durabilityAlertThresholdPercent}%)\n" +
                        "/autoscreenshot <minutes> — periodic auto-screenshot (0 to disable)\n" +
                        "/language (or /lang) — change the bot's language\n" +
                        "/<command> — run a Minecraft command (e.g. /time set day)\n" +
                        "any other text without / — sent to the in-game chat as a regular message"
                ), TelegramBot.MAIN_KEYBOARD)
            }

            // Catch-all for any other slash text. It is checked against allowCommandExecution
            // before anything is queued on the client thread.
            text.startsWith("/") -> {
                if (!config.allowCommandExecution) {
                    bot.sendMessage(t(
                        "⛔ Выполнение команд отключено в конфиге",
                        "⛔ Command execution is disabled in the config",
                    ))
                    return
                }
                // Drops only the leading slash: "/time set day" becomes "time set day", which
                // sendCommand expects without a slash.
                val cmd = text.substring(1)
                runOnClient(client) { it.player?.connection?.sendCommand(cmd) }
            }

            else -> {
                if (!config.allowChatMessages) {
                    bot.sendMessage(t(
                        "⛔ Отправка чат-сообщений отключена в конфиге",
                        "⛔ Sending chat messages is disabled in the config",
                    ))
                    return
                }
                // Plain text is sent unchanged as a chat message, after the trim done at the top
                // of the method.
                runOnClient(client) { it.player?.connection?.sendChat(text) }
            }
        }
    }

    /**
     * The in-game check runs on the client thread when the task executes, not when it is queued,
     * so a disconnect in between is reported instead of dereferencing a missing player.
     */
    private fun runOnClient(client: Minecraft, action: (Minecraft) -> Unit) {
        client.execute {
            if (client.player == null || client.level == null) {
                bot.sendMessage(t("⚠️ Ты сейчас не в игре", "⚠️ You're not in the game right now"))
                return@execute
            }
            action(client)
        }
    }

    /**
     * Gathers player data inside client.execute so entity fields are read on the game thread. A
     * reply is sent even when no player exists.
     */
    private fun sendStatus() {
        val client = Minecraft.getInstance()
        client.execute {
            val player = client.player ?: run {
                bot.sendMessage(t("⚠️ Не в игре", "⚠️ Not in game"))
                return@execute
            }
            val pos = player.blockPosition()
            val world = client.level?.dimension()?.toString() ?: "?"
            // Health is rounded to one decimal, but maxHealth is printed as a raw Float, so the
            // result reads like "17.5/20.0". Food is shown out of a fixed 20.
            val hp = String.format("%.1f", player.health)
            val maxHp = player.maxHealth
            val food = player.foodData.foodLevel

            bot.sendMessage(
                t(
                    "❤️ HP: $hp/$maxHp\n" +
                        "🍗 Голод: $food/20\n" +
                        "📍 Координаты: ${pos.x}, ${pos.y}, ${pos.z}\n" +
                        "🌍 Мир: $world",
                    "❤️ HP: $hp/$maxHp\n" +
                        "🍗 Hunger: $food/20\n" +
                        "📍 Coordinates: ${pos.x}, ${pos.y}, ${pos.z}\n" +
                        "🌍 World: $world",
                ),
            )
        }
    }

    /**
     * The radius is inclusive and measured in blocks. A negative radius filters everyone out and
     * produces the "nobody nearby" line.
     */
    private fun sendNearbyPlayers(radius: Int) {
        val client = Minecraft.getInstance()
        client.execute {
            val player = client.player ?: run {
                bot.sendMessage(t("⚠️ Не в игре", "⚠️ Not in game"))
                return@execute
            }
            val level = client.level ?: run {
                bot.sendMessage(t("⚠️ Не в игре", "⚠️ Not in game"))
                return@execute
            }

            val myPos = player.blockPosition()
            val builder = StringBuilder()
            builder.append(
                t(
                    "📍 Мои координаты: ${myPos.x}, ${myPos.y}, ${myPos.z}\n",
                    "📍 My coordinates: ${myPos.x}, ${myPos.y}, ${myPos.z}\n",
                )
            )
            builder.append(
                t(
                    "👥 Игроки в радиусе $radius блоков:\n",
                    "👥 Players within $radius blocks:\n",
                )
            )

            // distanceTo is the full 3D distance between the entities, unlike the horizontal-only
            // geofence check. Results are sorted nearest first, and the local player is excluded
            // by identity.
            val others = level.players()
                .filter { it != player }
                .map { it to player.distanceTo(it).toDouble() }
                .filter { it.second <= radius }
                .sortedBy { it.second }

            if (others.isEmpty()) {
                builder.append(t("никого рядом нет", "nobody nearby"))
            } else {
                others.forEach { (other, dist) ->
                    val pos = other.blockPosition()
                    val name = other.gameProfile.name()
                    builder.append(
                        t(
                            "• $name — ${String.format("%.1f", dist)} блоков (${pos.x}, ${pos.y}, ${pos.z})\n",
                            "• $name — ${String.format("%.1f", dist)} blocks (${pos.x}, ${pos.y}, ${pos.z})\n",
                        )
                    )
                }
            }

            // trim removes the trailing newline left by the last appended line.
            bot.sendMessage(builder.toString().trim())
        }
    }

    /**
     * Lists the 36 main slots by index, then worn armor, then the offhand. Empty stacks are
     * skipped, and "empty" is written only when none of the three passes found an item.
     */
    private fun sendInventory() {
        val client = Minecraft.getInstance()
        client.execute {
            val player = client.player ?: run {
                bot.sendMessage(t("⚠️ Не в игре", "⚠️ Not in game"))
                return@execute
            }
            val inv = player.inventory
            val builder = StringBuilder(t("🎒 Инвентарь:\n", "🎒 Inventory:\n"))
            var any = false
            // Indices 0 to 35 cover the storage and hotbar. Armor and offhand are read through
            // getItemBySlot below instead of by index.
            for (i in 0 until MAIN_INVENTORY_SIZE) {
                val stack = inv.getItem(i)
                if (!stack.isEmpty) {
                    any = true
                    builder.append(
                        t(
                            "• ${stack.count}x ${stack.hoverName.string} (слот $i)\n",
                            "• ${stack.count}x ${stack.hoverName.string} (slot $i)\n",
                        )
                    )
                }
            }
            for (slot in ARMOR_SLOTS) {
                val stack = player.getItemBySlot(slot)
                if (!stack.isEmpty) {
                    any = true
                    builder.append("🛡 ${stack.count}x ${stack.hoverName.string} (${equipmentLabel(slot)})\n")
                }
            }
            val offhand = player.getItemBySlot(EquipmentSlot.OFFHAND)
            if (!offhand.isEmpty) {
                any = true
                builder.append("✋ ${offhand.count}x ${offhand.hoverName.string} (${equipmentLabel(EquipmentSlot.OFFHAND)})\n")
            }
            if (!any) builder.append(t("пусто", "empty"))
            bot.sendMessage(builder.toString().trim())
        }
    }

    private fun sendEffects() {
        val client = Minecraft.getInstance()
        client.execute {
            val player = client.player ?: run {
                bot.sendMessage(t("⚠️ Не в игре", "⚠️ Not in game"))
                return@execute
            }
            // An empty map triggers an early, separate reply instead of a header with no lines
            // under it.
            val effects = player.activeEffects
            if (effects.isEmpty()) {
                bot.sendMessage(t("✨ Активных эффектов нет", "✨ No active effects"))
                return@execute
            }
            val builder = StringBuilder(t("✨ Активные эффекты:\n", "✨ Active effects:\n"))
            effects.forEach { eff ->
                val name = BuiltInRegistries.MOB_EFFECT.getKey(eff.effect.value())?.path ?: "?"
                // Duration is in ticks at 20 per second and is truncated: 610 ticks shows as 30
                // seconds. The amplifier is zero-based, so amplifier 0 prints as level 1.
                val seconds = eff.duration / 20
                builder.append(
                    t(
                        "• $name (ур. ${eff.amplifier + 1}) — ${seconds}с\n",
                        "• $name (lvl ${eff.amplifier + 1}) — ${seconds}s\n",
                    )
                )
            }
            bot.sendMessage(builder.toString().trim())
        }
    }

    private fun sendPing() {
        val client = Minecraft.getInstance()
        client.execute {
            val player = client.player ?: run {
                bot.sendMessage(t("⚠️ Не в игре", "⚠️ Not in game"))
                return@execute
            }
            val connection = player.connection ?: run {
                bot.sendMessage(t("⚠️ Не в игре", "⚠️ Not in game"))
                return@execute
            }
            // Looks up the local player's own entry in the connection's player list by profile id.
            // A missing entry or a negative latency is reported as unknown.
            val latency = connection.getPlayerInfo(player.gameProfile.id)?.latency
            bot.sendMessage(
                if (latency != null && latency >= 0) {
                    t("📶 Пинг: $latency мс", "📶 Ping: $latency ms")
                } else {
                    t("📶 Пинг: неизвестен", "📶 Ping: unknown")
                },
            )
        }
    }

    /**
     * Combines client, world and JVM figures into one message. It runs on the client thread
     * because level and player are read directly.
     */
    private fun sendDebugInfo() {
        val client = Minecraft.getInstance()
        client.execute {
            val player = client.player ?: run {
                bot.sendMessage(t("⚠️ Не в игре", "⚠️ Not in game"))
                return@execute
            }
            val level = client.level ?: run {
                bot.sendMessage(t("⚠️ Не в игре", "⚠️ Not in game"))
                return@execute
            }
            val pos = player.blockPosition()
            val runtime = Runtime.getRuntime()
            // Heap in use is total allocated minus free, converted from bytes to whole megabytes
            // by two integer divisions.
            val usedMb = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024
            val maxMb = runtime.maxMemory() / 1024 / 1024
            val modCount = FabricLoader.getInstance().allMods.size
            // The biome's registry key is printed with its toString form. A holder with no key
            // yields "?".
            val biome = level.getBiome(pos)
                .unwrapKey()
                .map { it.toString() }
                .orElse("?")
            val light = level.getMaxLocalRawBrightness(pos)

            val gameTime = level.gameTime
            // A Minecraft day is 24000 ticks: gameTime 50000 gives day 2, tick 2000.
            val day = gameTime / 24000
            val tickInDay = gameTime % 24000

            bot.sendMessage(
                t(
                    "🛠 Debug:\n" +
                        "MC: ${SharedConstants.getCurrentVersion().name()} (Fabric, модов: $modCount)\n" +
                        "📍 ${pos.x}, ${pos.y}, ${pos.z} | биом: $biome | освещение: $light\n" +
                        "🌍 ${level.dimension()}\n" +
                        "🧠 Память: ${usedMb}MB / ${maxMb}MB\n" +
                        "⏱ День $day, тик $tickInDay",
                    "🛠 Debug:\n" +
                        "MC: ${SharedConstants.getCurrentVersion().name()} (Fabric, mods: $modCount)\n" +
                        "📍 ${pos.x}, ${pos.y}, ${pos.z} | biome: $biome | light: $light\n" +
                        "🌍 ${level.dimension()}\n" +
                        "🧠 Memory: ${usedMb}MB / ${maxMb}MB\n" +
                        "⏱ Day $day, tick $tickInDay",
                ),
            )
        }
    }

    /**
     * onDone is called on every path the method takes: no level, success or failure inside the
     * capture callback, or an exception from takeScreenshot itself. sendInventoryScreenshot relies
     * on this to restore the previous screen.
     */
    private fun takeAndSendScreenshot(
        caption: String = t("📸 Скриншот", "📸 Screenshot"),
        onDone: () -> Unit = {},
    ) {
        val client = Minecraft.getInstance()
        client.execute {
            if (client.level == null) {
                bot.sendMessage(t("⚠️ Не в игре, скриншот делать нечего", "⚠️ Not in game, nothing to screenshot"))
                onDone()
                return@execute
            }
            try {
                // The image is delivered to the callback, so encoding and sending happen inside
                // it, and its finally block is where onDone runs after a capture.
                Screenshot.takeScreenshot(client.gameRenderer.mainRenderTarget()) { nativeImage ->
                    try {
                        // The image is written to a temp PNG, closed, read back as bytes and
                        // deleted before sending, so only the byte array reaches bot.sendPhoto.
                        val tempFile = Files.createTempFile("tgcontrol-screenshot", ".png")
                        nativeImage.writeToFile(tempFile)
                        nativeImage.close()
                        val bytes = Files.readAllBytes(tempFile)
                        Files.deleteIfExists(tempFile)
                        bot.sendPhoto(bytes, caption = caption)
                    } catch (e: Exception) {
                        logger.warn("[telegram-control] screenshot processing failed: ${e.message}")
                        bot.sendMessage(t("⚠️ Не удалось обработать скриншот: ${e.message}", "⚠️ Failed to process screenshot: ${e.message}"))
                    } finally {
                        onDone()
                    }
                }
            } catch (e: Exception) {
                logger.warn("[telegram-control] screenshot failed: ${e.message}")
                bot.sendMessage(t("⚠️ Не удалось сделать скриншот: ${e.message}", "⚠️ Failed to take screenshot: ${e.message}"))
                onDone()
            }
        }
    }

    /**
     * Opens the inventory screen, queues a screenshot and then puts back whatever screen was
     * showing. If the screen cannot be opened, no screenshot is taken.
     */
    private fun sendInventoryScreenshot() {
        val client = Minecraft.getInstance()
        client.execute {
            val player = client.player
            if (player == null || client.level == null) {
                bot.sendMessage(t("⚠️ Не в игре", "⚠️ Not in game"))
                return@execute
            }
            // Captured before the inventory opens. It may be null if the player was in plain
            // gameplay, and that null is what gets restored afterwards.
            val previousScreen = client.gui.screen()
            try {
                client.setScreenAndShow(InventoryScreen(player))
            } catch (e: Exception) {
                logger.warn("[telegram-control] failed to open inventory: ${e.message}")
                bot.sendMessage(t("⚠️ Не удалось открыть инвентарь: ${e.message}", "⚠️ Failed to open inventory: ${e.message}"))
                return@execute
            }
            // The screenshot is queued through takeAndSendScreenshot's own client.execute, so it
            // runs after the inventory screen has been set.
            takeAndSendScreenshot(caption = t("🎒 Инвентарь", "🎒 Inventory")) {
                // Restore whatever screen was open before the capture.
                client.execute { client.gui.setScreen(previousScreen) }
            }
        }
    }

    /**
     * Only "set" needs the player position and so runs inside client.execute. "off" and "status"
     * change or read config immediately.
     */
    private fun handleGeofenceCommand(args: String) {
        val client = Minecraft.getInstance()
        when {
            args.equals("off", ignoreCase = true) -> {
                config.geofenceEnabled = false
                config.save()
                bot.sendMessage(t("🚧 Периметр выключен", "🚧 Perimeter disabled"))
            }
            args.startsWith("set", ignoreCase = true) -> {
                // "set 150" gives 150. A bare "set" or a non-number reuses the stored
                // geofenceRadius.
                val radius = args.substring("set".length).trim().toIntOrNull() ?: config.geofenceRadius
                client.execute {
                    val player = client.player ?: run {
                        bot.sendMessage(t("⚠️ Не в игре, некуда ставить центр периметра", "⚠️ Not in game, nowhere to set the perimeter center"))
                        return@execute
                    }
                    // Only X and Z are stored. The perimeter is a vertical cylinder, and the tick
                    // check ignores Y.
                    val pos = player.blockPosition()
                    config.geofenceCenterX = pos.x
                    config.geofenceCenterZ = pos.z
                    config.geofenceRadius = radius
                    config.geofenceEnabled = true
                    config.save()
                    // The baseline is reset to inside because the new center is the player's own
                    // position, so the next tick does not report a return to the perimeter.
                    wasInsideGeofence = true
                    bot.sendMessage(
                        t(
                            "🚧 Периметр установлен: центр (${pos.x}, ${pos.z}), радиус $radius",
                            "🚧 Perimeter set: center (${pos.x}, ${pos.z}), radius $radius",
                        )
                    )
                }
            }
            // An empty argument, as sent by a bare "/geofence", is treated the same as "status".
            args.isBlank() || args.equals("status", ignoreCase = true) -> {
                val status = if (config.geofenceEnabled) {
                    t(
                        "🚧 Периметр включён: центр (${config.geofenceCenterX}, ${config.geofenceCenterZ}), радиус ${config.geofenceRadius}",
                        "🚧 Perimeter enabled: center (${config.geofenceCenterX}, ${config.geofenceCenterZ}), radius ${config.geofenceRadius}",
                    )
                } else {
                    t(
                        "🚧 Периметр выключен. /geofence set [радиус] — включить в текущей точке",
                        "🚧 Perimeter disabled. /geofence set [radius] — enable at the current point",
                    )
                }
                bot.sendMessage(status)
            }
            else -> bot.sendMessage(
                t(
                    "Использование: /geofence set [радиус] | /geofence off | /geofence status",
                    "Usage: /geofence set [radius] | /geofence off | /geofence status",
                ),
            )
        }
    }

    private fun handlePvpAlertCommand(args: String) {
        when {
            args.equals("off", ignoreCase = true) -> {
                config.pvpAlertEnabled = false
                config.save()
                bot.sendMessage(t("⚔️ PvP-алерт выключен", "⚔️ PvP alert disabled"))
            }
            args.startsWith("on", ignoreCase = true) -> {
                // Same parsing as the geofence radius: "on 30" gives 30, and "on" alone keeps the
                // stored pvpAlertRadius.
                val radius = args.substring("on".length).trim().toIntOrNull() ?: config.pvpAlertRadius
                config.pvpAlertRadius = radius
                config.pvpAlertEnabled = true
                // Clearing the set makes the next check report every player already within range,
                // instead of treating them as already announced.
                nearbyPlayerIds.clear()
                config.save()
                bot.sendMessage(t("⚔️ PvP-алерт включён, радиус $radius", "⚔️ PvP alert enabled, radius $radius"))
            }
            args.isBlank() || args.equals("status", ignoreCase = true) -> {
                val status = if (config.pvpAlertEnabled) {
                    t("⚔️ PvP-алерт включён, радиус ${config.pvpAlertRadius}", "⚔️ PvP alert enabled, radius ${config.pvpAlertRadius}")
                } else {
                    t("⚔️ PvP-алерт выключен. /pvpalert on [радиус] — включить", "⚔️ PvP alert disabled. /pvpalert on [radius] — enable")
                }
                bot.sendMessage(status)
            }
            else -> bot.sendMessage(
                t(
                    "Использование: /pvpalert on [радиус] | /pvpalert off | /pvpalert status",
                    "Usage: /pvpalert on [radius] | /pvpalert off | /pvpalert status",
                ),
            )
        }
    }

    private fun handleDurabilityAlertCommand(args: String) {
        when {
            args.equals("off", ignoreCase = true) -> {
                config.durabilityAlertEnabled = false
                config.save()
                bot.sendMessage(t("🔧 Алерт прочности выключен", "🔧 Durability alert disabled"))
            }
            args.startsWith("on", ignoreCase = true) -> {
                // "on 95" is clamped to 90 and "on 0" to 1. A missing or non-numeric value keeps
                // the stored threshold.
                val pct = args.substring("on".length).trim()
                    .toIntOrNull()
                    ?.coerceIn(1, 90)
                    ?: config.durabilityAlertThresholdPercent
                config.durabilityAlertThresholdPercent = pct
                config.durabilityAlertEnabled = true
                // Clears the warned slots so items already under the new threshold are reported
                // again on the next check.
                durabilityWarnedSlots.clear()
                config.save()
                bot.sendMessage(t("🔧 Алерт прочности включён, порог $pct%", "🔧 Durability alert enabled, threshold $pct%"))
            }
            args.isBlank() || args.equals("status", ignoreCase = true) -> {
                val status = if (config.durabilityAlertEnabled) {
                    t(
                        "🔧 Алерт прочности включён, порог ${config.durabilityAlertThresholdPercent}%",
                        "🔧 Durability alert enabled, threshold ${config.durabilityAlertThresholdPercent}%",
                    )
                } else {
                    t(
                        "🔧 Алерт прочности выключен. /durabilityalert on [%] — включить",
                        "🔧 Durability alert disabled. /durabilityalert on [%] — enable",
                    )
                }
                bot.sendMessage(status)
            }
            else -> bot.sendMessage(
                t(
                    "Использование: /durabilityalert on [%] | /durabilityalert off | /durabilityalert status",
                    "Usage: /durabilityalert on [%] | /durabilityalert off | /durabilityalert status",
                ),
            )
        }
    }

    private fun handleAutoScreenshotCommand(args: String) {
        if (args.isBlank()) {
            val status = if (config.autoScreenshotIntervalMinutes > 0) {
                t(
                    "📸 Авто-скриншот раз в ${config.autoScreenshotIntervalMinutes} мин",
                    "📸 Auto-screenshot every ${config.autoScreenshotIntervalMinutes} min",
                )
            } else {
                t(
                    "📸 Авто-скриншот выключен. /autoscreenshot <минуты> — включить, 0 — выключить",
                    "📸 Auto-screenshot disabled. /autoscreenshot <minutes> — enable, 0 — disable",
                )
            }
            bot.sendMessage(status)
            return
        }
        // An explicit 0 turns it off; only non-numbers and negatives are rejected.
        val minutes = args.toIntOrNull()
        if (minutes == null || minutes < 0) {
            bot.sendMessage(t(
                "Использование: /autoscreenshot <минуты> (0 — выключить)",
                "Usage: /autoscreenshot <minutes> (0 to disable)",
            ))
            return
        }
        config.autoScreenshotIntervalMinutes = minutes
        // Restarting the timer here makes the first automatic screenshot come one full new
        // interval from now, for both enabling and changing the period.
        lastAutoScreenshotTime = System.currentTimeMillis()
        config.save()
        bot.sendMessage(
            if (minutes > 0) t("📸 Авто-скриншот включён, раз в $minutes мин", "📸 Auto-screenshot enabled, every $minutes min")
            else t("📸 Авто-скриншот выключен", "📸 Auto-screenshot disabled"),
        )
    }

    /**
     * lastHealth of -1 means no reading yet. It is set whenever the player is absent, and the
     * first tick with a player only records health, so a join or respawn cannot look like a sudden
     * drop.
     */
    private fun registerHpWatcher() {
        ClientTickEvents.END_CLIENT_TICK.register { client ->
            val player = client.player ?: run {
                lastHealth = -1f
                return@register
            }
            val hp = player.health
            // Only a reading of exactly -1 or another negative skips the comparison. Health values
            // themselves are never negative.
            if (lastHealth < 0f) {
                lastHealth = hp
                return@register
            }

            // A death is reported on its own instead of as a low-HP alert.
            if (lastHealth > 0f && hp <= 0f) {
                if (config.notifyOnDeath) bot.sendMessage(t("💀 Ты умер!", "💀 You died!"))
            } else if (hp < lastHealth && hp <= config.lowHpThreshold) {
                // Alerts fire only on a drop that ends at or below lowHpThreshold, and at most
                // once per cooldown. With hpAlertCooldownSeconds 30, a second drop 10 seconds
                // later is skipped because 10000 is less than 30000.
                val now = System.currentTimeMillis()
                val cooldownMillis = config.hpAlertCooldownSeconds * 1000L
                if (now - lastAlertTime >= cooldownMillis) {
                    lastAlertTime = now
                    bot.sendMessage(t("⚠️ Мало HP: ${String.format("%.1f", hp)}/${player.maxHealth}", "⚠️ Low HP: ${String.format("%.1f", hp)}/${player.maxHealth}"))
                }
            }
            // Updated on every tick, including ticks with no alert, so each comparison is against
            // the immediately preceding tick.
            lastHealth = hp
        }
    }

    /**
     * Two independent listeners, gated by separate config flags: one for player chat and one for
     * game and system messages.
     */
    private fun registerChatEcho() {
        // Chat messages
        ClientReceiveMessageEvents.CHAT.register { message, _, sender, _, _ ->
            if (!config.echoPlayerChat) return@register
            // A null sender profile is shown as "???" instead of dropping the message.
            val author = sender?.name() ?: "???"
            bot.sendMessage("💬 $author: ${message.string}")
        }
        // System/notification messages (join, quit, command output, etc.)
        ClientReceiveMessageEvents.GAME.register { message, overlay ->
            if (!config.echoSystemMessages || overlay) return@register
            val text = message.string
            // Blank system lines are dropped, so empty spacer messages do not produce empty
            // Telegram posts.
            if (text.isBlank()) return@register
            bot.sendMessage("🖥 $text")
        }
    }

    private fun registerConnectionEvents() {
        ClientPlayConnectionEvents.JOIN.register { _, _, _ ->
            // Reset per-session state so a stale reading from a previous
            // connection can't fire a false alert right after joining.
            lastHealth = -1f
            wasInsideGeofence = true
            nearbyPlayerIds.clear()
            durabilityWarnedSlots.clear()
            if (config.notifyOnJoinLeaveServer) {
                bot.sendMessage(t("▶️ Зашёл в игру", "▶️ Joined the game"))
            }
        }
        // Leaving does not reset session state here. The proximity tick callback does that on the
        // first tick with no player or level.
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ ->
            if (config.notifyOnJoinLeaveServer) {
                bot.sendMessage(t("⏹ Вышел из игры", "⏹ Left the game"))
            }
        }
    }

    /**
     * The geofence is checked every tick so a boundary crossing is caught immediately. PvP and
     * durability checks run on every 20th tick with a player, about once per second at the normal
     * 20 ticks per second.
     */
    private fun registerProximityWatchers() {
        ClientTickEvents.END_CLIENT_TICK.register { client ->
            val player = client.player
            val level = client.level
            // With no player or level, the baselines are reset to their neutral values so the next
            // session starts without stale alert state.
            if (player == null || level == null) {
                wasInsideGeofence = true
                nearbyPlayerIds.clear()
                durabilityWarnedSlots.clear()
                return@register
            }

            if (config.geofenceEnabled) {
                val pos = player.blockPosition()
                val dx = (pos.x - config.geofenceCenterX).toDouble()
                val dz = (pos.z - config.geofenceCenterZ).toDouble()
                // Horizontal distance only: a player 30 blocks east and 40 blocks south of the
                // center is 50 blocks away at any height.
                val distance = sqrt(dx * dx + dz * dz)
                // The radius is inclusive, so standing exactly on the edge still counts as inside.
                val insideNow = distance <= config.geofenceRadius

                // Messages are sent only on a state change, so standing outside the perimeter
                // produces one alert, not one per tick.
                if (!insideNow && wasInsideGeofence) {
                    bot.sendMessage(t("🚧 Вышел за периметр (${distance.toInt()} блоков от центра)", "🚧 Left the perimeter (${distance.toInt()} blocks from center)"))
                } else if (insideNow && !wasInsideGeofence) {
                    bot.sendMessage(t("↩️ Вернулся в периметр", "↩️ Returned to the perimeter"))
                }
                wasInsideGeofence = insideNow
            }

            // PvP and durability checks run once every 20 ticks.
            proximityTickCounter++
            if (proximityTickCounter % 20 == 0) {
                if (config.pvpAlertEnabled) checkPvpAlert(player, level)
                // While the alert is off, leftover warned slots are cleared so stale entries do
                // not suppress alerts once it is turned back on.
                if (config.durabilityAlertEnabled) checkDurabilityAlert(player)
                else if (durabilityWarnedSlots.isNotEmpty()) durabilityWarnedSlots.clear()
            }
        }
    }

    /**
     * Sends one alert per player when they enter the radius, then stays quiet while they remain in
     * range. Someone who leaves and comes back is announced again, because the set is rebuilt from
     * this scan.
     */
    private fun checkPvpAlert(player: Player, level: ClientLevel) {
        val nowNearby = mutableSetOf<UUID>()
        for (other in level.players()) {
            if (other == player) continue
            val dist = player.distanceTo(other).toDouble()
            if (dist <= config.pvpAlertRadius) {
                nowNearby.add(other.gameProfile.id)
                // The ID is checked against the previous scan's set, not against nowNearby, so
                // each newcomer is reported exactly once in this pass.
                if (other.gameProfile.id !in nearbyPlayerIds) {
                    val otherPos = other.blockPosition()
                    bot.sendMessage(t(
                        "⚔️ Рядом игрок: ${other.gameProfile.name()} — ${String.format("%.1f", dist)} блоков (${otherPos.x}, ${otherPos.y}, ${otherPos.z})",
                        "⚔️ Player nearby: ${other.gameProfile.name()} — ${String.format("%.1f", dist)} blocks (${otherPos.x}, ${otherPos.y}, ${otherPos.z})",
                    ))
                }
            }
        }
        // The set is replaced with the current scan, which drops players who moved out of range or
        // left the level.
        nearbyPlayerIds.clear()
        nearbyPlayerIds.addAll(nowNearby)
    }

    /**
     * Each tracked slot alerts once when it drops to or below the threshold. It re-arms when the
     * slot is emptied, holds a non-damageable item, or rises more than
     * DURABILITY_ALERT_HYSTERESIS_PERCENT above the threshold.
     */
    private fun checkDurabilityAlert(player: Player) {
        for (slot in DURABILITY_TRACKED_SLOTS) {
            val stack = player.getItemBySlot(slot)
            if (stack.isEmpty || !stack.isDamageableItem) {
                // Emptying the slot or swapping in an undamageable item re-arms it, so a later
                // worn item in that slot can alert again.
                durabilityWarnedSlots.remove(slot)
                continue
            }
            val max = stack.maxDamage
            // Guards the division below against a zero maximum.
            if (max <= 0) continue
            val remain = max - stack.damageValue
            // Integer division truncates: max 250 with damage 230 leaves 20, and 20 times 100
            // divided by 250 gives 8 percent.
            val percent = remain * 100 / max
            val threshold = config.durabilityAlertThresholdPercent
            when {
                percent <= threshold -> {
                    // add returns true only when the slot was not already present, so the message
                    // is sent once per low-durability episode.
                    if (durabilityWarnedSlots.add(slot)) {
                        bot.sendMessage(t(
                            "🔧 Низкая прочность: ${stack.hoverName.string} (${equipmentLabel(slot)}) — осталось $percent%",
                            "🔧 Low durability: ${stack.hoverName.string} (${equipmentLabel(slot)}) — $percent% left",
                        ))
                    }
                }
                // Re-arm only once durability climbed back well above the threshold.
                percent > threshold + DURABILITY_ALERT_HYSTERESIS_PERCENT -> durabilityWarnedSlots.remove(slot)
            }
        }
    }

    /**
     * Checks every 15 seconds, so a screenshot can arrive up to about 15 seconds after the
     * interval elapses. The actual capture is handed to the client thread by
     * takeAndSendScreenshot.
     */
    private fun startAutoScreenshotWatcher() {
        Thread({
            while (true) {
                try {
                    Thread.sleep(15_000L)
                    val intervalMinutes = config.autoScreenshotIntervalMinutes
                    if (intervalMinutes <= 0) continue
                    val now = System.currentTimeMillis()
                    // Minutes are converted to milliseconds as a Long: an interval of 5 needs
                    // 300000 ms to have passed since the last shot.
                    if (now - lastAutoScreenshotTime >= intervalMinutes * 60_000L) {
                        // The timestamp is set before the capture is queued, so a failed or slow
                        // screenshot does not cause repeated attempts on the next pass.
                        lastAutoScreenshotTime = now
                        takeAndSendScreenshot(caption = t("📸 Авто-скриншот", "📸 Auto-screenshot"))
                    }
                } catch (_: InterruptedException) {
                    // An interrupt ends the loop. Any other exception is logged and polling
                    // continues.
                    break
                } catch (e: Exception) {
                    logger.warn("[telegram-control] auto-screenshot error: ${e.message}")
                }
            }
        }, "telegram-control-auto-screenshot").apply {
            // A daemon thread does not keep the JVM alive when the game exits.
            isDaemon = true
            start()
        }
    }

    // ── Config hot-reload ────────────────────────────────────────────────────

    private fun startConfigWatcher() {
        Thread({
            // The baseline is read before the first sleep, so the file present at start-up does
            // not trigger a reload of the config that was just loaded.
            var lastModified = TgConfig.fileModifiedMillis()
            while (true) {
                try {
                    Thread.sleep(CONFIG_WATCH_INTERVAL_MS)
                    val current = TgConfig.fileModifiedMillis()
                    // A reading of 0 is skipped without updating lastModified, so the next nonzero
                    // reading that differs from the last known one triggers a reload.
                    if (current == 0L || current == lastModified) continue
                    lastModified = current
                    reloadConfigFromDisk()
                } catch (_: InterruptedException) {
                    break
                } catch (e: Exception) {
                    logger.warn("[telegram-control] config watcher error: ${e.message}")
                }
            }
        }, "telegram-control-config-watch").apply {
            isDaemon = true
            start()
        }
    }

    private fun reloadConfigFromDisk() {
        // The new values are loaded into a separate object first and then copied into the existing
        // config with applyFrom.
        val fresh = TgConfig.load()
        // If the bot token was blank and the file now has one, start the bot.
        val wasDisabled = config.botToken.isNullOrBlank()
        config.applyFrom(fresh)
        logger.info("[telegram-control] config reloaded from disk")
        if (wasDisabled && !config.botToken.isNullOrBlank()) {
            startBot()
        }
    }
}
