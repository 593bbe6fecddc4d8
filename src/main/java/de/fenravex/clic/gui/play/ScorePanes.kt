package de.fenravex.clic.gui.play

/**
 * Shows the scoring of the duel at duelIdx: stars, names and points of both participants.
 */
interface ScorePanes {
    fun update(scoring: Scoring, duelIdx: Int = scoring.playedCount()): ScorePanes

    fun show(onFinished: () -> Unit = {})

    fun hide(fast: Boolean, onFinished: () -> Unit = {})
}
