/*
 * Checks each insertion move by loading a saved match that stands at that insertion, letting it
 * run until the user may move, and comparing the board with the board before. One ClicApp serves
 * all tests of the class. Each test starts from the match settings and cancels back to them, so
 * the tests do not depend on each other's matches.
 */
package de.fenravex.clic.gui.fx

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** A saved match caught at an insertion goes on with it, and the board then matches the field. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InsertionsTest {

    private val app = ClicApp(SMALL_BOARD)

    private val empty = "| | | | |\n"

    @BeforeEach
    fun settings() = app.awaitSettings()

    /** Loads the board below with the insertion, and returns the board at the user's next turn. */
    private fun boardAfter(insertion: String): String {
        app.load(savedMatch(yellowCoins = 0x10601, redCoins = 0x1000106, lastPlayer = "RED", insertion = insertion))
        app.awaitUserTurn()
        // Saving stores the match as it stands after the insertion. Comparing the shown board with
        // the saved allocations therefore checks that the board and the field agree.
        app.press(app.steerage.onSaveMatch)
        val board = app.board()
        assertEquals(savedBoard(app.persistenceContext.getProperties("match")), board, "the field after $insertion")
        app.press(app.steerage.onCancelMatch)
        return board
    }

    /**
     * The loaded allocations as board draws them. Yellow 0x10601 sets bits 0, 9, 10 and 16, which
     * are column 0 row 0, column 1 rows 1 and 2, and column 2 row 0. These match the 1s below.
     */
    private val before = empty.repeat(2) + "|2|1| | |\n|2|1| | |\n|1|2|1|2|"

    @Test
    fun `exchange swaps the colour of every coin`() {
        assertEquals(empty.repeat(2) + "|1|2| | |\n|1|2| | |\n|2|1|2|1|", boardAfter("ExchangeMove"))
    }

    @Test
    fun `the trapdoor drops the one or two bottom rows, and the rest slide down`() {
        assertTrue(boardAfter("TrapdoorMove") in
            listOf(empty.repeat(3) + "|2|1| | |\n|2|1| | |", empty.repeat(4) + "|2|1| | |"))
    }

    @Test
    fun `the plunger removes two or three coins from the top of their columns`() {
        val after = boardAfter("PlungerMove")
        // The eight coins before shrink to five or six, so the plunger removed two or three.
        assertTrue(after.count { it in "12" } in 5..6)
        // Characters 1, 3, 5 and 7 of each line are the four cells. Each cell is either empty or
        // keeps its coin from before, and row 4 is the bottom line, with no row below it.
        after.lines().forEachIndexed { row, line ->
            (1..7 step 2).forEach { i ->
                assertTrue(line[i] == ' ' || line[i] == before.lines()[row][i])
                assertTrue(line[i] == ' ' || row == 4 || after.lines()[row + 1][i] != ' ', "no coin floats")
            }
        }
    }
}
