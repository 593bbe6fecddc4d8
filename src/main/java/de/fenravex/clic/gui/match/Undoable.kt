package de.fenravex.clic.gui.match

/** Represents a move that is undoable */
interface Undoable
{
    /** Undoes the move.
     * @return a move, or null */
    fun undo(): Match.Move?
}
