package de.fenravex.clic.gui.fx

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** A saved match caught at an insertion goes on with it, and the board then matches the field. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InsertionsTest {

    private val app = ClicApp(mapOf("steerage_cellColumnCount" to 4, "steerage_cellRowCount" to 5,
        "steerage_cellWinCount" to 3, "steerage_homePlayer" to "YELLOW"))

    private val empty = "| | | | |\n".repeat(3)

    @BeforeEach
    fun settings() = app.awaitSettings()

    /** Loads the board below with the insertion, and returns the board at the user's next turn. */
    private fun boardAfter(insertion: String): String {
        app.load(savedMatch(yellowCoins = 0x10201, redCoins = 0x1000102, lastPlayer = "RED", insertion = insertion))
        app.awaitUserTurn()
        app.press(app.steerage.onSaveMatch)
        val board = app.board()
        assertEquals(savedBoard(app.persistenceContext.getProperties("match")), board, "the field after $insertion")
        app.press(app.steerage.onCancelMatch)
        return board
    }

    @Test
    fun `exchange swaps the colour of every coin`() {
        assertEquals(empty + "|1|2| | |\n|2|1|2|1|", boardAfter("ExchangeMove"))
    }

    @Test
    fun `the trapdoor drops the one or two bottom rows, and the rest slide down`() {
        assertTrue(boardAfter("TrapdoorMove") in listOf(empty + "| | | | |\n|2|1| | |", empty + "| | | | |\n| | | | |"))
    }

    @Test
    fun `the plunger removes two or three coins from the top of their columns`() {
        val before = "|2|1| | |\n|1|2|1|2|".lines()
        val after = boardAfter("PlungerMove").lines().takeLast(2)
        assertTrue(after.joinToString().count { it in "12" } in 3..4)
        (0..1).forEach { row -> (1..7 step 2).forEach { i -> assertTrue(after[row][i] == ' ' || after[row][i] == before[row][i]) } }
        (1..7 step 2).forEach { i -> assertTrue(after[1][i] != ' ' || after[0][i] == ' ', "no coin floats") }
    }
}
