/*
 * Runs the program with its intro and checks what a first start shows: the table and board fading
 * in, and the hint about F1. It also checks that the help pane, toggled by key releases, loads a
 * page with help text. Both tests share one ClicApp, whose ini holds no entries.
 */
package de.fenravex.clic.gui.fx

import javafx.concurrent.Worker
import javafx.event.Event
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.web.WebView
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class IntroHelpTest {

    /**
     * Setting skipIntro to false lets the intro play. The ini is empty, so no record of the help
     * hint exists yet.
     */
    private val app = ClicApp(skipIntro = false)

    @Test
    fun `the intro drops its coin, fades in the board and shows the help hint on the first start`() {
        app.await("the table and the board", 30000) {
            app.scene.lookup("#table").opacity == 1.0 && app.scene.lookup("#cellsGrids").opacity == 1.0
        }
        app.await("the help hint") { "Hilfe? Drücke Taste F1" in app.messages }
        // Showing the hint is written to the persistence context as clic.helpMessageDisplayed.
        assertTrue(app.persistenceContext.getBoolean("clic.helpMessageDisplayed", false))
        app.awaitSettings()
    }

    @Test
    fun `F1 shows the help page, and F1 again or another key hides it`() {
        val help = app.scenePane.children.filterIsInstance<HelpPane>().single()
        // Fires the release at the scene and reads the pane's visibility in the same
        // application-thread call, so each toggle must take effect before the call returns.
        fun release(key: KeyCode) = Fx.call {
            Event.fireEvent(app.scene, KeyEvent(KeyEvent.KEY_RELEASED, "", "", key, false, false, false, false))
            help.isVisible
        }
        assertEquals(listOf(true, false, true, false), listOf(KeyCode.F1, KeyCode.F1, KeyCode.F1, KeyCode.A).map { release(it) })
        val page = help.childrenUnmodifiable.filterIsInstance<WebView>().single().engine
        // The WebView loads its page asynchronously, so its document is read only after the load
        // worker reports SUCCEEDED.
        app.await("the help page") { page.loadWorker.state == Worker.State.SUCCEEDED }
        assertTrue(Fx.call { page.document.documentElement.textContent }.contains("Saugnapf"))
    }
}
