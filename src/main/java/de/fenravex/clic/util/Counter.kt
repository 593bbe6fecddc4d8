package de.fenravex.clic.util

import java.util.concurrent.atomic.AtomicInteger

/**
 * A Counter to keep track of a function that should only be called after multiple events
 * or when a value has been reached.
 * It is thread safe.
 *
 * @param initialValue - with which value to initialize the counter.
 *
 * @see addDoOnValue(value, action)
 * @see addDoOnValue(onValue, action)
 *
 */
class Counter(initialValue: Int = 0) {

    /**
     * maps a condition [onValue] (key) to an [action] (value), the action is executed
     * when the condition returns true for the current value
     */
    private val doOnValue: MutableMap<((Int) -> Boolean), ((Int) -> Unit)> = mutableMapOf()
    /**
     * The AtomicInteger also serves as the lock for registering conditions and changing the value,
     * so each new value is checked against the conditions in order.
     */
    private val value: AtomicInteger = AtomicInteger(initialValue)

    /**
     * Add an action to the map of doOnValue.
     * The specified action will be done when [value] has been reached.
     *
     * @see doOnValue
     *
     * @param value -  the value you want to wait for until the [action] will be executed.
     * @param action - to be executed when the [value] equals the current value.
     */
    fun addDoOnValue(value: Int, action: (Int) -> Unit) {
        // Each call makes a new lambda key, so two registrations for the same value are both kept
        // and both run.
        addDoOnValue({ it == value }, action)
    }

    /**
     * Add an action to the map of doOnValue.
     * The specified action will be done when [onValue] returns true for the current value.
     *
     * @see doOnValue
     *
     * @param onValue - specify when [action] should be called when returning true
     * @param action - to be executed when [onValue] returns true
     */
    fun addDoOnValue(onValue: (Int) -> Boolean, action: (Int) -> Unit) {
        synchronized(value) {
            doOnValue[onValue] = action
            // If the condition already holds when it is registered, the action runs at once rather
            // than waiting for the next change.
            if (onValue(currentValue)) {
                action(currentValue)
            }
        }
    }

    /**
     * returns the current value of the counter.
     * @see value
     */
    val currentValue
        get() = value.get()


    /**
     * Decreases the counters value by one.
     * Checks on new value, if a action has to be done.
     *
     * @see doOnValue
     *
     * @return - the new value of counter.
     */
    fun dec(): Int {
        synchronized(value) {
            // Changing and checking happen under the same lock, so no other change can come
            // between them.
            val newValue = value.decrementAndGet()
            doOnValue(newValue)
            return newValue
        }
    }

    /**
     * Increases the counters value by one.
     * Checks on new value, if a action has to be done.
     *
     * @see doOnValue
     *
     * @return - the new value of counter.
     */
    fun inc(): Int {
        synchronized(value) {
            val newValue = value.incrementAndGet()
            doOnValue(newValue)
            return newValue
        }
    }

    /**
     * Set the value of the counter to [newValue]
     * Checks on new value, if a action has to be done.
     *
     * @see doOnValue
     *
     * @param newValue - value to set the counter to
     */
    fun setValue(newValue: Int) {
        synchronized(value) {
            value.set(newValue)
            doOnValue(newValue)
        }
    }


    /**
     * Execute all actions in [doOnValue] whose condition returns true for the passed [value]
     *
     * @see doOnValue
     *
     * @param value - to check all actions for
     */
    private fun doOnValue(value: Int) {
        synchronized(this.value) {
            // Actions stay registered after running, so they run again each time the value
            // matches. filter builds a new map first, so an action can register more conditions
            // without disturbing this loop.
            doOnValue.filter { (onValue, _) -> onValue(value) }.forEach { (_, action) -> action(value) }
        }
    }
}
