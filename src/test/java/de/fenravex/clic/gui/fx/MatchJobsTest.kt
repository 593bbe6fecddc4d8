/*
 * Plays matches through the GUI on the small board: the demo match, a test match against a KI,
 * move help, click handling, undo, cancel, and a match between two people. All tests share one
 * ClicApp and wait for the match settings first. So each test that starts a match ends it, and one
 * that changes the opponent restores it.
 */
package de.fenravex.clic.gui.fx

import de.fenravex.clic.Player
import de.fenravex.clic.gui.MenuType
import de.fenravex.clic.gui.Participant
import javafx.collections.ListChangeListener
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.text.Text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Matches on a board of 4 columns, 5 rows and 3 to win, with the user playing yellow. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MatchJobsTest {

    private val app = ClicApp(SMALL_BOARD)

    @BeforeEach
    fun settings() = app.awaitSettings()

    /**
     * Pressing start only requests the match, so the switch to the match menu shows that it has
     * begun.
     */
    private fun startMatch() {
        app.press(app.steerage.onStartMatch)
        app.await("the match menu") { app.steerage.menu.value == MenuType.Match }
    }

    private fun cancel() {
        app.press(app.steerage.onCancelMatch)
        app.awaitSettings()
    }

    @Test
    fun `the demo match of Emil and Willi plays to its end and starts again`() {
        // Counts before waiting, so that only a result logged after this point ends the wait. In
        // the same way, a new line naming the user Emil marks the next demo match.
        val results = app.logged("Move done with result de.")
        app.await("the end of a demo match", 120000) { app.logged("Move done with result de.") > results }
        val emil = app.logged("user Emil ")
        app.await("the next demo match") { app.logged("user Emil ") > emil }
        assertTrue(app.logged("user Willi ") > 0)
    }

    @Test
    fun `a test match against a KI ends with a result, and the settings come back`() {
        startMatch()
        // The score panes name both sides: the user's own name and the KI's display name.
        app.await("the score panes") {
            val names = app.scenePane.children.filterIsInstance<ScorePanes.ScorePane>()
                .flatMap { it.children }.filterIsInstance<Text>().map { it.text }
            names.containsAll(listOf(Util.user(), "Egon"))
        }
        app.awaitUserTurn()
        app.play(0)
        app.await("the KI's answer") { app.coinCount() == 2 }
        val results = listOf("Gewonnen !!!", "Leider verloren ...", "Unentschieden ...")
        val end = System.currentTimeMillis() + 120000
        // Each time the user may move, plays the first free column of the top row, until a result
        // message shows or two minutes pass. For a top line |1| | | |, split gives "", "1", " ",
        // and so on. indexOf(" ") is then 2, so the column is 1.
        while (app.messages.none { it in results }) {
            assertTrue(System.currentTimeMillis() < end, "no result")
            if (Fx.call { app.steerage.saveMatch.get() }) app.play(app.board().lines().first().split("|").indexOf(" ") - 1)
            Thread.sleep(100)
        }
        app.awaitSettings()
    }

    @Test
    fun `move help marks the winning cell and the cell to block`() {
        // yellow in column 0, rows 0 and 1; red in row 0 of columns 1 and 2; yellow to move
        app.load(savedMatch(yellowCoins = 0x3, redCoins = 0x10100, lastPlayer = "RED"))
        app.await("the match menu") { app.steerage.menu.value == MenuType.Match }
        val shown = mutableListOf<Pair<Image, Double>>()
        // The listener is added on the application thread, where the board adds its children. It
        // records each image that is not a coin, together with its horizontal offset.
        Fx.call {
            app.cells.children.addListener(ListChangeListener { change ->
                while (change.next()) change.addedSubList.filter { it !is CellPane.Coin && it is ImageView }
                    .forEach { shown += (it as ImageView).image to it.translateX }
            })
        }
        app.await("the help markers") { shown.size == 2 }
        val win = Fx.call { app.steerage.cellsLaf.value.coin(Player.YELLOW) }
        // Yellow wins with a third coin in column 0, marked with its own coin image. It must block
        // red's row 0 in column 3, marked with the attention image.
        assertEquals(listOf(win to app.cells.translateX(win, 0), Util.image("attention.png") to app.cells.translateX(win, 3)), shown)
        cancel()
    }

    @Test
    fun `a full column takes no click, and a double click plays one coin`() {
        // column 0 is full; yellow to move
        app.load(savedMatch(yellowCoins = 0x15, redCoins = 0x100000a, lastPlayer = "RED"))
        app.awaitUserTurn()
        val moves = app.logged("Move done")
        // Column 0 already holds five coins on a board of five rows, so two clicks there start no
        // move within a second.
        repeat(2) { app.click(0) }
        Thread.sleep(1000)
        assertEquals(moves, app.logged("Move done"))
        // Two quick clicks in column 1 give one yellow coin: 6 coins plus that coin and the KI's
        // answer make 8, and yellow has 3 + 1 = 4.
        repeat(2) { app.click(1) }
        app.await("the move and the KI's answer") { app.coinCount() == 8 }
        assertEquals(4, app.board().count { it == '1' })
        cancel()
    }

    @Test
    fun `a coin that has dropped takes no more clicks`() {
        val selected = mutableListOf<Int>()
        var landed = false
        // A separate CellPane outside the scene lets the test watch its column selection listener
        // directly.
        val pane = Fx.call {
            CellPane(4, 5, 4, 5, CellPaneLookAndFeel.blue()).apply {
                callback.setColumnSelectionListener { selected += it }.setCoinAttachedListener { landed = true }
                newCoin(Player.YELLOW).apply { appearOverColumn(0) {} }.drop(1, 0)
            }
        }
        app.await("the coin to land") { landed }
        // After the coin has landed, a click on another column selects nothing.
        app.click(2, pane)
        assertEquals(emptyList<Int>(), selected)
    }

    @Test
    fun `undo takes back the user's coin and the answer to it, once`() {
        startMatch()
        app.awaitUserTurn()
        // Undo stays disabled until there is a user move to take back.
        assertFalse(app.steerage.undoMove.get(), "nothing to undo before the first move")
        app.play(1)
        app.await("the KI's answer") { app.coinCount() == 2 }
        app.awaitUserTurn()
        assertTrue(app.steerage.undoMove.get())
        // One undo removes both the user's coin and the KI's answer, which leaves 0 coins and
        // disables undo again, so it works once per move.
        app.press(app.steerage.onUndoMove)
        app.await("an empty board") { app.coinCount() == 0 }
        app.awaitUserTurn()
        assertFalse(app.steerage.undoMove.get())
        app.play(2)
        app.await("the KI's answer") { app.coinCount() == 2 }
        // Splitting on "|" gives an empty first element, so index 3 is column 2, where the user's
        // yellow coin lies.
        assertEquals("1", app.board().lines().last().split("|")[3])
        cancel()
    }

    @Test
    fun `cancel ends the match with a message and clears the board`() {
        startMatch()
        app.awaitUserTurn()
        app.play(0)
        app.await("the KI's answer") { app.coinCount() == 2 }
        app.press(app.steerage.onCancelMatch)
        app.await("the cancel message") { "Oh wie schade ... " in app.messages }
        app.await("an empty board") { app.coinCount() == 0 }
        app.awaitSettings()
    }

    @Test
    fun `two people at one machine play both colours by clicks`() {
        // With the guest as opponent, both colours wait for clicks: the first play sets yellow in
        // column 0 and the second sets red in column 1.
        Fx.call { app.steerage.opponent.value = Participant.GuestUser }
        try {
            startMatch()
            app.play(0)
            app.play(1)
            app.await("both coins") { app.board().lines().last() == "|1|2| | |" }
            cancel()
        } finally {
            // Puts back the opponent that the other tests of the shared app expect.
            Fx.call { app.steerage.opponent.value = Participant.KI9 }
        }
    }
}

