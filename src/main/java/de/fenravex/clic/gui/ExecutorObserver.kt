/*
 * Loads each MatchType's horizon from persisted properties keyed by grid columns, rows and win
 * count, falling back to a stored per-type default. It reloads the horizons whenever one of those
 * three values changes, and it shrinks a horizon by 5% when an execution exceeds the tolerated
 * duration.
 */
package de.fenravex.clic.gui

import de.fenravex.clic.ki.ExecutorFactory
import de.fenravex.clic.util.Logger

object ExecutorObserver {
    /**
     * Supervises horizon of each Executor measuring the duration and subsequently decreasing the horizon
     * if necessary and persisting that adjustment.
     */
    fun init(
        steerage: Steerage<*>,
        persistenceContext: PersistenceContext,
        toleratedDuration: Long = 4000
    ) {
        // For example, columns 7, rows 6 and win count 4 give horizon_<type>-7-6-4.
        fun contextKey(matchType: MatchType, isDefault: Boolean = false) = when {
            isDefault -> "horizon_$matchType"
            else -> "horizon_$matchType-${steerage.cellColumnCount.get()}-${steerage.cellRowCount.get()}-${steerage.cellWinCount.get()}"
        }

        val defaults = MatchType.values().map {
            it to persistenceContext.getString(contextKey(it, true), it.horizon.toString()).toDouble()
        }.toMap()

        val updateHorizons = {
            MatchType.values().forEach {
                it.horizon = persistenceContext.getString(contextKey(it), defaults[it].toString()).toDouble()
            }
        }
        updateHorizons()
        listOf(steerage.cellColumnCount, steerage.cellRowCount, steerage.cellWinCount).forEach {
            it.addChangeListener { updateHorizons() }
        }
        ExecutorFactory.executionListener = { duration, horizon ->
            if (duration > toleratedDuration) {
                // The match type is found by exact horizon equality, and if none matches nothing
                // changes; for example, a horizon of 10.0 becomes 9.5.
                MatchType.values().firstOrNull { it.horizon == horizon }?.let { matchType ->
                    val d = horizon * .95
                    persistenceContext.updateProperty(contextKey(matchType), d.toString())
                    Logger.info { "Update horizon of $matchType to $d due to duration $duration" }
                    matchType.horizon = d
                }
            }
        }
    }
}
