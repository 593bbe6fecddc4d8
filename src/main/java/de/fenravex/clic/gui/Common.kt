/*
 * Kotlin extensions for JavaFX observables and locking: running a callback once when a value
 * passes a filter, wrapping a lambda as a change listener, and running an action while
 * synchronized on the receiver.
 */
package de.fenravex.clic.gui

import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

/**
 * Execute action once the value is in a filtered state: immediately if it already is,
 * otherwise the first time it is changed to a filtered state
 */
inline fun <reified T> ObservableValue<T>.doOnceOnValue(
    crossinline filter: (T) -> Boolean = {
        when (it) {
            is Boolean -> it
            else -> it != null
        }
    }, noinline doFiltered: (T) -> Unit
): ChangeListener<T>? {
    val currentValue: T
    synchronized(this) {
        currentValue = value
        // The default filter accepts true Booleans and any other non-null value; when it fails,
        // the self-removing listener is returned so the caller can detach it early.
        if (!filter(currentValue)) {
            return object : ChangeListener<T> {
                override fun changed(
                    observable: ObservableValue<out T>?,
                    oldValue: T,
                    newValue: T
                ) {
                    if (filter(newValue)) {
                        this@doOnceOnValue.removeListener(this)
                        doFiltered(newValue)
                    }
                }
            }.also { addListener(it) }
        }
    }
    // This runs outside the lock, and the null return shows that no listener was registered.
    doFiltered(currentValue)

    return null
}

inline infix fun <T> ObservableValue<T>.addChangeListener(
    crossinline listener: (T) -> Unit
) = ChangeListener<T> { _, _, newValue ->
    listener(newValue)
}.also { addListener(it) }

inline fun <reified T, R> T.doSynchronized(crossinline action: (T) -> R): R {
    synchronized(this as Any) {
        return action(this)
    }
}
