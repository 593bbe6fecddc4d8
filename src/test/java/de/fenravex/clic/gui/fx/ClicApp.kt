package de.fenravex.clic.gui.fx

import de.fenravex.clic.Player
import de.fenravex.clic.gui.MenuType
import de.fenravex.clic.gui.OnClickProperty
import de.fenravex.clic.gui.PersistenceContext
import de.fenravex.clic.gui.Steerage
import de.fenravex.clic.util.Logger
import java.io.File
import java.util.Collections
import java.util.logging.Handler
import java.util.logging.LogRecord
import javafx.collections.ListChangeListener
import javafx.event.Event
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Pane
import javafx.scene.text.Text
import javafx.stage.Stage

/**
 * The program as Main starts it on a new stage, with an ini file that holds only the given
 * entries, and the parts of it that a test drives and reads.
 */
class ClicApp(ini: Map<String, Any> = emptyMap(), skipIntro: Boolean = true) {
    /** Messages of the program's logger, and the texts it showed over the board. */
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val messages: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val main = Main()
    val stage: Stage
    val scene: Scene
    val steerage: Steerage<CellPaneLookAndFeel>
    val cells: CellPane
    val persistenceContext: PersistenceContext
    val scenePane: Pane

    init {
        INI.writeText(ini.entries.joinToString("") { "${it.key}=${it.value}\n" })
        System.setProperty("skip.intro", skipIntro.toString())
        Logger.log.addHandler(object : Handler() {
            override fun publish(record: LogRecord) { log += record.message }
            override fun flush() {}
            override fun close() {}
        })
        stage = Fx.call { Stage().also { main.start(it) } }
        scene = stage.scene
        steerage = field("steerage")
        cells = field("cells")
        persistenceContext = field("persistenceContext")
        scenePane = scene.lookup("#scenePane") as Pane
        Fx.call {
            scenePane.children.addListener(ListChangeListener<Node> { change ->
                while (change.next()) change.addedSubList.filterIsInstance<Text>().forEach { messages += it.text }
            })
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String) =
        Main::class.java.getDeclaredField(name).apply { isAccessible = true }.get(main) as T

    fun await(what: String, timeoutMillis: Long = 30000, condition: () -> Boolean) =
        Fx.await(what, timeoutMillis) { condition() }

    fun logged(text: String) = synchronized(log) { log.count { text in it } }

    fun awaitSettings() = await("the match settings", 60000) { steerage.menu.value == MenuType.MatchConfig }

    /** Fires an event as the button that sets the property does. */
    fun press(button: OnClickProperty) = Fx.call { button.value = OnClickProperty.Event(this) }

    /** The board from the top row down, a line a row: 1 yellow, 2 red, blank empty. */
    fun board(): String = Fx.call {
        (cells.rowCount() - 1 downTo 0).joinToString("\n") { row ->
            (0 until cells.columnCount()).joinToString("|", "|", "|") { col ->
                when (cells.cell(col, row).coin()?.player()) {
                    Player.YELLOW -> "1"
                    Player.RED -> "2"
                    else -> " "
                }
            }
        }
    }

    fun coinCount() = board().count { it == '1' || it == '2' }

    fun click(col: Int, pane: CellPane = cells) = Fx.call {
        Event.fireEvent(pane.cell(col, 0), MouseEvent(MouseEvent.MOUSE_CLICKED, 0.0, 0.0, 0.0, 0.0,
            MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, true, null))
    }

    /** Clicks the column until the move that the click starts is done and its coin has dropped. */
    fun play(col: Int) {
        val done = logged("Move done")
        await("a move in column $col") {
            click(col)
            logged("Move done") > done
        }
        await("the coin to drop") { !steerage.saveMatch.get() }
    }

    /** The save button is enabled while the user's coin waits over the board. */
    fun awaitUserTurn() = await("the user's turn") { steerage.saveMatch.get() }

    companion object {
        val INI = File("clic_${System.getProperty("user.name").lowercase()}.ini")
    }
}
