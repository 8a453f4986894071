/*
 * Builds a scrollable settings screen that edits the shared TgConfig. init lays out every section
 * by advancing a virtual cursorY and records each label's and widget's virtual offset. The mouse
 * wheel changes scrollAmount, and repositionWidgets moves and hides widgets to match;
 * extractRenderState draws labels and the scrollbar from the same offsets. Toggle and language
 * choices live in fields until Save. save writes them and the parsed text boxes back, persists the
 * config, may start the bot, and returns to the parent screen.
 */
package com.jallelin.tgcontrol.client

import com.jallelin.tgcontrol.client.config.TgConfig
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import kotlin.math.max

/**
 * Settings screen, laid out into sections.
 *
 * The whole body scrolls: layout lives in a virtual space measured from
 * [contentTop] and the mouse wheel moves widgets + labels together; both are
 * clipped to the [contentTop]..[contentBottom] band. Save / Cancel stay pinned.
 */
class TgConfigScreen(private val parent: Screen?) : Screen(Component.literal("Telegram Control")) {

    /**
     * The getter reads TelegramControlClient.config on every access, so save writes into whatever
     * config object is current at that moment.
     */
    private val config: TgConfig get() = TelegramControlClient.config

    /**
     * These boxes are assigned in init, and save reads them, so save only works after init has
     * run; the Save button guarantees that.
     */
    private lateinit var tokenBox: EditBox
    private lateinit var lowHpThresholdBox: EditBox
    private lateinit var hpCooldownBox: EditBox
    private lateinit var nearbyRadiusBox: EditBox
    private lateinit var durabilityThresholdBox: EditBox
    private lateinit var geofenceCenterXBox: EditBox
    private lateinit var geofenceCenterZBox: EditBox
    private lateinit var geofenceRadiusBox: EditBox
    private lateinit var pvpRadiusBox: EditBox
    private lateinit var autoScreenshotBox: EditBox

    /**
     * Working copies are read once, at construction. A later init builds its toggle and language
     * rows from these fields, so unsaved choices survive it, while the text boxes are refilled
     * from config.
     */
    private var langCode = config.langCode
    private var echoPlayerChat = config.echoPlayerChat
    private var echoSystemMessages = config.echoSystemMessages
    private var allowCommandExecution = config.allowCommandExecution
    private var allowChatMessages = config.allowChatMessages
    private var notifyOnDeath = config.notifyOnDeath
    private var notifyOnJoinLeaveServer = config.notifyOnJoinLeaveServer
    private var geofenceEnabled = config.geofenceEnabled
    private var pvpAlertEnabled = config.pvpAlertEnabled
    private var durabilityAlertEnabled = config.durabilityAlertEnabled

    // Body-scroll bookkeeping. `cursorY` grows in "virtual" space; each
    // widget remembers its virtual y so scrolling can just move it.
    private val scrollLabels = mutableListOf<ScrollLabel>()
    /**
     * Widgets are stored with their virtual y so that repositionWidgets can recompute screen y
     * from scrollAmount alone.
     */
    private val scrollWidgets = mutableListOf<ScrollWidgetEntry>()
    /**
     * Placeholder values; init overwrites both from the current screen height.
     */
    private var contentTop = 30
    private var contentBottom = 100
    private var maxScroll = 0
    /**
     * Kept within 0..maxScroll by mouseScrolled; it is the number of pixels the body is shifted
     * up.
     */
    private var scrollAmount = 0
    private var cursorY = 0

