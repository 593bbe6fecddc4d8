package de.fenravex.clic.gui

import de.fenravex.clic.gui.Lifecycle.State.*
import de.fenravex.clic.util.Logger
import javafx.beans.property.Property
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener

/**
 * [Lifecycle] holds the state of a GUI element and guards its state transitions.
 *
 * Activity can be in one of the allowed states:
 * - [None]     : destroyed,          not visible, not usable
 * - [Created]  : just created,       not visible, not usable
 * - [Started]  : visible,            not usable
 * - [Resumed]  : visible and usable, usable
 * - [Paused]   : visible,            not usable
 * - [Stopped]  : not visible,        not usable
 *
 * Transitions between states are allowed only according this schema:
 *
 *     state       allowed transitions to
 *
 *     None        Created
 *     Created     Started
 *     Started     Resumed
 *     Resumed     Paused
 *     Paused      Stopped, Resumed
 *     Stopped     Started, None
 *
 */
class Lifecycle(private val state: Property<State>) {

    /**
     * Visibility and usability flags that are derived from a State, so listeners can react to
     * visibility changes rather than to every state change.
     */
    enum class Usability(val isVisible: Boolean, val isUsable:Boolean) {
        Inactive  (false, false),
        Visible   (true,  false),
        Active    (true,  true),
    }

    enum class State(val usability: Usability) {
        None    (Usability.Inactive),
        Created (Usability.Inactive),
        Started (Usability.Visible),
        Resumed (Usability.Active),
        Paused  (Usability.Visible),
        Stopped (Usability.Inactive);

        override fun toString() = super.toString() +
                ", isVisible=" + usability.isVisible +
                ", isUsable=" + usability.isUsable
    }

    /**
     * Must match the schema in the class comment; getPathTo also requires each step of its fixed
     * cycle, including Stopped to None, to appear here.
     */
    internal val transitions: Map<State, List<State>> = mapOf(
            None    to listOf(Created),
            Created to listOf(Started),
            Started to listOf(Resumed),
            Resumed to listOf(Paused),
            Paused  to listOf(Stopped, Resumed),
            Stopped to listOf(Started, None))

    /** usability that is bound to current state */
    private val usability = SimpleObjectProperty<Usability>(state.value.usability)

    init {
        this.state.addListener(ChangeListener<State> { _, oldState, newState ->
            Logger.info { "Changing lifecycle $this state from $oldState to $newState" }
            // Any move not listed here throws, including one starting from a null old value.
            require(transitions[oldState]?.contains(newState) == true) {
                "Invalid lifecycle state transition $oldState to $newState"
            }
        })
        this.state.addChangeListener {
            usability.set(it.usability)
        }
    }


    /**
     * The listener receives every state change, including ones that the check above rejects.
     */
    infix fun addStateChangeListener(listener: (oldState: Lifecycle.State, newState: Lifecycle.State) -> Unit ) {
        state.addListener(ChangeListener<State> { _, oldState, newState ->
            listener(oldState, newState)
        })
    }

    infix fun addUsabilityChangeListener(listener: (oldUse: Lifecycle.Usability, newUse: Lifecycle.Usability) -> Unit ) {
        usability.addListener(ChangeListener<Usability> { _, oldUsability, newUsability ->
            listener(oldUsability, newUsability)
        })
    }


    fun getCurrentState(): State {
        return this.state.value
    }

    /**
     * get path to state as list of states
     */
    fun getPathTo(state: State): List<State> {

        // Order must follow the transitions map; the check below enforces each step, wrapping from
        // Stopped back to None.
        val stateCycle: List<State> = listOf(None, Created, Started, Resumed, Paused, Stopped)

        stateCycle.forEachIndexed { index, current ->
            require(transitions[current]?.contains(stateCycle[(index+1)%stateCycle.size]) == true) {
                "Illegal state transition "
            }
        }

        val statePath = mutableListOf(getCurrentState())

        // The path only ever steps forward through the cycle. For example, from Paused to Created
        // it yields [Stopped, None, Created], and from Paused to Resumed it goes round through
        // None, not directly.
        while (statePath.last() != state)
            statePath.add(stateCycle[(stateCycle.indexOf(statePath.last())+1)%stateCycle.size])

        // When the target is already current, the result is empty.
        statePath.removeAt(0); // remove current state

        return statePath;
    }


}
