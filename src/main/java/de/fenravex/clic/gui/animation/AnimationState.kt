/*
 * States an animation moves through; Cancelled and Ended are final, and Started holds a start time
 * that can be shifted.
 */
package de.fenravex.clic.gui.animation

sealed class AnimationState(val isFinal: Boolean) {
    object BeforeStart : AnimationState(false)
    class Started(var time: Long) : AnimationState(false)
    object Cancelled : AnimationState(true)
    object Ended : AnimationState(true)
}
