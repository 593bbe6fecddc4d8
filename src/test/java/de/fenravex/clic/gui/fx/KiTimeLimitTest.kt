/*
 * Checks that the KI's horizon is stored per match type and board size, under keys such as
 * horizon_Test-7-6-4, and that a KI answer over the time limit lowers it by 5 percent. Here that
 * is 60.0 × 0.95 = 57.0, stored at once. Switching to 5 columns reads the separate entry for that
 * size, 0.5.
 */
package de.fenravex.clic.gui.fx

import de.fenravex.clic.gui.MatchType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class KiTimeLimitTest {

    @Test
    fun `a KI move over 4 s lowers the horizon of its match type by 5 percent, kept per board size`() {
        // The user plays yellow, so the user moves first and the next coin is the KI's answer.
        val app = ClicApp(mapOf("steerage_homePlayer" to "YELLOW", "horizon_Test-7-6-4" to 60.0, "horizon_Test-5-6-4" to 0.5))
        assertEquals(60.0, MatchType.Test.horizon)
        app.press(app.steerage.onStartMatch)
        app.awaitUserTurn()
        app.play(3)
        app.await("the KI's answer", 30000) { app.coinCount() == 2 }
        assertEquals(57.0, MatchType.Test.horizon)
        assertEquals("57.0", app.persistenceContext.getString("horizon_Test-7-6-4", ""))
        Fx.call { app.steerage.cellColumnCount.set(5) }
        assertEquals(0.5, MatchType.Test.horizon)
    }
}
