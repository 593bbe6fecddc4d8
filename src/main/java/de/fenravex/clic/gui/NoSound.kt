/*
 * Singleton Sound whose play, stop and pause calls all do nothing.
 */
package de.fenravex.clic.gui

object NoSound : Sound {
    override fun play() {

    }

    override fun stop() {
    }

    override fun pause() {
    }
}
