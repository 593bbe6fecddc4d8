/*
 * Runs one game between two participants as a chain of moves, where each move links to the move
 * before it through descendant and starts from a copy of that move's field. A Starter creates the
 * match: NewDuel builds a fresh one and starts it after a delay off the UI thread, while Restore
 * first rebuilds board settings, coins and the last field from Properties that backup wrote. Each
 * move ends by calling done, which hands the update to the UI and then either records a result or
 * asks for the next move, which waits while the match is paused. The result property is set at
 * most once, under a lock on itself, so whichever of cancel, win or draw arrives first is kept.
 */
package de.fenravex.clic.gui.match

import de.fenravex.clic.Player
import de.fenravex.clic.gui.Cell
import de.fenravex.clic.gui.Duel
import de.fenravex.clic.gui.MatchType
import de.fenravex.clic.gui.Participant
import de.fenravex.clic.gui.Steerage
import de.fenravex.clic.gui.doOnceOnValue
import de.fenravex.clic.gui.doSynchronized
import de.fenravex.clic.gui.play.Scoring
import de.fenravex.clic.ki.Field
import de.fenravex.clic.util.Logger
import java.util.Properties
import javafx.beans.property.BooleanProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.ReadOnlyProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty

class Match private constructor(private val duel: Duel, val type: MatchType, val assistant: Assistant,
        val steerage: Steerage<*>)
{
    sealed class Result {
        /**
         * True only for the Cancelled singleton, because the check compares against that object.
         */
        val isMatchCancelled get() = this == Cancelled
        object Cancelled : Result()
        object Draw : Result()
        class Win(val participant: Participant, val winner: Player, val cells: Collection<Cell>) : Result()
    }

    sealed class Starter {
        abstract fun start(assistant: Assistant, steerage: Steerage<*>, startDelay: Long = 0L,
                doBeforeStart: (Match) -> Unit = {}) : Match
        class NewDuel(private val duel: Duel, private val type: MatchType) : Starter() {
            /**
             * doBeforeStart runs on the calling thread before the delayed start is scheduled, so
             * the caller can set up listeners before any move runs.
             */
            override fun start(assistant: Assistant, steerage: Steerage<*>, startDelay: Long, doBeforeStart: (Match) -> Unit) : Match {
                val match = Match(duel, type, assistant, steerage)
                doBeforeStart(match)
                assistant.runOnNonUIThread(startDelay) {
                    match.start()
                }
                return match
            }
            constructor(scoring: Scoring) : this(scoring.duel(), scoring.matchType)
        }
        class Restore(private val props: Properties) : Starter() {
            override fun start(assistant: Assistant, steerage: Steerage<*>, startDelay: Long, doBeforeStart: (Match) -> Unit) : Match {
                // Every key must be present and parseable, because values are converted without
                // defaults. The steerage sizes are set before the field below is built, since that
                // field takes its dimensions from them.
                steerage.cellColumnCount.set(props.getProperty("match_cells_cell_column_count").toInt())
                steerage.cellRowCount.set(props.getProperty("match_cells_cell_row_count").toInt())
                steerage.cellWinCount.set(props.getProperty("match_cells_cell_win_count").toInt())
                steerage.plunger.set(props.getProperty("match_plunger").toBoolean())
                steerage.exchange.set(props.getProperty("match_exchange").toBoolean())
                steerage.trapdoor.set(props.getProperty("match_trapdoor").toBoolean())
                val duel = Duel(Participant.valueOf(props.getProperty("match_yellow")),
                        Participant.valueOf(props.getProperty("match_red")))
                val match = Match(duel, MatchType.valueOf(props.getProperty("match_type")),
                        assistant, steerage)
                val lastPlayer = props.getProperty("match_player").let { Player.forString(it) }
                // This placeholder head move never plays. At construction headMove is still null,
                // so it has no descendant and builds an empty field from the steerage values just
                // restored, and later moves copy that field.
                match.headMove = object : PlayerMove(lastPlayer, match) {
                    override fun start() {
                        // only carries the restored field state
                    }
                    init {
                        field.allocation(Player.YELLOW, props.getProperty("match_allocation-yellow").toLong())
                        field.allocation(Player.RED, props.getProperty("match_allocation-red").toLong())
                        match.coins.addAll(
                                generateSequence(0) { i -> if (i < field.columns * field.rows) i + 1 else null }.
                                        map { i ->
                                            val row = i / field.columns
                                            val col = i % field.columns
                                            Triple(col, row, field.getPlayer(col, row))
                                        }.
                                        filter {it.third != null}.
                                        map {
                                            val coin = Match.Coin(it.third!!)
                                            coin.cell = Cell(it.first, it.second)
                                            coin
                                        }
                        )
                    }
                }
                doBeforeStart(match)
                // Coins are attached in the UI first, and only the attach callback schedules the
                // start, so play never begins before the board shows the restored coins.
                assistant.pushUIAction {
                    assistant.attachCoins(match.coins) {
                        assistant.runOnNonUIThread(startDelay) {
                            val insertionName = props.getProperty("match_insertion")
                            // match_insertion is written only when the saved move was an
                            // Insertion, so it is recreated by class name. Otherwise start falls
                            // back to nextMove's normal choice.
                            val insertionMove = if (insertionName != null)
                                match.insertionFactory.createFromClass(Class.forName(insertionName)) else null
                            match.start(insertionMove)
                        }
                    }
                }
                return match
            }
        }
    }

    class Coin(var player: Player) {
        /**
         * Stays null until the coin is given a cell.
         */
        var cell : Cell? = null
        override fun toString(): String {
            return "Coin(Player=" + player + ", Cell=[" + cell + "])"
        }
    }

    abstract class Move(protected val match: Match) {
        /**
         * Captured once, when the move is created, as the head at that moment. The chain therefore
         * runs from the newest move back to the oldest.
         */
        val descendant: Move? = match.getMoveChain().firstOrNull()
        val isUiDone: BooleanProperty = SimpleBooleanProperty(false)
        protected val isUndoable = match.isUndoable
        val progress get() = field.progress()
        val matchType get() = match.type
        protected fun newCoin(player: Player) = Coin(player).also { match.coins.add(it) }
        protected fun removeCoins(coins: Iterable<Coin>) = match.coins.removeAll(coins)
        protected val coins get() = match.coins.asSequence()
        /**
         * Each move works on its own copy of the previous field. The first move builds an empty
         * field sized from the steerage values.
         */
        protected val field: Field = if (descendant != null) Field(descendant.field) else
            match.steerage.let {Field(it.cellRowCount.get().toByte(), it.cellColumnCount.get().toByte(),
                    it.cellWinCount.get().toByte())}
        fun getAllocation(player: Player) = field.allocation(player)
        abstract fun start()
        protected fun doSynchronizedIfNotUndone(action: () -> Unit) {
            // Skips the action once an undo has dropped this move from the chain. It locks the
            // same property that undo locks.
            if (match.getMoveChain().contains(this)) {
                match.isUndoable.doSynchronized { action() }
            }
        }
        protected fun done(result: Result? = null) {
            Logger.info { "Move done with result $result, uiDone ${isUiDone.get()}" }
            val assistant = match.assistant
            // After a cancel the move reports nothing and does not advance the match.
            if (!assistant.isMatchCancelled.get()) {
                assistant.pushUIAction { assistant.moveDone(this, result) {
                    isUiDone.doSynchronized { it.set(true) }
                }}
                // A result is stored only after the UI finishes this move. Demo matches also wait
                // for the UI before the next move, while other matches continue at once.
                if (result != null)
                    isUiDone.doOnceOnValue { match.setResult(result) }
                else if (match.type.isDemoMatch)
                    isUiDone.doOnceOnValue { match.nextMove() }
                else
                    match.nextMove()
            }
        }
    }

    /**
     * Shared by all moves and the UI; Restore fills it from the saved field.
     */
    val coins = mutableListOf<Coin>()
    /**
     * Newest move; null until the first move starts.
     */
    internal var headMove: Move? = null
    val insertionFactory = InsertionFactory(this)
    private var isUndoable: BooleanProperty
    /**
     * Exposed read-only; only setResult writes it, through a cast.
     */
    val result : ReadOnlyProperty<Result> = SimpleObjectProperty<Result>()
    init {
        // a cancel request ends the match and removes its coins
        assistant.isMatchCancelled.doOnceOnValue {
            assistant.runOnNonUIThread {
                assistant.cancel.doSynchronized {
                    setResult(Result.Cancelled)
                    assistant.detachCoins(coins)
                }
            }
        }
        // The same object as steerage.undoMove, so undo state is shared with the settings.
        isUndoable = steerage.undoMove
    }
    val isRunning get() = headMove != null && result.value == null
    fun getParticipant(player: Player) = duel.participant(player)
    internal fun start(initialMove: Move? = null) {
        // A match cancelled during the start delay never starts a move.
        if (result.value == null)
            nextMove(initialMove)
    }
    fun pause() {
        assistant.isMatchPaused.set(true)
    }
    fun resume() {
        assistant.isMatchPaused.set(false)
    }
    fun cancel() : Boolean {
        // Only raises the flag on the UI thread; the init handler records the result. Returns
        // whether the match was running when called.
        synchronized(result) {
            if (isRunning) {
                assistant.runOnUIThread {
                    assistant.isMatchCancelled.set(true)
                }
                return true
            } else {
                return false
            }
        }
    }
    private fun nextMove(move: Move? = null) {
        assistant.isMatchPaused.doOnceOnValue({ it == false }) {
            assistant.runOnNonUIThread {
                (move ?: insertionFactory.createForProgress() ?: ParticipantMove(getNextPlayer(), this)).
                        let {
                            headMove = it
                            it.start()
                        }
            }
        }
    }
    fun undo() : Boolean {
        // Clearing isUndoable refuses a second undo until something sets it again. The undone
        // move's predecessor becomes head, and play continues from it.
        synchronized(isUndoable) {
            if (isUndoable.get() && headMove is Undoable) {
                isUndoable.set(false)
                headMove = (headMove as Undoable).undo()
                nextMove()
                return true
            } else {
                return false
            }
        }
    }
    fun getMoveChain(headMove: Move? = this.headMove) =
            generateSequence(headMove) { it.descendant }
    /**
     * If the newest player move in the chain is YELLOW's, this returns RED. Without any player
     * move it returns the default beginner.
     */
    fun getNextPlayer(move : Move? = headMove) : Player =
        getMoveChain(move).firstOrNull { it is PlayerMove }?.
                let { (it as PlayerMove).player.opponent() } ?: Player.defaultBeginner()
    internal fun setResult(result: Result) : Boolean = synchronized(this.result) {
        // The first result wins; later calls return false.
        if (this.result.value == null) {
            (this.result as ObjectProperty<Result>).set(result)
            true
        } else {
            false
        }
    }
    fun backup() : Properties {
        val props = Properties()
        props.put("match_yellow", getParticipant(Player.YELLOW).toString())
        props.put("match_red", getParticipant(Player.RED).toString())
        props.put("match_type", type.toString())
        // The newest move whose predecessor has finished in the UI, or the oldest move.
        // Allocations come from that predecessor, so the backup matches what the board shows
        // rather than a move still being drawn.
        val currentUiMove = getMoveChain().firstOrNull { it.descendant == null || it.descendant!!.isUiDone.get() }
        props.put("match_player", getNextPlayer(currentUiMove).toString())
        props.put("match_allocation-yellow", (currentUiMove?.descendant?.getAllocation(Player.YELLOW) ?: 0).toString())
        props.put("match_allocation-red", (currentUiMove?.descendant?.getAllocation(Player.RED) ?: 0).toString())
        if (currentUiMove is Insertion)
            // Saved so that Restore can recreate this insertion by class name.
            props.put("match_insertion", currentUiMove::class.java.name)
        props.put("match_cells_cell_column_count", steerage.cellColumnCount.get().toString())
        props.put("match_cells_cell_row_count", steerage.cellRowCount.get().toString())
        props.put("match_cells_cell_win_count", steerage.cellWinCount.get().toString())
        props.put("match_plunger", steerage.plunger.get().toString())
        props.put("match_exchange", steerage.exchange.get().toString())
        props.put("match_trapdoor", steerage.trapdoor.get().toString())
        return props
    }
}
