/*
 * Tests how Scoring counts points and completion for a duel between HomeUser and KI1 across the
 * match types Rank and Test. Wins are built through one helper that fixes only the winning colour.
 * In a rank series the seats swap after the first game, so who is credited depends on the game
 * number.
 */
package de.fenravex.clic.gui.play

import de.fenravex.clic.Player
import de.fenravex.clic.gui.Duel
import de.fenravex.clic.gui.MatchType
import de.fenravex.clic.gui.Participant.HomeUser
import de.fenravex.clic.gui.Participant.KI1
import de.fenravex.clic.gui.match.Match
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScoringTest {

    /**
     * Only the player colour decides which participant is credited with the win.
     */
    private fun win(player: Player) = Match.Result.Win(HomeUser, player, emptyList())

    @Test
    fun `a rank series swaps the seats between its games and completes after two`() {
        val scoring = Scoring(Duel(HomeUser, KI1), MatchType.Rank)
        assertEquals(HomeUser, scoring.duel().participant(Player.YELLOW))
        scoring.score(win(Player.YELLOW))
        // After one game the seats swap, so KI1 now plays yellow.
        assertEquals(KI1, scoring.duel().participant(Player.YELLOW))
        assertFalse(scoring.isCompleted)
        // Red is now HomeUser, so HomeUser wins both games: 2 + 2 gives the 4 points checked
        // below, and the opponent gets 0.
        scoring.score(win(Player.RED))
        assertTrue(scoring.isCompleted)
        assertEquals(4, scoring.scorer(HomeUser).points())
        assertEquals(0, scoring.scorer(HomeUser).opponent().points())
        // Scoring once the series is completed is rejected.
        assertThrows(IllegalArgumentException::class.java) { scoring.score(Match.Result.Draw) }
    }

    @Test
    fun `a win is worth two points, a draw one and a loss none`() {
        // A red win credits KI1, so in a Test match KI1 plays red.
        val lost = Scoring(Duel(HomeUser, KI1), MatchType.Test).score(win(Player.RED))
        assertEquals(0, lost.scorer(HomeUser).points())
        assertEquals(2, lost.scorer(KI1).points())
        val drawn = Scoring(Duel(HomeUser, KI1), MatchType.Test).score(Match.Result.Draw)
        assertEquals(1, drawn.scorer(HomeUser).points())
        assertEquals(1, drawn.scorer(KI1).points())
        // A Test match completes after a single game.
        assertTrue(drawn.isCompleted)
        // A cancelled game is not counted as played.
        assertEquals(0, Scoring(Duel(HomeUser, KI1), MatchType.Test).score(Match.Result.Cancelled).playedCount())
    }
}
