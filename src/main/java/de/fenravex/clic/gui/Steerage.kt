/*
 * Holds the observable settings and action hooks for setting up a match, generic over the cell
 * look-and-feel type L. The init block links matchType and opponent so that a rank match keeps the
 * next ranking opponent. bindPersistenceContext loads each setting from a PersistenceContext and
 * then writes each later change back under its "steerage_" key. The load, save, cancel and undo
 * actions each pair a BooleanProperty with an OnClickProperty, while onStartMatch has only the
 * click property.
 */
package de.fenravex.clic.gui

import de.fenravex.clic.Player
import javafx.beans.property.BooleanProperty
import javafx.beans.property.IntegerProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ObservableValue
import javafx.beans.value.WritableValue

class Steerage<L> {
    val menu: ObjectProperty<MenuType?> = SimpleObjectProperty()

    val cellColumnCount: IntegerProperty = SimpleIntegerProperty()
    val cellRowCount: IntegerProperty = SimpleIntegerProperty()
    val cellWinCount: IntegerProperty = SimpleIntegerProperty()
    val homePlayer: ObjectProperty<Player?> = SimpleObjectProperty()

    val matchType: ObjectProperty<MatchType> = SimpleObjectProperty(MatchType.Test)
    val moveHelp: BooleanProperty = SimpleBooleanProperty(false)
    val opponent: ObjectProperty<Participant> = SimpleObjectProperty(Participant.HomeUser.nextRankingOpponent)
    val plunger: BooleanProperty = SimpleBooleanProperty(false)
    val exchange: BooleanProperty = SimpleBooleanProperty(false)
    val trapdoor: BooleanProperty = SimpleBooleanProperty(false)

    val cellsLaf: ObjectProperty<L> = SimpleObjectProperty()

    val loadMatch: BooleanProperty = SimpleBooleanProperty(false)
    val onLoadMatch = OnClickProperty()

    val saveMatch: BooleanProperty = SimpleBooleanProperty(false)
    val onSaveMatch = OnClickProperty()

    val cancelMatch: BooleanProperty = SimpleBooleanProperty(false)
    val onCancelMatch = OnClickProperty()

    val undoMove: BooleanProperty = SimpleBooleanProperty(false)
    val onUndoMove = OnClickProperty()

    val onStartMatch = OnClickProperty()

    init {
        // A rank match is always played against the next ranking opponent
        matchType.addChangeListener { newMatchType ->
            if (newMatchType.isRankMatch) {
                opponent.value = Participant.HomeUser.nextRankingOpponent
            }
        }
        // Picking any other opponent while a rank match is selected drops back to a Test match,
        // which is the reverse of the rule above.
        opponent.addChangeListener { newOpponent ->
            if (matchType.value.isRankMatch && newOpponent != Participant.HomeUser.nextRankingOpponent) {
                matchType.value = MatchType.Test
            }
        }
    }

    /**
     * Order matters here: matchType is loaded before opponent, so under the init listeners a
     * stored rank match is kept only if the stored opponent is the next ranking opponent, and
     * otherwise it falls back to Test.
     */
    fun bindPersistenceContext(
            persistenceContext: PersistenceContext,
            defaultLookAndFeel: L,
            lookAndFeelFromString: (String)->L
    ) {
        // Passes the text of defaultValue to getString as the fallback, converts the result and
        // assigns it. Only after that does it attach the listener, so loading does not write the
        // value straight back. For example, the column count default 7 becomes "7", and toInt
        // turns it back into 7.
        fun <T> bind(
                steerageProp: ObservableValue<T>,
                contextKey: String, defaultValue: T, convert: (String)->T
        ) {
            @Suppress("UNCHECKED_CAST")
            (steerageProp as WritableValue<T>).value = convert(persistenceContext.getString(contextKey, defaultValue?.toString() ?: ""))
            steerageProp.addChangeListener { newValue ->
                persistenceContext.updateProperty(contextKey, newValue?.toString() ?: "")
            }
        }

        bind(cellColumnCount, "steerage_cellColumnCount", 7, { it.toInt() })
        bind(cellRowCount, "steerage_cellRowCount",  6, { it.toInt() })
        bind(cellWinCount, "steerage_cellWinCount", 4, { it.toInt() } )

        bind(cellsLaf, "steerage_cellsLaf", defaultLookAndFeel, { lookAndFeelFromString(it) })

        // A null default is saved as an empty string, which this converter maps back to null
        // instead of passing it to Player.forString.
        bind(homePlayer, "steerage_homePlayer", null, { if (it.isEmpty()) null else Player.forString(it) } )

        bind(matchType, "steerage_matchType", MatchType.Test, { MatchType.valueOf(it) } )
        bind(opponent, "steerage_opponent", Participant.HomeUser.nextRankingOpponent, { Participant.valueOf(it) } )
        bind(moveHelp, "steerage_moveHelp", false, { it.toBoolean() } )
        bind(plunger, "steerage_plunger", false, { it.toBoolean() } )
        bind(trapdoor, "steerage_trapdoor", false, { it.toBoolean() } )
        bind(exchange, "steerage_exchange", false, { it.toBoolean() } )
    }
}
