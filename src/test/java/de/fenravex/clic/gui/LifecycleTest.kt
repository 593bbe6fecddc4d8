/*
 * Checks that Lifecycle follows the state property it is built on. Each new value must be a step
 * that the schema allows, and usability listeners hear the changes that the steps cause. getPathTo
 * lists the states to set, in order, to reach a target. The tests move the lifecycle only by
 * setting the property's value.
 */
package de.fenravex.clic.gui

import de.fenravex.clic.gui.Lifecycle.State
import javafx.beans.property.SimpleObjectProperty
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LifecycleTest {

    @Test
    fun `a state changes only along the schema, and usability follows it`() {
        val state = SimpleObjectProperty(State.None)
        val lifecycle = Lifecycle(state)
        val usabilities = mutableListOf<Lifecycle.Usability>()
        lifecycle addUsabilityChangeListener { _, new -> usabilities += new }
        // Walking from None up to Resumed and then pausing takes four steps but yields exactly
        // three usability changes: Visible, Active and Visible again. So one step reports nothing.
        lifecycle.getPathTo(State.Resumed).forEach { state.value = it }
        state.value = State.Paused
        assertEquals(listOf(Lifecycle.Usability.Visible, Lifecycle.Usability.Active, Lifecycle.Usability.Visible), usabilities)

        val rejected = mutableListOf<Throwable>()
        // A JavaFX property hands an exception from a change listener to the current thread's
        // uncaught exception handler, not to the setter. The test collects it there and puts the
        // old handler back in the finally block.
        val handler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> rejected += e }
        try {
            state.value = State.Created
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = handler
        }
        assertTrue(rejected.single() is IllegalArgumentException)
    }

    @Test
    fun `a path steps forward through the cycle and is empty for the current state`() {
        val state = SimpleObjectProperty(State.None)
        val lifecycle = Lifecycle(state)
        // From Paused the cycle moves only forward, so reaching Created again passes Stopped and
        // None. An earlier state is never entered directly.
        listOf(State.Created, State.Started, State.Resumed, State.Paused).forEach { state.value = it }
        assertEquals(listOf(State.Stopped, State.None, State.Created), lifecycle.getPathTo(State.Created))
        assertEquals(listOf(State.Stopped, State.None, State.Created, State.Started, State.Resumed),
            lifecycle.getPathTo(State.Resumed))
        assertEquals(emptyList<State>(), lifecycle.getPathTo(State.Paused))
    }
}