    /**
     * Both lists and cursorY are reset here, so running init again does not stack duplicate
     * entries or offsets.
     */
    override fun init() {
        val cx = this.width / 2
        scrollLabels.clear()
        scrollWidgets.clear()
        cursorY = 0
        contentTop = 30
        // The band ends 40 px above the bottom, which leaves room for the footer buttons at height
        // - 30.
        contentBottom = this.height - 40

        // --- Connection -------------------------------------------------
        addSectionHeader(cx, "Connection")
        tokenBox = addEditRowSingle(cx, "Bot token", config.botToken, 128)
        addInfoLine(cx, if (config.ownerChatId != 0L) "Bound chat ID: ${config.ownerChatId}" else "Not bound yet — message the bot on Telegram")
        // A null option means Auto, and it is what gets stored in langCode when chosen.
        addCycleRow(cx, "Language", langCode, listOf(null, "ru", "en"), listOf("Auto", "RU", "EN")) { langCode = it }

        // --- Chat & commands --------------------------------------------
        addSectionHeader(cx, "Chat & commands")
        addToggleRow(cx, "Chat echo", echoPlayerChat) { echoPlayerChat = it }
        addToggleRow(cx, "Echo system messages", echoSystemMessages) { echoSystemMessages = it }
        addToggleRow(cx, "Command execution", allowCommandExecution) { allowCommandExecution = it }
        addToggleRow(cx, "Chat messages", allowChatMessages) { allowChatMessages = it }

        // --- Alerts -----------------------------------------------------
        addSectionHeader(cx, "Alerts")
        val (hp, cd) = addEditRowDouble(cx, "Low HP threshold", config.lowHpThreshold.toString(), "HP alert cooldown (s)", config.hpAlertCooldownSeconds.toString(), 6)
        lowHpThresholdBox = hp; hpCooldownBox = cd
        addToggleRow(cx, "Death alert", notifyOnDeath) { notifyOnDeath = it }
        addToggleRow(cx, "Join/leave alert", notifyOnJoinLeaveServer) { notifyOnJoinLeaveServer = it }
        addToggleRow(cx, "Durability alert", durabilityAlertEnabled) { durabilityAlertEnabled = it }
        durabilityThresholdBox = addEditRowSingle(cx, "Durability threshold (%)", config.durabilityAlertThresholdPercent.toString(), 4)

        // --- Location ---------------------------------------------------
        addSectionHeader(cx, "Location")
        nearbyRadiusBox = addEditRowSingle(cx, "Default /nearby radius", config.defaultNearbyRadius.toString(), 6)
        addToggleRow(cx, "Geofence enabled", geofenceEnabled) { geofenceEnabled = it }
        val (gx, gz) = addEditRowDouble(cx, "Geofence center X", config.geofenceCenterX.toString(), "Geofence center Z", config.geofenceCenterZ.toString(), 8)
        geofenceCenterXBox = gx; geofenceCenterZBox = gz
        geofenceRadiusBox = addEditRowSingle(cx, "Geofence radius", config.geofenceRadius.toString(), 6)
        addToggleRow(cx, "PvP alert enabled", pvpAlertEnabled) { pvpAlertEnabled = it }
        pvpRadiusBox = addEditRowSingle(cx, "PvP alert radius", config.pvpAlertRadius.toString(), 6)

        // --- Misc -------------------------------------------------------
        addSectionHeader(cx, "Misc")
        autoScreenshotBox = addEditRowSingle(cx, "Auto-screenshot interval (min, 0 = off)", config.autoScreenshotIntervalMinutes.toString(), 4)

        // Anything taller than the visible band becomes scrollable.
        maxScroll = max(0, cursorY - (contentBottom - contentTop))
        scrollAmount = 0
        // Widgets were created at scroll 0, so this pass mainly applies visibility for rows that
        // fall past contentBottom.
        repositionWidgets()

        // --- Pinned footer ----------------------------------------------
        val footerY = this.height - 30
        // Footer buttons are not tracked, so they never move or hide with scrolling.
        addRenderableWidget(Button.builder(Component.literal("Save")) { save() }
            .bounds(cx - 150, footerY, 145, 20).build())
        addRenderableWidget(Button.builder(Component.literal("Cancel")) { onClose() }
            .bounds(cx + 5, footerY, 145, 20).build())
    }

    // -- layout helpers -------------------------------------------------

    private fun addSectionHeader(cx: Int, title: String) {
        // Each header except the first gets 4 px of extra space above it.
        if (cursorY != 0) cursorY += 4
        scrollLabels.add(ScrollLabel(Component.literal(title), cx - 150, cursorY, 0xFFFFD966.toInt()))
        cursorY += 16
    }

    private fun addInfoLine(cx: Int, text: String) {
        scrollLabels.add(ScrollLabel(Component.literal(text), cx - 150, cursorY, 0xFF808080.toInt()))
        cursorY += 14
    }

    /**
     * Records the widget's virtual y before registering it, so scrolling and rendering share one
     * source of position.
     */
    private fun <T : AbstractWidget> track(widget: T, baseY: Int): T {
        scrollWidgets.add(ScrollWidgetEntry(widget, baseY))
        addRenderableWidget(widget)
        return widget
    }

