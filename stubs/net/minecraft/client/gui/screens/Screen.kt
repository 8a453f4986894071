// Stand-in for Minecraft's Screen (the game is not served here): shown at the window's size, it lays
// itself out in init(), draws its visible widgets through the extractor and hands a click to the first
// visible widget under the mouse, in the order they were added.
package net.minecraft.client.gui.screens

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Button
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

    fun mouseClicked(mouseX: Double, mouseY: Double): Boolean {
        val widget = renderables.firstOrNull { it.visible && mouseX >= it.x && mouseX < it.x + it.width && mouseY >= it.y && mouseY < it.y + it.height }
        (widget as? Button)?.onPress()
        return widget != null
    }

    open fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double) = false

    open fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        renderables.filter { it.visible }.forEach { it.extractRenderState(graphics, font) }
    }
}
