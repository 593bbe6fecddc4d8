/*
 * Connects the steerage's menu, settings and command properties to starting, cancelling, saving,
 * restoring and undoing matches, and keeps the current match and its scoring in two fields. A
 * semaphore lets only one start run at a time, and every start first cancels the running match by
 * flagging its assistant. When a duel reports its result, a UI-thread callback resets the command
 * flags, adjusts rank stars, updates the score panes and the saved-match flag, and plays the
 * finish animation. After that animation it either returns to the config menu or starts the next
 * duel. Demo matches between two fixed participants begin when the config menu opens and restart
 * themselves after each finish that was not cancelled.
 */
package de.fenravex.clic.gui.play

import de.fenravex.clic.Player
import de.fenravex.clic.gui.Duel
import de.fenravex.clic.gui.Lifecycle
import de.fenravex.clic.gui.MatchType
import de.fenravex.clic.gui.MenuType
import de.fenravex.clic.gui.Participant
import de.fenravex.clic.gui.PersistenceContext
import de.fenravex.clic.gui.Rank
import de.fenravex.clic.gui.Steerage
import de.fenravex.clic.gui.addChangeListener
import de.fenravex.clic.gui.animation.AbstractAnimation
import de.fenravex.clic.gui.doOnceOnValue
import de.fenravex.clic.gui.match.Assistant
import de.fenravex.clic.gui.match.Match
import de.fenravex.clic.util.Logger
import java.util.Properties
import java.util.concurrent.Semaphore
import javafx.beans.property.Property
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

