/*
 * Runs one turn of a match for either a user or a computer participant. start can first show hints
 * on which columns win, block a win or let the opponent win. It then hands the column choice to
 * the assistant's UI, or computes the column from two advisers. Both paths end in play, which
 * drops the coin into the field and finishes the move through done. UI work is queued with
 * pushUIAction. The coin made for the turn is kept in newCoin so that play can place it and undo
 * can remove it.
 */
package de.fenravex.clic.gui.match

import de.fenravex.clic.Player
import de.fenravex.clic.gui.Cell
import de.fenravex.clic.gui.HelpType
import de.fenravex.clic.ki.Advice
import de.fenravex.clic.ki.Field
import de.fenravex.clic.util.Logger
import kotlin.math.ceil
import kotlin.random.Random

class ParticipantMove(player: Player, match: Match) : PlayerMove(player, match), Undoable {

    /**
     * Stays null until the queued UI action that creates the coin has run; until then, play and
     * undo skip their coin updates.
     */
    private var newCoin: Match.Coin? = null

    override fun start() {
        Logger.info { "Move start playing for user ${match.getParticipant(player).displayName} as player $player" }
        val participant = match.getParticipant(player)
        if ((participant.isUser && match.steerage.moveHelp.get()) || match.type.isDemoMatch) displayHelp()
        if (match.getParticipant(player).isUser) playUser()
        else playKI()
    }

    private fun displayHelp() {
        val helpCells = mutableListOf<Pair<Cell, HelpType>>()
        field.let { f ->
            (0 until f.columns).forEach {
                // Columns where y has reached rows are full and get no hint.
                val y = f.level(it)
                fun addHelpCell(helpType: HelpType = HelpType.Stop) {
                    helpCells += Cell(it, y) to helpType
                }
                if (y < f.rows) {
                    // Hints are checked in order. First comes a cell that wins for this player,
                    // then a cell the opponent would win on. Last is Stop, for a cell whose
                    // filling would let the opponent win on the cell directly above it.
                    if (f.hasWon(f.allocation(player) or Field.allocation(it, y), it, y)) addHelpCell(HelpType.Win(player))
                    else if (f.hasWon(f.allocation(player.opponent()) or Field.allocation(it, y), it, y)) addHelpCell(HelpType.Warn)
                    else if (y < field.rows - 1 && f.hasWon(
                            f.allocation(player.opponent()) or Field.allocation(it, y + 1),
                            it,
                            y + 1
                        )
                    ) addHelpCell()
                }
            }
        }
        if (helpCells.isNotEmpty()) {

            val assistant = match.assistant
            assistant.pushUIAction {
                assistant.showHelp(helpCells)
            }
        }
    }

    private fun playUser() {
        val assistant = match.assistant
        assistant.pushUIAction(500) {
            doSynchronizedIfNotUndone {
                // Undo is offered only while the match is not cancelled and the following move can
                // itself be undone.
                isUndoable.set(!assistant.isMatchCancelled.get() && descendant is Undoable)
                newCoin = newCoin(player)
                // Only columns that still have a free row are offered to the user.
                assistant.startPlayingCoinForUser(
                    newCoin!!,
                    (0 until field.columns).filter { field.level(it) < field.rows },
                ) { col ->
                    doSynchronizedIfNotUndone { isUndoable.set(false) }
                    // Once a column is picked, undo is disabled and the field update moves off the
                    // UI thread. The guard skips play if the move was undone in the meantime.
                    assistant.runOnNonUIThread {
                        doSynchronizedIfNotUndone { play(col) }
                    }
                }
            }
        }
    }

    override fun undo(): Match.Move? {
        val assistant = match.assistant
        assistant.pushUIAction {
            newCoin?.let {
                val coins = listOf(it)
                removeCoins(coins)
                assistant.detachCoins(coins, this)
            }
        }
        val d = descendant
        return if (d !is Undoable) d
        else {
            // If this is the first move in the chain, the descendant is undone as well. If the
            // opponent is the next player to move, the descendant is returned as it is; otherwise
            // it is undone too.
            if (match.getMoveChain().firstOrNull() == this)
                d.undo()
            else if (match.getNextPlayer().opponent() == player)
                d
            else d.undo()
        }
    }

