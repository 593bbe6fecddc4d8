/*
 * Drops the lowest one or two rows from every column: queued UI actions remove those coins, then
 * shift the rest down and reattach them, while each field column is rebuilt without its bottom
 * plays.
 */
package de.fenravex.clic.gui.match

import kotlin.random.Random

class TrapdoorMove(match: Match) : Insertion(match) {

    override fun start() {
        // nextInt(1, 3) yields 1 or 2.
        val numberOfRows = Random.nextInt(1, 3)

        with(match.assistant) {
            pushUIAction (2000) {
                val coinsToDrop = coins.filter { coin ->
                    coin.cell?.row?.let { it < numberOfRows } ?: false
                }.toList()

                removeCoins(coinsToDrop)
                detachCoins(coinsToDrop, this@TrapdoorMove)
            }

            pushUIAction (1000) {
                coins.onEach { coin ->
                    coin.cell?.apply { row -= numberOfRows }
                }.toList()
                    .apply { attachCoins(this) }
            }
        }

        // take all coins out of each column and put back all but the lowest rows
        (0..<field.columns).forEach { col ->
            with(field) {
                // Pops players top-down; reversed restores bottom-up order, so players A, B, C
                // with one row dropped are replayed as B, C.
                generateSequence(getLastPlayer(col)) {
                    undo(col)
                    getLastPlayer(col)
                }.asIterable()
                    .reversed()
                    .filterIndexed { index, _ -> index >= numberOfRows }
                    .forEach { play(it, col) }
            }
        }

        done()
    }
}
