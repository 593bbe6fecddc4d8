/*
 * Removes two or three coins, capped by field progress, from the tops of random columns: it works
 * out the target cells, queues a UI action that removes and detaches the coins on them, then
 * undoes one play per coin before calling done().
 */
package de.fenravex.clic.gui.match

import de.fenravex.clic.gui.Cell
import kotlin.random.Random

class PlungerMove(match: Match): Insertion(match) {

    override fun start() {
        val progress = field.progress()
        // nextInt(2) is 0 or 1, so this is 2 or 3.
        val maxCoins = Random.nextInt(2) + 2
        val numberOfCoins = minOf(progress, maxCoins)

        // pick random columns that still have coins left to remove
        val coinsPerColumn: MutableMap<Int, Int> = mutableMapOf()
        while (coinsPerColumn.values.sum() < numberOfCoins) {
            generateSequence { Random.nextInt(0, field.columns.toInt()) }
                .first {
                    val level = field.level(it)
                    val inColumn = coinsPerColumn[it] ?: 0
                    level - inColumn > 0
                }
                .let {
                    coinsPerColumn[it] = coinsPerColumn.getOrElse(it) { 0 } + 1
                }
        }

        val cellsToDrop = coinsPerColumn
            .map { Pair(it.key, Array(it.value) { index -> field.level(it.key)-index-1}) } // one for each deep to go
            .flatMap { it.second.map { i -> Cell(it.first, i) }}

        with(match.assistant) {
            pushUIAction {
                val coinsToDrop = coins.filter { coin ->
                    cellsToDrop.any { it.sameAs(coin.cell)}
                }.toList()
                removeCoins(coinsToDrop)
                detachCoins(coinsToDrop, this@PlungerMove)
            }
        }

        with(field) {
            // One undo per chosen coin.
            coinsPerColumn.forEach {
                (col, count) -> repeat(count) { undo(col) }
            }
        }

        done()
    }
}
