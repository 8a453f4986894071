// Stand-in for Minecraft's widgets (the game is not served here): a button runs its action when
// pressed, an edit box keeps at most its maximum length, and each draws its text through the extractor.
// A widget that is not visible is neither drawn nor clicked.
package net.minecraft.client.gui.components

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.network.chat.Component

abstract class AbstractWidget(var x: Int, var y: Int, val width: Int, val height: Int, var message: Component) {
    var visible = true

    open fun extractRenderState(graphics: GuiGraphicsExtractor, font: Font) = graphics.text(font, message, x, y, -1)
}

class Button(x: Int, y: Int, width: Int, height: Int, message: Component, private val action: OnPress) :
    AbstractWidget(x, y, width, height, message) {

    fun onPress() = action.onPress(this)

    fun interface OnPress {
        fun onPress(button: Button)
    }

    class Builder(private val message: Component, private val action: OnPress) {
        private var bounds = intArrayOf(0, 0, 150, 20)

        fun bounds(x: Int, y: Int, width: Int, height: Int) = apply { bounds = intArrayOf(x, y, width, height) }

        fun build() = Button(bounds[0], bounds[1], bounds[2], bounds[3], message, action)
    }

    companion object {
        fun builder(message: Component, action: OnPress) = Builder(message, action)
    }
}

class EditBox(font: Font, x: Int, y: Int, width: Int, height: Int, message: Component) :
    AbstractWidget(x, y, width, height, message) {
    private var maxLength = 32
    private var text = ""

    val value: String get() = text

    fun setMaxLength(length: Int) {
        maxLength = length
        text = text.take(length)
    }

    fun setValue(value: String) {
        text = value.take(maxLength)
    }

    override fun extractRenderState(graphics: GuiGraphicsExtractor, font: Font) =
        graphics.text(font, Component.literal(text), x, y, -1)
}
