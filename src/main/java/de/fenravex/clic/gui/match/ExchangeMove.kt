/*
 * Swaps sides: the queued UI action gives every coin to its player's opponent, and the field's
 * yellow and red allocations are exchanged.
 */
package de.fenravex.clic.gui.match

import de.fenravex.clic.Player

class ExchangeMove(
    match: Match): Insertion(match) {

    override fun start() {
        with(match.assistant) {
            pushUIAction(1500) {
                // Coin owners change only when this delayed action runs, not when start is called.
                swapPlayer(coins.onEach { it.player = it.player.opponent() }.toList())
            }
        }
        // swap the allocations of both players
        field.also {
            with (it.allocation(Player.YELLOW)){
                it.allocation(Player.YELLOW, it.allocation(Player.RED))
                it.allocation(Player.RED, this)
            }
        }
        // done() is reached without waiting for the delayed UI action.
        done()
    }

}
