// Stand-in for Minecraft's screenshots (the renderer is not rebuilt): a blank image of the render
// target's size, written as PNG.
package net.minecraft.client

import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO

object Screenshot {
    fun takeScreenshot(target: RenderTarget, callback: (NativeImage) -> Unit) {
        callback(NativeImage(target.width, target.height))
    }
}

class NativeImage(width: Int, height: Int) : AutoCloseable {
    private var image: BufferedImage? = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)

    fun writeToFile(path: Path) {
        ImageIO.write(checkNotNull(image) { "image closed" }, "png", path.toFile())
    }

    override fun close() {
        image = null
    }
}
