/*
 * Saves and loads matches through the buttons and plays out the end of rank series. It checks the
 * board, the insertion flags, the players, the stars, the next opponent and what is stored. The
 * class shares one ClicApp on the small board. Each rank test first sets the home user's stars on
 * the application thread, because the stars live in the participants and carry over from earlier
 * tests.
 */
package de.fenravex.clic.gui.fx

import de.fenravex.clic.gui.MenuType
import de.fenravex.clic.gui.Participant
import javafx.scene.image.ImageView
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** On a board of 4 columns, 5 rows and 3 to win, with the user playing yellow. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SaveLoadRankTest {

    private val app = ClicApp(SMALL_BOARD)

    @BeforeEach
    fun settings() = app.awaitSettings()

    private fun stars(stars: Int) = Fx.call { Participant.HomeUser.setStars(stars) }

    @Test
    fun `a match saved during the user's turn is loaded with its board, players and insertions, and goes on`() {
        // The app's ini holds only board settings, so there is no match to load.
        assertFalse(app.steerage.loadMatch.get(), "nothing saved yet")
        Fx.call { app.steerage.exchange.value = true }
        app.press(app.steerage.onStartMatch)
        app.awaitUserTurn()
        app.play(0)
        // After the KI's answer the user is to move again, and only then can the match be saved.
        app.awaitUserTurn()
        app.press(app.steerage.onSaveMatch)
        val board = app.board()
        assertTrue(app.steerage.loadMatch.get())
        assertEquals(board, savedBoard(app.persistenceContext.getProperties("match")))
        app.press(app.steerage.onCancelMatch)
        app.awaitSettings()
        // Clearing the flag before loading shows that the load restores it from the saved match.
        Fx.call { app.steerage.exchange.value = false }

        app.press(app.steerage.onLoadMatch)
        app.awaitUserTurn()
        assertEquals(board, app.board())
        assertTrue(app.steerage.exchange.get())
        // The last line that starts a move names the user as yellow, which shows that the players
        // were restored too.
        assertTrue(app.log.last { "Move start playing" in it }.endsWith("user ${Util.user()} as player YELLOW"))
        // Goes on in the first free column of the top row.
        app.play(app.board().lines().first().split("|").indexOf(" ") - 1)
        app.press(app.steerage.onCancelMatch)
    }

    @Test
    fun `winning a rank series raises the user one star, and the next opponent follows`() {
        stars(0)
        // game 2 of 2, won by the user as yellow before; the user plays red now and wins in column 0
        app.load(savedMatch(yellowCoins = 0x1000300, redCoins = 0x3, lastPlayer = "YELLOW", type = "Rank",
            yellow = "KI9", red = "HomeUser", score0 = "Win"))
        // The match is game 2 of a series whose first game, stored as score0 Win, the user won. A
        // third red coin in column 0 wins this game and with it the series.
        val star = Util.image("star_bronze.png")
        app.awaitUserTurn()
        app.play(0)
        // The bronze star appears among the cells as an image that is not a coin.
        app.await("the star", 20000) { app.cells.children.any { it is ImageView && it.image == star && it !is CellPane.Coin } }
        app.awaitSettings()
        // The home user goes from 0 to 1 star, KI8 becomes the next opponent, and the new count is
        // stored. Since the series is over, no saved match remains.
        assertEquals(1, Participant.HomeUser.rank.stars)
        assertEquals(Participant.KI8, app.steerage.opponent.value)
        assertEquals("1", app.persistenceContext.getString("participant_HomeUser_stars", ""))
        assertFalse(app.steerage.loadMatch.get(), "a finished series is no longer saved")
    }

    @Test
    fun `a rank match cancelled while behind costs the user a star`() {
        stars(1)
        // With score0 Lost and the home user at 1 star, cancelling ends the series as a loss. The
        // user falls back to 0 stars, KI9 becomes the opponent again, and the settings menu
        // returns.
        app.load(savedMatch(yellowCoins = 0x1000300, redCoins = 0x3, lastPlayer = "YELLOW", type = "Rank",
            yellow = "KI9", red = "HomeUser", score0 = "Lost"))
        app.awaitUserTurn()
        app.press(app.steerage.onCancelMatch)
        app.await("the message") { "Leider verloren ..." in app.messages }
        app.awaitSettings()
        assertEquals(0, Participant.HomeUser.rank.stars)
        assertEquals(Participant.KI9, app.steerage.opponent.value)
        assertEquals(MenuType.MatchConfig, app.steerage.menu.value)
    }
}