@Suppress("MemberVisibilityCanBePrivate")
class PlayControl(
    lifecycle: Lifecycle,
    val steerage: Steerage<*>,
    persistenceContext: PersistenceContext,
    scorePanes: ScorePanes,
    internal val createAssistant: () -> Assistant,
    private val matchStartAnimator: (Match) -> AbstractAnimation,
    internal val matchFinishedAnimator: (Match.Result, Scoring) -> AbstractAnimation
) {
    init {
        // startDemoMatch itself does nothing while a match is still running.
        steerage.menu addChangeListener { menu ->
            if (menu == MenuType.MatchConfig) startDemoMatch()
        }
        // Changing board size, cell look or win count cancels whatever match is running, demo
        // matches included.
        listOf<Property<*>>(
            steerage.cellColumnCount,
            steerage.cellRowCount,
            steerage.cellsLaf,
            steerage.cellWinCount,
        ).forEach { it addChangeListener { cancelCurrentMatch() } }
        steerage.onCancelMatch addChangeListener {
            // Because isDemoMode is true when there is no match, cancel requests only reach
            // non-demo matches.
            if (!isDemoMode) cancelCurrentMatch()
        }
        steerage.onStartMatch addChangeListener {
            // A real duel can only start from demo mode. The home user comes first in the duel for
            // YELLOW and second for RED, and any other value shuffles the two participants.
            if (isDemoMode) {
                val player = steerage.homePlayer.value
                val duel = when (player) {
                    Player.YELLOW -> Duel(Participant.HomeUser, steerage.opponent.value)
                    Player.RED -> Duel(steerage.opponent.value, Participant.HomeUser)
                    else -> listOf(Participant.HomeUser, steerage.opponent.value).shuffled().let { (home, opponent) ->
                        Duel(home, opponent)
                    }
                }.let {
                    startDuel(Match.Starter.NewDuel(it, steerage.matchType.value), Scoring(it, steerage.matchType.value, scorePanes))
                }
            }
        }
        // The loadMatch flag is persisted under match_saved. The listener is registered before the
        // stored value is assigned, so a stored value that differs from the current one is written
        // straight back.
        steerage.loadMatch.let { loadMatch ->
            loadMatch addChangeListener { persistenceContext.updateProperty("match_saved", it) }
            loadMatch.value = persistenceContext.getBoolean("match_saved", false)
        }
        steerage.onLoadMatch addChangeListener {
            // Restores both the match and its scoring from their persisted property groups, using
            // a 2000 ms delay instead of the 4000 ms default.
            if (isDemoMode && steerage.loadMatch.value) {
                startDuel(
                    Match.Starter.Restore(persistenceContext.getProperties("match")),
                    Scoring.Deserializer.restore(persistenceContext.getProperties("scoring"), scorePanes),
                    2000
                )
            }
        }
        steerage.onSaveMatch addChangeListener {
            if (!isDemoMode) {
                // Both match and scoring are dereferenced with !!. Once both backups are written,
                // loadMatch is set so the saved match can be restored later.
                steerage.saveMatch.value = false
                Properties().let { properties ->
                    properties.putAll(match!!.backup())
                    properties.putAll(scoring!!.backup())
                    persistenceContext.updateProperties(properties)
                }
                steerage.loadMatch.value = true
            }
        }
        steerage.onUndoMove addChangeListener { match?.undo() }
        lifecycle addStateChangeListener { _, newState ->
            if (newState == Lifecycle.State.None) {
                steerage.menu.value = null
            }
        }
        lifecycle addUsabilityChangeListener { oldUsability, newUsability ->
            when {
                // Only one branch runs. A change away from a usable state pauses the match, and a
                // change from unusable to usable resumes it.
                oldUsability.isUsable -> match?.pause()
                newUsability.isUsable -> match?.resume()
            }
        }
    }

    fun start() {
        steerage.menu.value = MenuType.MatchConfig
    }

    internal var match: Match? = null
    internal var scoring: Scoring? = null

    /**
     * With no match at all the control counts as being in demo mode.
     */
    internal val isDemoMode get() = match?.type?.isDemoMatch ?: true
    private fun cancelCurrentMatch() = match?.assistant?.isMatchCancelled?.set(true)

    /**
     * Because tryAcquire does not block, a start requested while another start is still in
     * progress is dropped rather than queued.
     */
    private val startMatchSemaphore = Semaphore(1)

    private fun startMatchAcquired(startMatch: () -> Match) {
        if (startMatchSemaphore.tryAcquire()) {
            try {
                cancelCurrentMatch()
                // The field is assigned only after the start animation has begun, so until then
                // cancelCurrentMatch still targets the previous match.
                startMatch().apply {
                    matchStartAnimator(this).start()
                    match = this
                }
            } finally {
                startMatchSemaphore.release()
            }
        }
    }

    internal fun startDuel(starter: Match.Starter, scoring: Scoring, startDelay: Long = 4000): Unit =
        startMatchAcquired {
            // cancelMatch stays true for the whole duel and is cleared again when its result
            // arrives.
            steerage.cancelMatch.value = true
            this@PlayControl.scoring = scoring
            starter.start(createAssistant(), steerage, startDelay) { match ->
                match.steerage.menu.value = MenuType.Match
                match.steerage.moveHelp.value = match.type.isTestMatch
                scoring.scorePanes?.run {
                    // The panes show the updated scoring only after they have finished hiding.
                    hide(true) {
                        update(scoring).show()
                    }
                }
                match.result.doOnceOnValue { result ->
                    match.assistant.runOnUIThread {
                        Logger.info("Result for match of type ${match.type}: $result")
                        match.steerage.run {
                            menu.value = null
                            cancelMatch.value = false
                            // a match cancelled during the user's turn leaves these set
                            saveMatch.value = false
                            undoMove.value = false
                        }
                        val homeUserScorer = scoring.scorer(Participant.HomeUser)
                        val opponentScorer = homeUserScorer.opponent()
                        // This index is read before score(result) runs, so it refers to the slot
                        // of the match that just ended.
                        val scoreIndex = scoring.playedCount()

                        if (result.isMatchCancelled) {
                            // If a rank match is cancelled while the home user is behind, the home
                            // user loses one star, with zero as the floor, and a new ranking
                            // opponent is chosen.
                            if (match.type.isRankMatch && homeUserScorer < opponentScorer) {
                                with(homeUserScorer.participant()) {
                                    setStars(max(0, rank.stars - 1))
                                }
                                match.steerage.opponent.value = Participant.HomeUser.nextRankingOpponent
                            }
                        } else {
                            scoring.score(result)

                            if (scoring.isCompleted && match.type.isRankMatch) {
                                with(homeUserScorer.participant()) {
                                    // When a rank series completes, the star count moves by the
                                    // sign of the comparison and is clamped between 0 and the last
                                    // rank's stars. For example, 3 stars and a series win gives 4,
                                    // and a loss gives 2.
                                    setStars(min(max(0, rank.stars + homeUserScorer.compareTo(opponentScorer).sign), Rank.ranking().last().stars))
                                }
                                match.steerage.opponent.value = Participant.HomeUser.nextRankingOpponent
                            }
                        }

                        scoring.scorePanes?.update(scoring, scoreIndex)
                        // This line can only clear the saved-match flag, never set it. The flag is
                        // cleared only when this result completes a rank series.
                        match.steerage.loadMatch.let { loadMatch -> loadMatch.value = loadMatch.value && (result.isMatchCancelled || !scoring.isCompleted || !match.type.isRankMatch) }

                        matchFinishedAnimator(result, scoring).run {
                            addOnAnimationEndListener {
                                // A cancelled match or a completed series returns to the config
                                // menu. Otherwise the next duel of the same scoring starts after
                                // 5000 ms.
                                if (result.isMatchCancelled || scoring.isCompleted) {
                                    match.steerage.menu.value = MenuType.MatchConfig
                                } else {
                                    startDuel(Match.Starter.NewDuel(scoring), scoring, 5000)
                                }
                            }
                            start()
                        }

                    }
                }
            }
        }

    private fun startDemoMatch(startDelay: Long = 2000) {
        val current = match
        // A demo only starts when there is no match or the current match has stopped running.
        if (current == null || !current.isRunning) {
            startMatchAcquired {
                val scoring = Scoring(Duel(Participant.KI3, Participant.KI8), MatchType.Demo)
                this@PlayControl.scoring = scoring
                Match.Starter.NewDuel(scoring).start(createAssistant(), steerage, startDelay) { match ->
                    match.result.doOnceOnValue { result ->
                        match.assistant.runOnUIThread {
                            matchFinishedAnimator(result, scoring).run {
                                addOnAnimationEndListener {
                                    // The demo keeps restarting until it is cancelled or a real
                                    // match has taken over, which makes isDemoMode false.
                                    if (!result.isMatchCancelled && isDemoMode) {
                                        startDemoMatch()
                                    }
                                }
                                start()
                            }
                        }
                    }
                }
            }
        }
    }
}
