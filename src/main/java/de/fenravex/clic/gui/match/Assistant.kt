/*
 * Base for a match's UI side: it queues UI actions, releases them only while the match is unpaused
 * and not cancelled, and declares the visual and threading operations a concrete UI must supply.
 * pushUIAction adds to the queue, and processUIAction, called by subclasses, advances the queue or
 * clears it on cancellation.
 */
package de.fenravex.clic.gui.match

import de.fenravex.clic.gui.ActionChain
import de.fenravex.clic.gui.Cell
import de.fenravex.clic.gui.HelpType
import de.fenravex.clic.gui.Lifecycle
import de.fenravex.clic.gui.doOnceOnValue
import de.fenravex.clic.util.Logger
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty

abstract class Assistant(lifecycle: Lifecycle) {

    private val uiActionQueue = ActionChain()

    val isMatchCancelled: BooleanProperty = SimpleBooleanProperty(false)

    /**
     * This only queues the action. Nothing runs until processUIAction is called, and nothing once
     * the match is cancelled.
     */
    fun pushUIAction(startDelayed: Long = 0, uiAction: () -> Unit) {
        uiActionQueue.pushAction {
            runOnUIThread(startDelayed) {
                // Cancellation is checked when the action runs, not when it is queued, so actions
                // queued earlier are skipped once the match is cancelled.
                if (!isMatchCancelled.get()) uiAction()
            }
        }
    }

    /**
     * Starts paused when the lifecycle's current state is not usable.
     */
    val isMatchPaused: BooleanProperty = SimpleBooleanProperty(!lifecycle.getCurrentState().usability.isUsable)

    protected fun processUIAction(doOnNonUiThread: (()->Unit)? = null) {
        // The block is handed to doOnceOnValue with the condition that the match is not paused.
        isMatchPaused.doOnceOnValue({ it == false }) {
            if (isMatchCancelled.get()) {
                Logger.debug { "pushUIAction: match cancelled" }
                uiActionQueue.clear()
            } else {
                // The optional callback is started on a non-UI thread without delay, before the
                // queue advances.
                doOnNonUiThread?.let { runOnNonUIThread(0, it) }
                uiActionQueue.processAction()
            }
        }
    }


    abstract fun runOnUIThread(startDelayed: Long = 0, runnable: () -> Unit)

    abstract fun runOnNonUIThread(startDelayed: Long = 0, runnable: () -> Unit)

    abstract fun onUiThread(): Boolean

    abstract fun startPlayingCoinForUser(coin: Match.Coin, selectableCols: Collection<Int>, onSelected: (col: Int) -> Unit)
    abstract fun startPlayingCoinForKI(coin: Match.Coin)

    abstract fun attachCoins(coins: Collection<Match.Coin>, onFinished: () -> Unit = {})
    abstract fun detachCoins(coins: Collection<Match.Coin>, context: Match.Move? = null, onFinished: () -> Unit = {})

    abstract fun showHelp(cells: Collection<Pair<Cell, HelpType>>, onFinished: () -> Unit = {})

    abstract fun swapPlayer(coins: Collection<Match.Coin>, onFinished: () -> Unit = {})
    abstract fun moveDone(context: Match.Move, result: Match.Result? = null, onFinished: () -> Unit = {})

    val cancel = Any()
}
