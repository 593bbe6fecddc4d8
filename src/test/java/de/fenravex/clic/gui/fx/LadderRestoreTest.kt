/*
 * Checks that stored stars and display names are set on the participants at start. With the home
 * user at 2 stars it ranks above KI9 and KI8, and the preselected opponent is the next one up,
 * KI7.
 */
package de.fenravex.clic.gui.fx

import de.fenravex.clic.gui.Participant
import de.fenravex.clic.gui.Rank
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LadderRestoreTest {

    @Test
    fun `the stored ladder and names come back at the start, and the opponent follows the ladder`() {
        val app = ClicApp(mapOf("participant_HomeUser_stars" to 2, "participant_KI9_display_name" to "Eugen"))
        assertEquals(listOf(Participant.KI9, Participant.KI8, Participant.HomeUser, Participant.KI7),
            Rank.ranking().take(4).map { it.participant }.toList())
        assertEquals(Participant.KI7, app.steerage.opponent.value)
        assertEquals("Eugen", Participant.KI9.displayName)
    }
}
