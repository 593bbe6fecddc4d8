/*
 * Runs pushed actions one at a time in push order; the running action stays at the queue head
 * until processAction drops it and starts the next, so the chain advances only through
 * processAction calls.
 */
package de.fenravex.clic.gui

import de.fenravex.clic.util.Logger
import java.util.ArrayDeque
import java.util.Deque

class ActionChain {
    private val actionQueue = ArrayDeque<() -> Unit>()

    fun pushAction(action: () -> Unit): ActionChain {
        synchronized(actionQueue) {
            Logger.debug { "pushAction ${actionQueue.size}" }
            actionQueue += action
            // A size of 1 means the chain was idle, so this action starts at once.
            if (actionQueue.size == 1) {
                // placeholder that processAction removes before running the pushed action
                actionQueue.addFirst {}
                processAction()
            }
        }
        return this
    }

    fun processAction() {
        Logger.debug { "processAction ${actionQueue.size}" }
        val nextAction: (() -> Unit)?
        synchronized(actionQueue) {
            actionQueue.pollFirst()
            nextAction = actionQueue.peekFirst()
        }
        nextAction?.invoke()
    }

    fun clear() {
        synchronized(actionQueue) {
            actionQueue.clear()
        }
    }
}
