/*
 * Drives all registered animations from a Timer. On each tick it records the total time, then
 * either advances every animation by one frame or, while the lifecycle is not visible, shifts
 * started animations' start times by the tick's delta. Leaving the None state starts the timer;
 * returning to None cancels the timer and all animations and resets the time to 0.
 */
package de.fenravex.clic.gui.animation

import de.fenravex.clic.gui.Lifecycle
import de.fenravex.clic.gui.doSynchronized
import de.fenravex.clic.util.Logger

object AnimationTimer {
    var time = 0L
        private set

    fun init(timer: Timer, lifecycle: Lifecycle) {
        Logger.info("Animation init")
        var paused = false
        timer.setTimeListener { totalTimeInMs, deltaInMs ->
            time = totalTimeInMs
            // Loops over a copy, so nextFrame can remove animations from the shared list during
            // the loop.
            animations().forEach {
                if (paused) {
                    // Shift the start time so that paused time does not count
                    if (it.state is AnimationState.Started) {
                        (it.state as AnimationState.Started).time += deltaInMs
                    }
                } else {
                    it.nextFrame()
                }
            }
        }
        lifecycle.addStateChangeListener { old, new ->
            paused = !new.usability.isVisible
            if (old == Lifecycle.State.None) {
                Logger.info("Starting animation timer")
                timer.start()
            } else if (new == Lifecycle.State.None) {
                Logger.info("Cancel animation timer")
                timer.cancel()
                animations().forEach {
                    it.cancel()
                }
                time = 0
            }
        }
    }

    internal fun animations(): List<Animation> =
        animations.doSynchronized {
            if (it.isEmpty()) {
                emptyList()
            } else {
                // The copy is made under the lock, so callers can iterate without holding it.
                ArrayList(it)
            }
        }
}
