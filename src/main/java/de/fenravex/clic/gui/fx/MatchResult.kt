/*
 * Read-only view of a match result that exposes the winner and winning cells, both null unless the
 * result is a win.
 */
package de.fenravex.clic.gui.fx

import de.fenravex.clic.Player
import de.fenravex.clic.gui.Cell
import de.fenravex.clic.gui.match.Match

class MatchResult(val result: Match.Result) {

    val isWinner
        get() = result is Match.Result.Win

    val winner: Player?
        get() = if (isWinner) (result as Match.Result.Win).winner else null

    val winningCells: Collection<Cell>?
        get() = if (isWinner) (result as Match.Result.Win).cells else null
}
