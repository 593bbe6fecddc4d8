/*
 * Checks the ranking ladder of participants by stars, and how setStars shifts the others. The
 * first test checks the order, each participant's next opponent, and that the top cannot advance.
 * The second test moves the home user up and back down.
 */
package de.fenravex.clic.gui

import de.fenravex.clic.gui.Participant.GuestUser
import de.fenravex.clic.gui.Participant.HomeUser
import de.fenravex.clic.gui.Participant.KI1
import de.fenravex.clic.gui.Participant.KI2
import de.fenravex.clic.gui.Participant.KI7
import de.fenravex.clic.gui.Participant.KI8
import de.fenravex.clic.gui.Participant.KI9
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class RankTest {

    /**
     * Stars are held by the participants themselves and outlast a single test, so each test ends
     * with the home user back at 0 stars.
     */
    @AfterEach
    fun resetLadder() {
        HomeUser.setStars(0)
    }

    @Test
    fun `the ladder runs from the home user with no star up to KI1 with nine`() {
        assertEquals(listOf(HomeUser, KI9, KI8, KI7) + listOf(6, 5, 4, 3, 2, 1).map { Participant.valueOf("KI$it") },
            Rank.ranking().map { it.participant }.toList())
        assertEquals((0..9).toList(), Rank.ranking().map { it.stars }.toList())
        assertEquals(KI9, HomeUser.nextRankingOpponent)
        // GuestUser is not on the ladder and has no ranking opponent. KI1 is at the top with nine
        // stars, so it cannot advance, and its next opponent is KI2 below it.
        assertNull(GuestUser.nextRankingOpponent)
        assertEquals(KI2, KI1.nextRankingOpponent)
        assertFalse(KI1.advanceRank())
    }

    @Test
    fun `setting stars moves a participant up or down the ladder, one place a star`() {
        // Raising the home user from 0 to 2 stars moves it past KI9 and KI8. Each of them drops
        // one star to fill the gap: KI9 goes from 1 to 0 and KI8 from 2 to 1.
        HomeUser.setStars(2)
        assertEquals(2, HomeUser.rank.stars)
        assertEquals(1, KI8.rank.stars)
        assertEquals(0, KI9.rank.stars)
        assertEquals(KI7, HomeUser.nextRankingOpponent)
        // Going back to 1 star puts KI8 back at 2, which gives the order KI9 (0), HomeUser (1),
        // KI8 (2).
        HomeUser.setStars(1)
        assertEquals(listOf(KI9, HomeUser, KI8), Rank.ranking().take(3).map { it.participant }.toList())
    }
}
