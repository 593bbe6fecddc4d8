/*
 * Runs a time-driven animation: it turns the time elapsed since its start into a fraction, passes
 * that through an interpolator, and exposes a value between startValue and endValue to a callback.
 * When its state becomes Started, it joins the shared animations list. AnimationTimer then calls
 * nextFrame on every tick, and nextFrame removes the animation once it is cancelled or ended.
 */
package de.fenravex.clic.gui.animation

import de.fenravex.clic.gui.addChangeListener
import de.fenravex.clic.gui.doSynchronized
import de.fenravex.clic.util.Logger

/**
 * Shared list of running animations; each access shown goes through doSynchronized.
 */
internal val animations = mutableListOf<Animation>()

class Animation(
    val startValue: Float = 0f,
    val endValue: Float = 1f,
    val duration: Long = 0,
    private val interpolator: (Float) -> Float = Interpolators.linear,
    private val animate: (Animation) -> Unit
) : AbstractAnimation(AnimationTimer::time) {

    init {
        stateProp.addChangeListener {
            if (it is AnimationState.Started) {
                animations.doSynchronized {
                    it.add(this)
                }
            }
        }
    }

    var fraction = 0f
        private set
    // Example: startValue 0, endValue 100, linear interpolator and fraction 0.25 give 25.
    val animatedValue: Float
        get() = startValue + (endValue - startValue) * interpolator(fraction)

    // Exceptions from the callback are logged and not rethrown, so one failing animation does not
    // break the timer's loop over the others.
    private fun animate() {
        try {
            animate.invoke(this)
        } catch (ex: Exception) {
            Logger.error("Error during animation process", ex)
        }
    }

    fun nextFrame() {
        when (val state = state) {
            is AnimationState.Cancelled -> animations.doSynchronized {
                it.remove(this@Animation)
            }
            is AnimationState.Started -> {
                // Ticks earlier than the recorded start time are skipped, so an animation whose
                // start time lies ahead waits until then.
                if (AnimationTimer.time >= state.time) {
                    val timeElapsed = AnimationTimer.time - state.time
                    if (timeElapsed >= duration) {
                        end()
                    } else {
                        // Example: duration 200 with 50 ms elapsed gives fraction 0.25; a zero
                        // duration never gets here, because any elapsed time is at least 0 and
                        // ends it.
                        fraction = 1f * timeElapsed / duration
                        animate()
                    }
                }
            }
            else -> {}
        }

        // The state is read again after the when, so an animation that reached Ended during this
        // tick gets its final callback at fraction 1 in the same frame.
        if (state is AnimationState.Ended) {
            fraction = 1f
            animate()
            animations.doSynchronized {
                it.remove(this@Animation)
            }
        }
    }

    // Swaps start and end values, while the other settings default to this animation's own; clone
    // also copies the state listeners.
    fun reverse(
        duration: Long = this.duration,
        interpolator: (Float) -> Float = this.interpolator,
        nextFrame: (Animation) -> Unit = this.animate
    ): Animation =
        clone(endValue, startValue, duration, interpolator, nextFrame)


    fun clone(
        startValue: Float = this.startValue,
        endValue: Float = this.endValue,
        duration: Long = this.duration,
        interpolator: (Float) -> Float = this.interpolator,
        nextFrame: (Animation) -> Unit = this.animate
    ):
            Animation {
        val newAnimation = Animation(startValue, endValue, duration, interpolator, nextFrame)
        // Iterates over a snapshot of the listener pairs, so the source list is not read while it
        // changes.
        listeners.toList().forEach { newAnimation.addStateListener(it.first, it.second) }
        return newAnimation
    }
}
