// Stand-in for Minecraft's GUI drawing (the renderer is not rebuilt): it records the text drawn, so
// that a host or a test can read what a screen shows; fills draw nothing.
package net.minecraft.client.gui

import net.minecraft.network.chat.Component

class Font

class GuiGraphicsExtractor {
    val texts = mutableListOf<String>()

    fun centeredText(font: Font, text: Component, x: Int, y: Int, color: Int) {
        texts.add(text.string)
    }

    fun text(font: Font, text: Component, x: Int, y: Int, color: Int) {
        texts.add(text.string)
    }

    fun fill(x1: Int, y1: Int, x2: Int, y2: Int, color: Int) {}
}
