/*
 * Checks that Main places the window from the bounds entries of the ini file, and that a close
 * request writes the current bounds back.
 */
package de.fenravex.clic.gui.fx

import javafx.stage.WindowEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CloseTest {

    @Test
    fun `the window opens with the stored bounds, and closing it stores them`() {
        val app = ClicApp(mapOf("bounds_fullScreen" to false, "bounds_minX" to 20, "bounds_minY" to 30,
            "bounds_width" to 900, "bounds_height" to 500))
        // The position is read from the stage and the size from the scene, so width and height are
        // the scene's inner size.
        assertEquals(listOf(20.0, 30.0, 900.0, 500.0, false), Fx.call {
            listOf(app.stage.x, app.stage.y, app.scene.width, app.scene.height, app.stage.isFullScreen)
        })
        Fx.call {
            app.stage.x = 40.0
            app.stage.fireEvent(WindowEvent(app.stage, WindowEvent.WINDOW_CLOSE_REQUEST))
        }
        // A new DesktopPersistenceContext reads back what the close handler stored. Only minX
        // changed, to 40.0, and each value comes back as its string form.
        val stored = DesktopPersistenceContext().getProperties("bounds")
        assertEquals(listOf("false", "40.0", "30.0", "900.0", "500.0"),
            listOf("fullScreen", "minX", "minY", "width", "height").map { stored.getProperty("bounds_$it") })
    }
}
