/*
 * Bounds for grid size and win length, plus points awarded per win or draw.
 */
package de.fenravex.clic.gui

object Const {
    val COL_RANGE = 4 .. 8
    val ROW_RANGE = 5 .. 7

    val WIN_COUNT_RANGE = 3 .. 5

    const val POINTS_PER_WIN = 2
    const val POINTS_PER_DRAW = 1
}
