package de.fenravex.clic.gui.animation

import de.fenravex.clic.gui.addChangeListener
import de.fenravex.clic.gui.animation.AnimationState.BeforeStart
import de.fenravex.clic.gui.animation.AnimationState.Cancelled
import de.fenravex.clic.gui.animation.AnimationState.Ended
import de.fenravex.clic.gui.animation.AnimationState.Started
import de.fenravex.clic.util.Logger
import javafx.beans.property.SimpleObjectProperty

/**
 * An abstract class to represent an animation with state and listeners.
 */
@Suppress("TooManyFunctions")
abstract class AbstractAnimation(private val getTime: () -> Long = { 0L }) {

  // States move BeforeStart to Started, then to Cancelled or Ended. Neither of those can be left,
  // because start needs BeforeStart.
  protected var stateProp = SimpleObjectProperty<AnimationState>(BeforeStart)
  protected val listeners = mutableListOf<Pair<(AnimationState) -> Boolean, (AbstractAnimation, AnimationState) -> Unit>>()
  val state: AnimationState
    get() = stateProp.get()

  /**
   * Starts the animation
   *
   * @param delay optional delay before operation execution starts
   * @return boolean indicating success or failure of starting the animation.
   */
  fun start(delay: Long = 0): Boolean {
    return when {
      // With a positive delay, a separate Animation runs first, and its end listener moves this
      // one to Started. The returned value reports whether that delay animation started, and the
      // start time is read only once the delay has elapsed.
      delay > 0 && state is BeforeStart -> Animation(duration = delay, animate = {}).apply {
        addOnAnimationEndListener { stateChange(AnimationState.Started(getTime()), true) }
      }.start()
      else -> stateChange(AnimationState.Started(getTime()), state is BeforeStart)
    }
  }

  /**
   * Cancels the animation
   *
   * @return boolean indicating success or failure of cancelling the animation.
   */
  fun cancel() = stateChange(Cancelled, state is Started)

  /**
   * Ends the animation
   *
   * @return boolean indicating success or failure of ending the animation.
   */
  fun end() = stateChange(Ended, state is Started)

  // flag is the precondition for the transition. The state is set only when it holds, and it
  // doubles as the success result.
  private fun stateChange(newState: AnimationState, flag: Boolean): Boolean {
    if (flag) stateProp.set(newState)
    return flag
  }

  /**
   * @return composite boolean indicating whether the animation has been started and not cancelled or ended.
   */
  fun isRunning() = state is Started

  /**
   * Add a generic listener on certain animation state changes
   *
   * @param onState the state on which the action is to be executed.
   * @param doAction the action to execute on the listener.
   */
  fun addStateListener(onState: (AnimationState) -> Boolean = { _ -> true }, doAction: (AbstractAnimation, AnimationState) -> Unit): AbstractAnimation = apply {
    stateProp.addChangeListener {
      if (onState(it))
        // Actions run through the shared uiHandler. Until init has been called they are skipped,
        // not queued.
        uiHandler?.invoke {
          doAction(this, it)
        }
    }
    listeners.add(Pair(first = onState, second = doAction))
  }

  /**
   * Add a listener on animation start.
   *
   * @param doAction the action to execute on the listener.
   */
  fun addOnAnimationStartListener(doAction: (AbstractAnimation) -> Unit): AbstractAnimation = addStateListener(onState = { it is AnimationState.Started }) { a, _ -> doAction(a) }

  /**
   * Add a listener on animation cancel.
   *
   * @param doAction the action to execute on the listener.
   */
  fun addOnAnimationCancelListener(doAction: (AbstractAnimation) -> Unit): AbstractAnimation = addStateListener(onState = { it is Cancelled }) { a, _ -> doAction(a) }

  /**
   * Add a listener on animation end.
   *
   * @param doAction the action to execute on the listener.
   */
  fun addOnAnimationEndListener(doAction: (AbstractAnimation) -> Unit): AbstractAnimation = addStateListener(onState = { it is Ended }) { a, _ -> doAction(a) }

  companion object {
    /**
     * Shared by every animation instance.
     */
    private var uiHandler: ((() -> Unit) -> Unit)? = null

    fun init(postOnUiThread: (() -> Unit) -> (Unit)) {
      Logger.info("AbstractAnimation init")
      uiHandler = postOnUiThread
    }
  }
}
