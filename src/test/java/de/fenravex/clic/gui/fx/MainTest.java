/*
 * Starts Main on a new stage with the intro skipped. It checks that the table and the board fade
 * in to full opacity within 5 seconds and that the control pane is visible.
 */
package de.fenravex.clic.gui.fx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void startShowsTheBoardTheTableAndTheControlPane() throws Exception {
        System.setProperty("skip.intro", "true");
        // The stage is built inside Fx.call because JavaFX requires stages to be created on the
        // application thread.
        Scene scene = Fx.call(() -> {
            Stage stage = new Stage();
            new Main().start(stage);
            return stage.getScene();
        });
        Fx.await("table and board to fade in", 5000, () -> scene.lookup("#table").getOpacity() == 1
                && scene.lookup("#cellsGrids").getOpacity() == 1);
        assertTrue(Fx.call(() -> scene.lookup("#controlPane").isVisible()));
    }
}