    /**
     * The label sits at cursorY and the box 11 px below it. The 34 px row is 11 for the label plus
     * 20 for the box, plus 3 spacing.
     */
    private fun addEditRowSingle(cx: Int, label: String, value: String, maxLen: Int): EditBox {
        scrollLabels.add(ScrollLabel(Component.literal(label), cx - 150, cursorY, 0xFFA0A0A0.toInt()))
        val baseY = cursorY + 11
        val box = EditBox(this.font, cx - 150, contentTop + baseY, 300, 20, Component.literal(label)).apply {
            setMaxLength(maxLen); setValue(value)
        }
        track(box, baseY)
        cursorY += 34
        return box
    }

    /**
     * The two halves are 145 wide with a 10 px gap, spanning the same cx-150..cx+150 as a single
     * 300-wide row.
     */
    private fun addEditRowDouble(cx: Int, labelLeft: String, valueLeft: String, labelRight: String, valueRight: String, maxLen: Int): Pair<EditBox, EditBox> {
        scrollLabels.add(ScrollLabel(Component.literal(labelLeft), cx - 150, cursorY, 0xFFA0A0A0.toInt()))
        scrollLabels.add(ScrollLabel(Component.literal(labelRight), cx + 5, cursorY, 0xFFA0A0A0.toInt()))
        val baseY = cursorY + 11
        val left = EditBox(this.font, cx - 150, contentTop + baseY, 145, 20, Component.literal(labelLeft)).apply {
            setMaxLength(maxLen); setValue(valueLeft)
        }
        track(left, baseY)
        val right = EditBox(this.font, cx + 5, contentTop + baseY, 145, 20, Component.literal(labelRight)).apply {
            setMaxLength(maxLen); setValue(valueRight)
        }
        track(right, baseY)
        cursorY += 34
        return left to right
    }

    /**
     * Toggle rows are 24 px tall: a 20 px button plus 4 spacing.
     */
    private fun addToggleRow(cx: Int, name: String, initial: Boolean, onChange: (Boolean) -> Unit) {
        val baseY = cursorY
        track(toggleButton(cx, contentTop + baseY, name, initial, onChange), baseY)
        cursorY += 24
    }

    private fun addCycleRow(cx: Int, name: String, initial: String?, options: List<String?>, optionLabels: List<String>, onChange: (String?) -> Unit) {
        val baseY = cursorY
        // indexOf gives -1 for a code not in options, so the button starts on option 0 (Auto). For
        // example, an initial "de" shows Auto, and the first click moves to index 1, "ru".
        var index = options.indexOf(initial).coerceAtLeast(0)
        // lateinit lets the click handler refer to the button it is building, so it can relabel
        // itself.
        lateinit var button: Button
        button = Button.builder(cycleLabel(name, optionLabels, index)) {
            // Wraps around: from the last option, the next click returns to index 0.
            index = (index + 1) % options.size
            onChange(options[index])
            button.message = cycleLabel(name, optionLabels, index)
        }.bounds(cx - 150, contentTop + baseY, 300, 20).build()
        track(button, baseY)
        cursorY += 24
    }

    private fun toggleButton(cx: Int, y: Int, name: String, initial: Boolean, onChange: (Boolean) -> Unit): Button {
        // Each button captures its own value, so toggles do not share state; onChange pushes the
        // new value into the screen field.
        var value = initial
        lateinit var button: Button
        button = Button.builder(toggleLabel(name, value)) {
            value = !value
            onChange(value)
            button.message = toggleLabel(name, value)
        }.bounds(cx - 150, y, 300, 20).build()
        return button
    }

    private fun toggleLabel(name: String, value: Boolean): Component = Component.literal("$name: ${if (value) "ON" else "OFF"}")
    private fun cycleLabel(name: String, optionLabels: List<String>, index: Int): MutableComponent = Component.literal("$name: ${optionLabels[index]}")

