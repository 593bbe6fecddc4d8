/*
 * Defines a fixed ladder of ranks, each tying a participant to a star count and medal colour and
 * linked from the home user up to the top rank through precursors. Ranks sort by descending stars.
 * The companion exposes the ladder as a sequence and installs a setter that lets participants be
 * reassigned.
 */
package de.fenravex.clic.gui

sealed class Rank(participant: Participant, val stars: Int, val color: Color, private val precursorRank: Rank? = null) : Comparable<Rank> {
    var participant: Participant = participant
        private set
    /**
     * Ki1Rank and None have no precursor, so both report None here.
     */
    val precursor: Rank
        get() = precursorRank ?: None

    /**
     * Higher stars sort first: comparing Ki1Rank (9) with Ki2Rank (8) gives 8 - 9 = -1.
     */
    override fun compareTo(other: Rank) = other.stars - stars

    override fun toString() = "${super.toString()}, $participant"

    enum class Color {
        Bronze, Silver, Gold
    }

    private object Ki1Rank : Rank(Participant.KI1, 9, Color.Gold)
    private object Ki2Rank : Rank(Participant.KI2, 8, Color.Gold, Ki1Rank)
    private object Ki3Rank : Rank(Participant.KI3, 7, Color.Gold, Ki2Rank)
    private object Ki4Rank : Rank(Participant.KI4, 6, Color.Silver, Ki3Rank)
    private object Ki5Rank : Rank(Participant.KI5, 5, Color.Silver, Ki4Rank)
    private object Ki6Rank : Rank(Participant.KI6, 4, Color.Silver, Ki5Rank)
    private object Ki7Rank : Rank(Participant.KI7, 3, Color.Bronze, Ki6Rank)
    private object Ki8Rank : Rank(Participant.KI8, 2, Color.Bronze, Ki7Rank)
    private object Ki9Rank : Rank(Participant.KI9, 1, Color.Bronze, Ki8Rank)
    private object HomeUserRank : Rank(Participant.HomeUser, 0, Color.Bronze, Ki9Rank)
    object None : Rank(Participant.GuestUser, 0, Color.Bronze)

    companion object {
        init {
            // Lets Participant reassign the participant held by a rank
            updateRankParticipant = { rank, participant -> rank.participant = participant }
        }

        // Walks from the home user's rank up through the precursor chain
        fun ranking(): Sequence<Rank> = generateSequence<Rank>(HomeUserRank) { it.precursorRank }
    }
}
