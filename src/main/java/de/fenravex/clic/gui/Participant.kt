/*
 * Defines the fixed set of game participants: nine computer opponents, each pairing a KI for
 * yellow with one for red, plus two human users. A participant's rank is looked up in
 * Rank.ranking(). advanceRank swaps a participant with its precursor through the
 * updateRankParticipant callback and writes both new star counts to each side's persistence
 * context. setStars repeats those swaps until the star count matches. bindPersistenceContext
 * restores stars and display name before storing the context, and sorting participants compares
 * their ranks.
 */
package de.fenravex.clic.gui

import de.fenravex.clic.Player
import de.fenravex.clic.ki.Adviser
import de.fenravex.clic.ki.Field
import de.fenravex.clic.ki.GapsKI
import de.fenravex.clic.ki.KI
import de.fenravex.clic.ki.WeightedCellKI
import de.fenravex.clic.ki.WinCountKI

/**
 * advanceRank invokes this once per rank it reassigns. While it is null, advanceRank still returns
 * true but changes nothing.
 */
internal var updateRankParticipant: ((Rank, Participant) -> Unit)? = null

sealed class Participant(private val name: String,
                         private val yellowKi: KI<*>? = null,
                         private val redKi: KI<*>? = null,
                         val grace: Double = 0.0): Comparable<Participant> {
    object KI1: Participant("KI1", GapsKI(Player.YELLOW), GapsKI(Player.RED))
    object KI2: Participant("KI2", WeightedCellKI(Player.YELLOW), GapsKI())
    object KI3: Participant("KI3", WinCountKI(Player.YELLOW, WinCountKI.Strategy.Offense), WeightedCellKI(Player.RED))
    object KI4: Participant("KI4", WinCountKI(WinCountKI.Strategy.ByDiff), WinCountKI(Player.RED, WinCountKI.Strategy.Offense))
    object KI5: Participant("KI5", WinCountKI(Player.YELLOW, WinCountKI.Strategy.ByDiff), WinCountKI(WinCountKI.Strategy.ByDiff), grace = .1)
    object KI6: Participant("KI6", GapsKI(), WinCountKI(Player.RED, WinCountKI.Strategy.ByDiff), grace = .1)
    object KI7: Participant("KI7", WinCountKI(Player.YELLOW, WinCountKI.Strategy.Defense), WinCountKI(Player.RED, WinCountKI.Strategy.Defense), grace = .7)
    object KI8: Participant("KI8", WeightedCellKI(), WinCountKI(WinCountKI.Strategy.Offense), grace = .8)
    object KI9: Participant("KI9", WinCountKI(WinCountKI.Strategy.Defense), WinCountKI(WinCountKI.Strategy.Defense), grace = .9)
    object HomeUser: Participant("HomeUser")
    object GuestUser: Participant("GuestUser")

    var displayName: String = name
        set(value) {
            // Persisted before the field is assigned. This does nothing until
            // bindPersistenceContext has stored a context.
            persistenceContext?.updateProperty("participant_${toString()}_display_name", value)
            field = value
        }

    /**
     * Only HomeUser and GuestUser have neither KI, so only they count as users.
     */
    val isUser = yellowKi == null && redKi == null

    override fun toString() = name

    // Neutral KI for players without an own KI: every move is rated equally
    private object DummyKI: KI<Int> {
        override fun calculateValue(field: Field?, progress: Int) = progress
        override fun compare(firstValue: Int, secondValue: Int, field: Field, progress: Int, player: Player) = 0
        override fun compare(firstValue: Int, firstX: Int, secondValue: Int, secondX: Int, field: Field, progress: Int, player: Player) = 0
    }

    /**
     * A side without its own KI, as for both users, gets DummyKI for that side.
     */
    fun newAdviser(player: Player) = Adviser(
        when (player) {
            Player.YELLOW -> yellowKi ?: DummyKI
            Player.RED -> redKi ?: DummyKI
        }
    )

    internal var persistenceContext: PersistenceContext? = null

    /**
     * A participant that appears nowhere in the ranking gets Rank.None.
     */
    val rank get(): Rank = Rank.ranking().firstOrNull { it.participant == this } ?: Rank.None

    /**
     * The precursor's participant moves into this rank and takes its stars, while this participant
     * moves into the precursor rank. Returns false only when there is no precursor.
     */
    fun advanceRank(): Boolean {
        val rank = rank
        val precursor = rank.precursor
        if (precursor == Rank.None) return false
        updateRankParticipant?.let { updateRank -> with(precursor.participant) {
            persistenceContext?.updateProperty("participant_${this}_stars", rank.stars)
            updateRank(rank, this)
        } }
        updateRankParticipant?.let { updateRank -> with (this) {
            persistenceContext?.updateProperty("participant_${this}_stars", precursor.stars)
            updateRank(precursor, this)
        } }
        return true
    }

    /**
     * Example: moving from 3 stars to 5 gives diff 2, so advanceRank runs twice. Going down, the
     * participant ranked directly below is advanced instead, which pushes this one back one step
     * per swap. The result tells whether the target was reached after a swap failed.
     */
    fun setStars(stars: Int): Boolean {
        assert(0 <= stars && stars <= 9) { "Invalid number of stars: $stars" }
        var diff = stars - rank.stars
        if (diff < 0) while (diff++ != 0) {
            if (!Rank.ranking().filter { it.precursor.participant == this }.first().participant.advanceRank()) break
        } else while (diff-- != 0) {
            if (!advanceRank()) break
        }
        return rank.stars == stars
    }

    /**
     * GuestUser never gets an opponent. A participant without a precursor faces the one ranked
     * directly below it instead.
     */
    val nextRankingOpponent: Participant? get() = if (this == GuestUser) null else rank.precursor.let { precursor ->
        if (precursor == Rank.None) Rank.ranking().filter { it.precursor.participant == this }.map { it.participant }.firstOrNull()
        else precursor.participant
    }

    override fun compareTo(other: Participant): Int = rank.compareTo(other.rank)

    fun bindPersistenceContext(persistenceContext: PersistenceContext) {
        // The current stars are the default, so a participant with nothing stored keeps its rank.
        setStars(persistenceContext.getInt("participant_${this}_stars", rank.stars))
        displayName = persistenceContext.getString("participant_${this}_display_name", displayName)
        // The context is assigned last, so this participant's own property writes in the two lines
        // above are skipped.
        this.persistenceContext = persistenceContext
    }

    companion object {
        /**
         * valueOf matches on the fixed internal name, never on displayName.
         */
        fun values(): Collection<Participant> = listOf(HomeUser, GuestUser, KI1, KI2, KI3, KI4, KI5, KI6, KI7, KI8, KI9)
        fun valueOf(string: String) = values().firstOrNull { it.name == string }
            ?: throw IllegalArgumentException("Unknown participant $string")
    }
}
