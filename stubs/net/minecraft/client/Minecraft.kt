// Stand-in for the Minecraft client (the game is not served here): it holds the state that the host
// or a test gives it, queues tasks for the client thread, and shows screens at the window's size.
package net.minecraft.client

import java.util.concurrent.ConcurrentLinkedQueue
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.world.entity.player.Player

class Minecraft private constructor() {
    val options = Options()
    @Volatile var player: Player? = null
    @Volatile var level: ClientLevel? = null
    val gameRenderer = GameRenderer()
    val gui = Gui(this)
    private val tasks = ConcurrentLinkedQueue<Runnable>()

    fun execute(task: Runnable) {
        tasks.add(task)
    }

    /** The host runs this on the client thread at the start of every tick. */
    fun runTasks() {
        while (true) (tasks.poll() ?: return).run()
    }

    fun setScreenAndShow(screen: Screen) = gui.setScreen(screen)

    companion object {
        private val instance = Minecraft()
        fun getInstance() = instance
    }
}

class Options {
    @Volatile var languageCode = "en_us"
}

/** The window's size is the size of the main render target. */
class GameRenderer {
    @Volatile var renderTarget = RenderTarget(854, 480)

    fun mainRenderTarget() = renderTarget
}

class RenderTarget(val width: Int, val height: Int)

class Gui(private val minecraft: Minecraft) {
    @Volatile private var screen: Screen? = null

    fun screen() = screen

    fun setScreen(screen: Screen?) {
        this.screen = screen
        val window = minecraft.gameRenderer.mainRenderTarget()
        screen?.init(window.width, window.height)
    }
}
