/*
 * Records the outcomes of a fixed series of games between two participants, one slot per game.
 * Each slot belongs to whichever player begins that game, and the beginner alternates from slot to
 * slot. Each new result fills the first empty slot and is rewritten from that slot's player's
 * side. Scorer views present the slots and point totals from one participant's side. backup and
 * restore carry the whole state through Properties keys.
 */
package de.fenravex.clic.gui.play

import de.fenravex.clic.Player
import de.fenravex.clic.gui.Const
import de.fenravex.clic.gui.Duel
import de.fenravex.clic.gui.MatchType
import de.fenravex.clic.gui.Participant
import de.fenravex.clic.gui.match.Match
import java.util.Properties

class Scoring(private val duel: Duel, val matchType: MatchType, val scorePanes : ScorePanes? = null) {

    // Slots alternate between the players, starting with the default beginner
    private val scores = Array<Score>(matchType.scoreCount) { Score.None(Player.forIndex((Player.defaultBeginner().index + it) % 2)) }

    // ---- Scoring Logic

    private fun currentScoreIndex() : Int = scores.indices
            .filter { scores[it] is Score.None }
            .minOrNull() ?: scores.size -1

    fun playedCount() = scores.count { it !is Score.None }

    val isCompleted get() = playedCount() == scores.size

    /**
     * On odd slots the participants swap places, so the beginner alternates. For example, if the
     * default beginner's index is 0, slot 1 yields Duel(participants[1], participants[0]). Once
     * every slot is filled, the default index points at the last slot.
     */
    fun duel(scoreIndex : Int = currentScoreIndex()): Duel {
        val index = maxOf(scoreIndex, 0)
        return Duel(duel.participants[(Player.defaultBeginner().index + index) % 2], duel.participants[(Player.defaultBeginner().opponent().index + index) % 2])
    }

    fun scorer(participant: Participant) : Scorer {
        if(participant !in duel.participants){throw IllegalArgumentException("Unknown participant $participant")}
        return object : Scorer {
            override fun participant() = participant
            /**
             * The participant at position 0 sees the stored slots unchanged. The other participant
             * sees each slot mirrored through opposite(), so a Win reads as a Lost, and a None
             * stays None but names the other player.
             */
            override fun scores() = scores
                    .map { if (duel.participants.indexOf(participant) == 0) it else it.opposite() }
                    .toList()

            /**
             * Only Win and Draw slots add points; Lost and None slots count as zero.
             */
            override fun points() = scores().map { it.points }.sum()

            override fun matchType() = matchType
            override fun isScoringCompleted() = this@Scoring.isCompleted

            override fun scoring() = this@Scoring

            override fun opponent() : Scorer {
                val opponent = duel.player(participant).opponent
                return scorer(duel.participant(opponent))
            }

        }
    }

    fun win(player : Player) = score(Score.Win(player))

    /**
     * The player given here has no effect on the result. score() rewrites it to the slot's player,
     * and the opposite of a Draw is still a Draw.
     */
    fun draw() = score(Score.Draw(Player.YELLOW))

    fun lost(player : Player) = score(Score.Lost(player))

    /**
     * Any result other than Win or Draw leaves the slots untouched and returns this.
     */
    fun score(matchResult: Match.Result) : Scoring {
        return when(matchResult) {
            is Match.Result.Win -> win(matchResult.winner)
            is Match.Result.Draw -> draw()
            else -> this
        }
    }

    private fun score(score: Score): Scoring {
        // Throws once all slots are filled.
        if (playedCount() >= scores.size) {
            throw IllegalArgumentException("No more scores possible")
        }
        val scoreIndex = currentScoreIndex()
        // Stores the result from the slot player's side. For example, Win(YELLOW) arriving in a
        // RED slot is stored as Lost(RED).
        scores[scoreIndex] = if (scores[scoreIndex].player == score.player) score else score.opposite()
        return this
    }

    // ---- Serialisation handling

    fun backup() = Properties().apply {
        put("scoring_participant_yellow", duel.participants[Player.YELLOW.index].toString())
        put("scoring_participant_red", duel.participants[Player.RED.index].toString())

        put("scoring_matchType", matchType.toString())
        // Writes one class-name and player pair per slot, keyed by slot index. restore reads these
        // keys back to rebuild each slot by reflection.
        scores
            .forEachIndexed { index, score ->
            put("scoring_score${index}_class", score.javaClass.name)
            put("scoring_score${index}_player", score.player.toString())
        }
    }

    companion object Deserializer {

        /**
         * The slot count comes from the restored matchType. Each class name stored for a slot must
         * have a public constructor taking a Player, which the four nested Score classes do.
         */
        fun restore(props : Properties, scorePanes: ScorePanes? = null): Scoring {
            val duel = Duel(
                    Participant.valueOf(props.getProperty("scoring_participant_yellow")),
                    Participant.valueOf(props.getProperty("scoring_participant_red"))
            )
            val scoring = Scoring(duel, MatchType.valueOf(props.getProperty("scoring_matchType")), scorePanes)

            scoring.scores.forEachIndexed { index, _ ->
                scoring.scores[index] = Class.forName(
                    props.getProperty("scoring_score${index}_class")
                ).getConstructor(Player::class.java).newInstance(Player.forString(props.getProperty("scoring_score${index}_player"))) as Score
            }
            return scoring
        }

    }

    sealed class Score(val player: Player, val points: Int) : Comparable<Score> {

        abstract fun opposite(): Score

        /**
         * Orders scores by points alone, so Lost and None compare as equal.
         */
        override fun compareTo(other: Score) = points - other.points

        class Win(player: Player) : Score(player, Const.POINTS_PER_WIN) {
            override fun opposite() = Lost(player.opponent)
        }

        class Draw(player: Player) : Score(player, Const.POINTS_PER_DRAW) {
            override fun opposite() = Draw(player.opponent)
        }

        class Lost(player: Player) : Score(player, 0) {
            override fun opposite() = Win(player.opponent)
        }

        class None(player: Player) : Score(player, 0) {
            override fun opposite() = None(player.opponent)
        }
    }


    interface Scorer : Comparable<Scorer> {
        fun participant() : Participant
        fun scores() : List<Score>
        fun points() : Int
        fun matchType() : MatchType
        fun isScoringCompleted() : Boolean
        fun opponent() : Scorer
        fun scoring() : Scoring
        /**
         * Ranks scorers by their total points.
         */
        override fun compareTo(other: Scorer) = points() - other.points()
    }


}
