/*
 * Clock source whose listener receives the total time and the delta time in milliseconds, which is
 * how AnimationTimer uses them.
 */
package de.fenravex.clic.gui.animation

interface Timer {

    fun start()
    fun cancel()
    fun setTimeListener(listener: (Long, Long) -> Unit)

}