    private fun playKI() {
        val assistant = match.assistant
        assistant.pushUIAction(500) {
            newCoin(player).let {
                newCoin = it
                assistant.startPlayingCoinForKI(it)
            }
        }
        // One adviser per player index, each built by that player's participant, so that recommend
        // can model the opponent with the opponent's own adviser.
        val advisers = Array(2) { match.getParticipant(Player.forIndex(it)).newAdviser(Player.forIndex(it)) }
        advisers.forEach { it.setHorizon(match.type.horizon) }
        // Empty advice falls back to a random column with a free row. Otherwise, for a grace of
        // 0.3, nextDouble is at or above grace on about 70% of turns, which take the first advice
        // column. The other 30% go to graceSelection, and a grace of 0 always takes the first
        // column.
        val col = advisers[player.index].recommend(field, player, advisers[player.opponent().index]).columns
            .let { columns ->
                if (columns.isEmpty()) (0 until field.columns).filter { field.level(it) < field.rows }.random()
                else if (Random.nextDouble() >= match.getParticipant(player).grace) columns.first().column
                else graceSelection(columns)
            }
        System.gc()
        // The field is updated on the calling thread here, unlike the user path.
        play(col)
    }

    /**
     * Graceful KI adviser decision: instead of always taking the best advice, the KI sometimes
     * takes a non-winner column, depending on the participant's grace.
     */
    private fun graceSelection(columns: List<Advice.Column>): Int {
        // Step 1: if grace is below 0.5, return the first own winner column reachable within a few moves.
        val participant = match.getParticipant(player)
        if (participant.grace < 0.5) {
            // Only winning columns reached within five moves of the field's current progress
            // count.
            columns.firstOrNull { c -> c.winner == player && c.progress <= field.progress() + 5 }?.let { return it.column }
        }
        // Step 2: return the first forced column.
        with(columns.firstOrNull { c -> c.forced() }) {
            if (this != null) return column
        }
        // Step 3: return a random non-winner column from the first grace share of the advice,
        // if it ends before the field is full.
        val nonWinnerCol = columns.filter { c -> c.winner == null }.let { nonWinner ->
            if (nonWinner.isEmpty()) null
            else nonWinner[Random.nextInt(0, ceil(participant.grace * nonWinner.size).toInt())]
        }
        // graceSelection runs only when nextDouble < grace, so grace is above 0 and the random
        // bound is at least 1. For example, grace 0.4 with 5 non-winner columns gives ceil(2.0) =
        // 2, so index 0 or 1.
        with(nonWinnerCol) {
            if (this != null && progress < field.rows * field.columns) return column
        }
        // Step 4: prefer the column the opponent wins if that win is more than 3 moves away,
        // otherwise the non-winner column; without both, the last advice column.
        val loserCol = columns.firstOrNull { c -> c.winner == player.opponent() }
        with(nonWinnerCol) {
            return when {
                loserCol == null -> this?.column ?: columns.last().column
                this == null -> loserCol.column
                // For example, at field progress 10, an opponent win at progress 12 is within 13,
                // so the non-winner column is played; at progress 14 the opponent's column is
                // played.
                loserCol.progress <= field.progress() + 3 -> this.column
                else -> loserCol.column
            }
        }

    }

    /**
     * Play the column in the field and finish the move with its result: win, draw or none.
     */
    fun play(col: Int) {

        val played = field.play(player, col)
        // The level has already risen by one, so the new coin sits in the row just below it.
        val row = field.level(col) - 1

        Logger.debug { "Played col: $col, $row:\n$field" }
        val assistant = match.assistant
        assistant.pushUIAction {
            newCoin?.let {
                it.cell = Cell(col, row)
                assistant.attachCoins(listOf(it))
            }
        }
        if (played == Field.Played.WON) {
            val participant = match.getParticipant(player)
            // Each winning point holds the column then the row, matching the order of Cell.
            val points = field.win(field.allocation(player), col, row).points.map { Cell(it[0], it[1]) }
            done(Match.Result.Win(participant, player, points))
        } else if (field.isFull()) done(Match.Result.Draw)
        else done()
    }

}
