/*
 * Declares a control contract for starting, stopping and pausing a sound.
 */
package de.fenravex.clic.gui

interface Sound {
    fun play()

    fun stop()

    fun pause()
}
