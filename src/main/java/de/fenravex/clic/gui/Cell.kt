/*
 * A grid position compared by column and row; a null other never matches.
 */
package de.fenravex.clic.gui

data class Cell(var col: Int, var row: Int) {
    fun sameAs(other: Cell?) = other?.let { col == it.col && row == it.row } ?: false
}