    private fun repositionWidgets() {
        for (entry in scrollWidgets) {
            // For example, baseY 100, contentTop 30 and scrollAmount 40 give y = 90.
            entry.widget.y = contentTop + entry.baseY - scrollAmount
            // A widget not wholly inside the band is hidden, so it neither draws over the title or
            // footer nor takes their clicks.
            entry.widget.visible = entry.widget.y >= contentTop && entry.widget.y + entry.widget.height <= contentBottom
        }
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // When nothing overflows, the event is passed to the base Screen.
        if (maxScroll <= 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
        // Each wheel notch moves the body 18 px. scrollY is positive for wheel-up, so subtracting
        // it scrolls back toward the top. From 0, one notch down (scrollY -1) gives 18; the result
        // is clamped to 0..maxScroll.
        scrollAmount = (scrollAmount - (scrollY * 18).toInt()).coerceIn(0, maxScroll)
        repositionWidgets()
        return true
    }

    // -- save / close ---------------------------------------------------

    private fun save() {
        // Captured before the token is overwritten, so the bot is started only when a token goes
        // from blank to set.
        val hadNoToken = config.botToken.isBlank()

        config.botToken = tokenBox.value.trim()
        config.langCode = langCode
        // Text that fails to parse keeps the previous value. No range checks are applied here, so
        // negative or zero numbers are stored as typed.
        config.lowHpThreshold = lowHpThresholdBox.value.toDoubleOrNull() ?: config.lowHpThreshold
        config.hpAlertCooldownSeconds = hpCooldownBox.value.toIntOrNull() ?: config.hpAlertCooldownSeconds
        config.echoPlayerChat = echoPlayerChat
        config.echoSystemMessages = echoSystemMessages
        config.allowCommandExecution = allowCommandExecution
        config.allowChatMessages = allowChatMessages
        config.notifyOnDeath = notifyOnDeath
        config.notifyOnJoinLeaveServer = notifyOnJoinLeaveServer
        config.defaultNearbyRadius = nearbyRadiusBox.value.toIntOrNull() ?: config.defaultNearbyRadius
        config.durabilityAlertEnabled = durabilityAlertEnabled
        config.durabilityAlertThresholdPercent = durabilityThresholdBox.value.toIntOrNull() ?: config.durabilityAlertThresholdPercent
        config.geofenceEnabled = geofenceEnabled
        config.geofenceCenterX = geofenceCenterXBox.value.toIntOrNull() ?: config.geofenceCenterX
        config.geofenceCenterZ = geofenceCenterZBox.value.toIntOrNull() ?: config.geofenceCenterZ
        config.geofenceRadius = geofenceRadiusBox.value.toIntOrNull() ?: config.geofenceRadius
        config.pvpAlertEnabled = pvpAlertEnabled
        config.pvpAlertRadius = pvpRadiusBox.value.toIntOrNull() ?: config.pvpAlertRadius
        config.autoScreenshotIntervalMinutes = autoScreenshotBox.value.toIntOrNull() ?: config.autoScreenshotIntervalMinutes
        config.save()

        // Replacing an existing non-blank token does not call startBot here.
        if (hadNoToken && config.botToken.isNotBlank()) TelegramControlClient.startBot()
        onClose()
    }

    override fun onClose() {
        // Returns to the screen that opened this one; parent may be null.
        Minecraft.getInstance().gui.setScreen(parent)
    }

    override fun extractRenderState(guiGraphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The title, labels and scrollbar are drawn after the base pass.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick)
        // The title stays fixed; body labels scroll inside the content band.
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF.toInt())
        for (label in scrollLabels) {
            val y = contentTop + label.baseY - scrollAmount
            // Labels use a looser window than widgets. A label 11 px above a box sitting exactly
            // at contentTop is still drawn, because it falls within the 12 px margin.
            if (y in (contentTop - 12)..(contentBottom + 2)) {
                guiGraphics.text(this.font, label.text, label.x, y, label.color)
            }
        }
        // Slim scrollbar so it's obvious there's more than fits.
        if (maxScroll > 0) {
            // Placed 2 px right of the 300 px column, which ends at cx + 150.
            val barX = this.width / 2 + 152
            val trackHeight = contentBottom - contentTop
            val total = trackHeight + maxScroll
            // The thumb is proportional to the visible fraction, with a 12 px minimum. With a
            // track of 330 and maxScroll 270, the total is 600 and the thumb is 330*330/600 = 181.
            val thumbHeight = max(12, trackHeight * trackHeight / total)
            // Continuing that example at scrollAmount 135, thumbY = 30 + 149*135/270 = 104.
            // maxScroll > 0 here, so the division is defined.
            val thumbY = contentTop + (trackHeight - thumbHeight) * scrollAmount / maxScroll
            guiGraphics.fill(barX, contentTop, barX + 2, contentBottom, 0x40FFFFFF)
            guiGraphics.fill(barX, thumbY, barX + 2, thumbY + thumbHeight, 0xC0FFFFFF.toInt())
        }
    }

    /**
     * baseY is the virtual offset from contentTop, before scrolling is applied.
     */
    private data class ScrollLabel(val text: Component, val x: Int, val baseY: Int, val color: Int)
    private data class ScrollWidgetEntry(val widget: AbstractWidget, val baseY: Int)
}
