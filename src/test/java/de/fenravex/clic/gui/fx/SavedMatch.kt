package de.fenravex.clic.gui.fx

import de.fenravex.clic.Player
import de.fenravex.clic.ki.Field
import java.util.Properties

/** Settings of a board of 4 columns, 5 rows and 3 to win, with the user playing yellow. */
val SMALL_BOARD = mapOf("steerage_cellColumnCount" to 4, "steerage_cellRowCount" to 5, "steerage_cellWinCount" to 3,
    "steerage_homePlayer" to "YELLOW")

/**
 * A match on 4 columns, 5 rows and 3 to win as the program saves it: the coins of each player as
 * bits 8 * column + row, the player who moved last, and the scoring of the home user against KI9.
 */
fun savedMatch(yellowCoins: Long, redCoins: Long, lastPlayer: String, type: String = "Test", insertion: String? = null,
               yellow: String = "HomeUser", red: String = "KI9", score0: String = "None") = Properties().apply {
    putAll(mapOf("match_yellow" to yellow, "match_red" to red, "match_type" to type, "match_player" to lastPlayer,
        "match_allocation-yellow" to "$yellowCoins", "match_allocation-red" to "$redCoins",
        "match_cells_cell_column_count" to "4", "match_cells_cell_row_count" to "5", "match_cells_cell_win_count" to "3",
        "match_plunger" to "${insertion == "PlungerMove"}", "match_exchange" to "${insertion == "ExchangeMove"}",
        "match_trapdoor" to "${insertion == "TrapdoorMove"}",
        "scoring_participant_yellow" to "HomeUser", "scoring_participant_red" to "KI9", "scoring_matchType" to type,
        "scoring_score0_class" to "de.fenravex.clic.gui.play.Scoring\$Score\$$score0", "scoring_score0_player" to "YELLOW",
        "scoring_score1_class" to "de.fenravex.clic.gui.play.Scoring\$Score\$None", "scoring_score1_player" to "RED"))
    if (insertion != null) put("match_insertion", "de.fenravex.clic.gui.match.$insertion")
}

/** Loads the match as the load button does, once it is stored. */
fun ClicApp.load(saved: Properties) {
    persistenceContext.updateProperties(saved)
    Fx.call { steerage.loadMatch.value = true }
    press(steerage.onLoadMatch)
}

/** The board of a saved match, in the form of ClicApp.board. */
fun savedBoard(saved: Properties) = Field(5, 4, 3).apply {
    allocation(Player.YELLOW, saved.getProperty("match_allocation-yellow").toLong())
    allocation(Player.RED, saved.getProperty("match_allocation-red").toLong())
}.toString()
