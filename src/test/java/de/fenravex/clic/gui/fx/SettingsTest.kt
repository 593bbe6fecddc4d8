/*
 * Checks that settings changed in the app reach the ini file, where a fresh Steerage reads them as
 * the next start would. It also checks that the board follows its settings at once and that absent
 * entries take their defaults. One ClicApp, started with an empty ini, serves all tests.
 */
package de.fenravex.clic.gui.fx

import de.fenravex.clic.Player
import de.fenravex.clic.gui.MatchType
import de.fenravex.clic.gui.Participant
import de.fenravex.clic.gui.Steerage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SettingsTest {

    private val app = ClicApp()

    /** The settings as the next start reads them from the ini file. */
    private fun nextStart() = Fx.call {
        // The lambda turns a stored index back into an entry of CellPaneLookAndFeel.VALUES; blue
        // is passed as the default look.
        Steerage<CellPaneLookAndFeel>().apply {
            bindPersistenceContext(DesktopPersistenceContext(), CellPaneLookAndFeel.blue()) { CellPaneLookAndFeel.VALUES[it.toInt()] }
        }
    }

    @Test
    fun `board settings reshape and reskin the board at once and come back at the next start`() {
        val choc = CellPaneLookAndFeel.VALUES[0]
        // Each setting is stored as it changes. Nothing is closed before nextStart reads the file.
        Fx.call {
            app.steerage.cellColumnCount.set(5)
            app.steerage.cellRowCount.set(7)
            app.steerage.cellWinCount.set(3)
            app.steerage.cellsLaf.set(choc)
        }
        // The test waits because the board may take its new shape and look only after the setters
        // return.
        app.await("the board of 5 columns and 7 rows in the choc look") {
            app.cells.columnCount() == 5 && app.cells.rowCount() == 7 && app.cells.lookAndFeel() == choc
        }
        val next = nextStart()
        assertEquals(listOf(5, 7, 3), listOf(next.cellColumnCount.get(), next.cellRowCount.get(), next.cellWinCount.get()))
        assertEquals(choc, next.cellsLaf.get())
    }

    @Test
    fun `a board that never showed a coin is cleared at once, and a reskin grows it back slow at first`() {
        var cleared = false
        // A board that never showed a coin calls its callback within clear itself, so cleared is
        // already true when Fx.call returns.
        Fx.call { CellPane(8, 7, 7, 6, CellPaneLookAndFeel.blue()).clear { cleared = true } }
        assertTrue(cleared)
        // The inverse of SINUS mirrors it: at 0.25 it gives 1 minus SINUS at 0.75, so growing back
        // starts slowly.
        assertEquals(1 - Util.SINUS.interpolate(0.0, 1.0, 0.75), Util.inverse(Util.SINUS).interpolate(0.0, 1.0, 0.25), 1e-9)
    }

    @Test
    fun `match settings come back at the next start, and a rank match fixes the opponent`() {
        Fx.call {
            app.steerage.opponent.value = Participant.KI5
            app.steerage.homePlayer.value = Player.RED
            app.steerage.plunger.value = true
            app.steerage.trapdoor.value = true
        }
        val next = nextStart()
        assertEquals(Participant.KI5, next.opponent.value)
        assertEquals(Player.RED, next.homePlayer.value)
        assertEquals(listOf(true, false, true), listOf(next.plunger.get(), next.exchange.get(), next.trapdoor.get()))
        // Choosing a rank match sets the opponent to the home user's next ranking opponent, which
        // is KI9 here. Choosing a different opponent turns the match back into a test match.
        Fx.call { app.steerage.matchType.value = MatchType.Rank }
        assertEquals(Participant.KI9, app.steerage.opponent.value)
        Fx.call { app.steerage.opponent.value = Participant.KI4 }
        assertEquals(MatchType.Test, app.steerage.matchType.value)
    }

    @Test
    fun `a setting that is not stored takes its default`() {
        // Emptying the ini removes every key, so each read in the new Steerage takes its default.
        ClicApp.INI.writeText("")
        val next = nextStart()
        assertEquals(listOf(7, 6, 4), listOf(next.cellColumnCount.get(), next.cellRowCount.get(), next.cellWinCount.get()))
        assertEquals(CellPaneLookAndFeel.blue(), next.cellsLaf.get())
        assertNull(next.homePlayer.value)
        assertEquals(MatchType.Test, next.matchType.value)
        assertEquals(Participant.HomeUser.nextRankingOpponent, next.opponent.value)
        assertFalse(next.plunger.get() || next.exchange.get() || next.trapdoor.get() || next.moveHelp.get())
        // The stars key is absent, so getInt returns the default that is passed in, 3.
        assertEquals(3, DesktopPersistenceContext().getInt("participant_HomeUser_stars", 3))
    }
}
