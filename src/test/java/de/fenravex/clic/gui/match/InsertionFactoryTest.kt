/*
 * Tests how a match's insertion factory chooses and builds insertion moves (plunger, trapdoor,
 * exchange) according to which steerage switches are on, and what each insertion does to a board.
 * One match is shared by all tests. Each test first sets match.headMove to null and then to a
 * Carrier move that holds a prepared field, so the factory works on that field. The helpers field
 * and board turn a move's allocations back into a Field and pad bottom rows into a full board
 * string, so results can be compared by equality.
 */
package de.fenravex.clic.gui.match

import de.fenravex.clic.Player
import de.fenravex.clic.gui.Duel
import de.fenravex.clic.gui.Lifecycle
import de.fenravex.clic.gui.MatchType
import de.fenravex.clic.gui.Participant
import de.fenravex.clic.gui.Steerage
import de.fenravex.clic.gui.fx.CellPane
import de.fenravex.clic.gui.fx.CellPaneLookAndFeel
import de.fenravex.clic.gui.fx.Fx
import de.fenravex.clic.gui.fx.MatchAssistant
import de.fenravex.clic.ki.Field
import javafx.beans.property.SimpleObjectProperty
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A test match on 7 columns, 6 rows and 4 to win that never moves on by itself: its lifecycle is not usable. */
class InsertionFactoryTest {

    /**
     * These sizes must agree with Field(6, 7, 4) in field and with the six rows padded out by
     * board, or the comparisons would mix boards of different shapes.
     */
    private val steerage = Steerage<CellPaneLookAndFeel>().apply {
        cellColumnCount.set(7)
        cellRowCount.set(6)
        cellWinCount.set(4)
    }
    /**
     * The CellPane is given the same 7 by 6 sizes as the steerage.
     */
    private val match: Match = Fx.call {
        Match.Starter.NewDuel(Duel(Participant.HomeUser, Participant.KI1), MatchType.Test).start(
            MatchAssistant(Lifecycle(SimpleObjectProperty(Lifecycle.State.None)), steerage,
                CellPane(7, 6, 7, 6, CellPaneLookAndFeel.blue())), steerage, Long.MAX_VALUE)
    }

    /** A move that only carries a field: the board given, or that many coins. */
    private inner class Carrier(coins: Int = 0, board: String? = null) : PlayerMove(Player.RED, match) {
        init {
            // Coin i goes to the player of index i % 2 in column i % columns, so coin 9 is played
            // by player index 1 into column 2.
            repeat(coins) { field.play(Player.forIndex(it % 2), it % field.columns) }
            // A board string, if given, is parsed with 4 to win and each player's allocation is
            // copied into this move's field.
            board?.let { Field.fromString(it, 4) }?.let { f -> Player.values().forEach { field.allocation(it, f.allocation(it)) } }
        }
        /**
         * Doing nothing here means a Carrier never alters the field it was built with.
         */
        override fun start() {}
    }

    /**
     * Rebuilds a 6-row, 7-column, 4-to-win Field from each player's allocation in the move.
     */
    private fun field(move: Match.Move) = Field(6, 7, 4).apply { Player.values().forEach { allocation(it, move.getAllocation(it)) } }

    /**
     * Empty rows are put on top: two given rows get four empty rows before them, joined by
     * newlines with the top row first.
     */
    private fun board(vararg bottomRows: String) = (List(6 - bottomRows.size) { "| | | | | | | |" } + bottomRows).joinToString("\n")

    @Test
    fun `the factory picks the least recently used insertion of those switched on`() {
        // Exchange stays off, so only the names PlungerMove and TrapdoorMove may appear among the
        // picks.
        steerage.plunger.set(true)
        steerage.trapdoor.set(true)
        val picks = (0..42).mapNotNull { progress ->
            match.headMove = null
            // Progress runs 0 to 42 coins, with an empty Carrier on top, and mapNotNull keeps only
            // those progress values at which the factory created something.
            match.headMove = Carrier(progress)
            match.headMove = Carrier()
            match.insertionFactory.createForProgress()?.javaClass?.simpleName
        }
        assertTrue(picks.size >= 2, "$picks")
        // The picks must alternate, plunger first, which shows that the insertion used least
        // recently is chosen next.
        assertEquals(List(picks.size) { if (it % 2 == 0) "PlungerMove" else "TrapdoorMove" }, picks)
    }

    @Test
    fun `an insertion is created from its class only while it is switched on`() {
        // With exchange switched off the factory yields null, and the Insertion class itself never
        // yields a move.
        assertNull(match.insertionFactory.createFromClass(ExchangeMove::class.java))
        steerage.exchange.set(true)
        assertTrue(match.insertionFactory.createFromClass(ExchangeMove::class.java) is ExchangeMove)
        assertNull(match.insertionFactory.createFromClass(Insertion::class.java))
    }

    /** Starts the insertion on the board and returns its field. */
    private fun after(insertion: Class<out Insertion>, board: String): Field {
        // All three switches are on, so any insertion class can be created.
        listOf(steerage.plunger, steerage.exchange, steerage.trapdoor).forEach { it.set(true) }
        match.headMove = null
        match.headMove = Carrier(board = board)
        // The !! makes the test fail if the factory returns null.
        return match.insertionFactory.createFromClass(insertion)!!.let {
            match.headMove = it
            it.start()
            field(it)
        }
    }

    @Test
    fun `the field after each insertion`() {
        val board = board("|2|1| | | | | |", "|1|2|1| | | | |")
        // Exchange swaps every coin between the two players: bottom 1,2,1 becomes 2,1,2.
        assertEquals(Field.fromString(board("|1|2| | | | | |", "|2|1|2| | | | |"), 4), after(ExchangeMove::class.java, board))
        // Trapdoor either drops the bottom row, so the upper row falls to the bottom, or clears
        // the board.
        assertTrue(after(TrapdoorMove::class.java, board) in
            listOf(Field.fromString(board("|2|1| | | | | |"), 4), Field(6, 7, 4)))
        val plunged = after(PlungerMove::class.java, board)
        // The five coins are cut to two or three, and each coin that stays must sit in the same
        // cell as before, so coins are removed only from the tops of columns.
        assertTrue(plunged.progress() in 2..3)
        (0 until 7).forEach { col -> (0 until plunged.level(col)).forEach { row ->
            assertEquals(Field.fromString(board, 4).getPlayer(col, row), plunged.getPlayer(col, row))
        } }
    }
}
