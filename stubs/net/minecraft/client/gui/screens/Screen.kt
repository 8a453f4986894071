// Stand-in for Minecraft's Screen (the game is not served here): shown at the window's size, it lays
// itself out in init() and draws its widgets through the extractor.
package net.minecraft.client.gui.screens

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.network.chat.Component

open class Screen(val title: Component) {
    var width = 0
    var height = 0
    val font = Font()
    val renderables = mutableListOf<AbstractWidget>()

    protected open fun init() {}

    /** Called when the screen is shown. */
    fun init(width: Int, height: Int) {
        this.width = width
        this.height = height
        renderables.clear()
        init()
    }

    protected fun <T : AbstractWidget> addRenderableWidget(widget: T): T {
        renderables.add(widget)
        return widget
    }

    open fun onClose() = Minecraft.getInstance().gui.setScreen(null)

    open fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double) = false

    open fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        renderables.forEach { it.extractRenderState(graphics, font) }
    }
}
