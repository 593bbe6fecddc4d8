/*
 * Boots the JavaFX desktop window for the game: it restores the saved window bounds, builds a
 * scaled scene with table, control pane, cell grid, score panes and help overlay, then plays an
 * intro before handing control to PlayControl. Steerage and the persistence context are shared by
 * most parts, and changes to grid size or look and feel clear and rebuild the cell pane. The intro
 * ends through the cell pane's coin-attached callback, which triggers the fade-in and match start.
 * On close, the thread pool is stopped, the window bounds are saved and the lifecycle is walked
 * back to None.
 */
package de.fenravex.clic.gui.fx;

import de.fenravex.clic.Player;
import de.fenravex.clic.gui.ExecutorObserver;
import de.fenravex.clic.gui.Lifecycle;
import de.fenravex.clic.gui.Participant;
import de.fenravex.clic.gui.PersistenceContext;
import de.fenravex.clic.gui.Steerage;
import de.fenravex.clic.gui.animation.AbstractAnimation;
import de.fenravex.clic.gui.match.Match;
import de.fenravex.clic.gui.play.PlayControl;
import de.fenravex.clic.ki.ExecutorFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.effect.Reflection;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import kotlin.Unit;

public class Main extends Application {

    private static final Logger log = Logger.getLogger(Main.class.getName());
    private static final String HELP_MESSAGE = "Hilfe? Drücke Taste F1";
    //Scene width at which the scene pane is shown unscaled
    private static final double maxScaleWidth = 1920;

    /**
     * Stepped only through changeLifecycle, so listeners see each intermediate state on the path.
     */
    private ObjectProperty<Lifecycle.State> lifecycleState = new SimpleObjectProperty<>(Lifecycle.State.None);
    private Steerage<CellPaneLookAndFeel> steerage;
    private PersistenceContext persistenceContext;
    /**
     * Assigned in createScene, so it is still null until start calls createScene.
     */
    private CellPane cells;

    public static void main(String args[]) throws Exception {
        // A missing or broken logging config must not stop startup, so the error is printed and
        // launch still runs.
        try {
            // Initialize Java.util.Logging System
            LogManager.getLogManager().readConfiguration(Util.resourceStream("conf/logging.properties"));
        } catch (Exception ex) {
            // continue without logging configuration
            ex.printStackTrace();
        }

        launch(args);
    }

    @Override
    public void start(final Stage primaryStage) {

        log.info("Launching application for user " + Util.user());
        setParticipantNames();

        steerage = new Steerage<>();

        persistenceContext = new DesktopPersistenceContext();
        Participant.Companion.values().forEach(participant -> participant.bindPersistenceContext(persistenceContext));
        // Any change to column count, row count or look and feel clears the grid, and only after
        // the clear finishes are all three current values applied together.
        final InvalidationListener fieldConfigListener = observable -> cells.clear(finished -> {
            cells.setColumnCount(steerage.getCellColumnCount().get());
            cells.setRowCount(steerage.getCellRowCount().get());
            cells.setLookAndFeel(steerage.getCellsLaf().get());
        });
        steerage.bindPersistenceContext(persistenceContext, CellPaneLookAndFeel.blue(), i -> CellPaneLookAndFeel.VALUES.get(Integer.parseInt(i)));
        // The listeners are added only after binding; cells is still null here and only exists
        // once createScene runs.
        steerage.getCellColumnCount().addListener(fieldConfigListener);
        steerage.getCellRowCount().addListener(fieldConfigListener);
        steerage.getCellsLaf().addListener(fieldConfigListener);

        primaryStage.setTitle("Clic");
        primaryStage.getIcons().add(Util.image("logo.png"));
        primaryStage.onCloseRequestProperty().set(event -> onApplicationClose(primaryStage));

        ExecutorFactory.INSTANCE.init(Util.THREAD_POOL, Integer.MAX_VALUE);
        ExecutorObserver.INSTANCE.init(steerage, persistenceContext, 4000);

        final Bounds bounds;
        final Properties boundProps = persistenceContext.getProperties("bounds");
        // Full screen is the default when no value was ever saved. The 800x450 box at 100,100 then
        // only sizes the scene for when the user leaves full screen.
        if (boundProps.getProperty("bounds_fullScreen") == null || Boolean.valueOf(boundProps.getProperty("bounds_fullScreen"))) {
            primaryStage.setFullScreen(true);
            bounds = new BoundingBox(100, 100, 800, 450);
        } else {
            // These keys are written by onApplicationClose. The width and height are the scene's,
            // not the stage's, so they can be fed straight into createScene.
            bounds = new BoundingBox(
                    Double.parseDouble(boundProps.getProperty("bounds_minX")),
                    Double.parseDouble(boundProps.getProperty("bounds_minY")),
                    Double.parseDouble(boundProps.getProperty("bounds_width")),
                    Double.parseDouble(boundProps.getProperty("bounds_height")));
            primaryStage.setX(bounds.getMinX());
            primaryStage.setY(bounds.getMinY());
        }
        final Scene scene = createScene(bounds.getWidth(), bounds.getHeight());
        final Pane scenePane = (Pane) scene.lookup("#scenePane");
        final double fullScreenWidth = Screen.getPrimary().getVisualBounds().getWidth();
        scene.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue prop, Number before, Number after) {
                // Scale shrinks with width below maxScaleWidth and never enlarges. The scene
                // pane's bindings in createScene recompute its size and offset from this scale.
                scenePane.setScaleX(Math.min(1.0, after.doubleValue() / maxScaleWidth));
                //automatic full screen
                if (after.doubleValue() == fullScreenWidth) {
                    Platform.runLater(() -> primaryStage.setFullScreen(true));
                }
            }

        });

        final ImageView closeButton = new ImageView(Util.image("buttons/close.png"));
        // The scene pane aligns children bottom-centre, so half the width minus half the image,
        // less 3, puts the button 3 px in from the right edge.
        closeButton.translateXProperty().bind(scenePane.widthProperty().divide(2).add(-closeButton.getImage().getWidth() / 2. - 3));
        // Moving up by the full height, then back down by the image height plus 3, leaves the
        // button 3 px below the top edge.
        closeButton.translateYProperty().bind(scenePane.heightProperty().multiply(-1).add(closeButton.getImage().getHeight() + 3));
        closeButton.setOpacity(0.6);
        // Only needed in full screen, where the window has no title bar close control.
        closeButton.visibleProperty().bind(primaryStage.fullScreenProperty());
        closeButton.setOnMouseClicked(event -> {
            onApplicationClose(primaryStage);
            // The window's close request only runs onApplicationClose; this button also ends the
            // JVM.
            System.exit(0);
        });
        scenePane.getChildren().add(closeButton);

        primaryStage.setScene(scene);
        primaryStage.show();

        changeLifecycle(Lifecycle.State.Resumed);
        final Lifecycle lifecycle = new Lifecycle(lifecycleState);

        final ScorePanes scorePanes = new ScorePanes(steerage.getCellsLaf());
        for (int i = 0; i < scorePanes.scorePanes.length; i++) {
            final ScorePanes.ScorePane scorePane = scorePanes.scorePanes[i];
            final int playerIndex = i;
            scorePane.onUpdate = () -> {
                final Bounds cellsBounds = cells.getBoundsInLocal();
                final Bounds scoreBounds = scorePane.getBoundsInLocal();

                // Index 0 gives -0.25 and index 1 gives +0.25 times (scene width + grid width).
                // With a 1920 px scene and 1000 px grid that is ±730, midway between the grid edge
                // (500) and the scene edge (960).
                scorePane.setTranslateX(0.25 * (2 * playerIndex - 1) * (scenePane.getWidth() + cellsBounds.getWidth()));
                // Positions the pane relative to the grid's vertical offset and height, and its
                // own height.
                scorePane.setTranslateY(cells.getTranslateY() - 0.618 * cellsBounds.getHeight() + 0.5 * scoreBounds.getHeight());
            };
            // Inserted at index 0 so the score panes sit behind every other child of the scene
            // pane.
            scenePane.getChildren().add(0, scorePane);
        }

        // Animation actions are run on the JavaFX application thread; Unit is returned because the
        // callback is a Kotlin function type.
        AbstractAnimation.Companion.init(action -> {
            Platform.runLater(action::invoke);
            return Unit.INSTANCE;
        });

        PlayControl playControl = new PlayControl(
                lifecycle, steerage, persistenceContext, scorePanes,
                () -> new MatchAssistant(lifecycle, steerage, cells),
                this::createMatchStartAnimation,
                (result, scoring) -> {
                    return new MatchFinishedAnimator(cells, new MatchResult(result), scoring);
                });


        // Each call builds a fresh 800 ms fade-in of the table, control pane and grid lines. When
        // it finishes, the grid is reset to the current steerage size and play starts.
        Supplier<Animation> startApplication = () -> {
            Timeline afterClickAnimation = new Timeline(new KeyFrame(Duration.millis(800),
                    new KeyValue(scene.lookup("#table").opacityProperty(), 1.0, Util.SINUS),
                    new KeyValue(scene.lookup("#controlPane").opacityProperty(), 1.0, Util.SINUS),
                    new KeyValue(scene.lookup("#cellsGrids").opacityProperty(), 1.0, Util.SINUS)
            ));
            afterClickAnimation.setOnFinished(e -> {
                cells.clear();
                cells.setColumnCount(steerage.getCellColumnCount().get());
                cells.setRowCount(steerage.getCellRowCount().get());
                cells.getCallback().reset();

                Reflection r = new Reflection();
                r.setFraction(0.06);
                cells.setEffect(r);

                // The help hint appears only on the first run, since the flag is persisted right
                // after scheduling it.
                if (!persistenceContext.getBoolean("clic.helpMessageDisplayed", false)) {
                    //show help message for first time startup
                    Util.delayed(Duration.seconds(2.), () -> Util.animateMessageDisplay(cells, HELP_MESSAGE, false, null)).play();
                    persistenceContext.updateProperty("clic.helpMessageDisplayed", true);
                }

                // Started last, after the grid has been cleared, resized and its callback reset.
                playControl.start();

            });
            return afterClickAnimation;
        };

        final boolean skipIntro = Boolean.parseBoolean(Util.prop("skip.intro", String.valueOf(false)));
        if (!skipIntro) {

            Util.sound("clapping").play();

            //Place coins
            final int[][][] clicCoinPositions = {
                    {
                            new int[]{10, 0},
                            new int[]{10, 1},
                            new int[]{10, 2},
                            new int[]{10, 3},
                    },

                    {
                            new int[]{0, 1},
                            new int[]{0, 2},
                            new int[]{0, 3},
                            new int[]{0, 4},
                            new int[]{0, 5},
                            new int[]{1, 0},
                            new int[]{1, 6},
                            new int[]{2, 0},
                            new int[]{2, 6},
                            new int[]{3, 0},
                            new int[]{3, 6},
                            new int[]{4, 1},
                            new int[]{4, 5},
                            new int[]{6, 0},
                            new int[]{6, 6},
                            new int[]{7, 0},
                            new int[]{7, 1},
                            new int[]{7, 2},
                            new int[]{7, 3},
                            new int[]{7, 4},
                            new int[]{7, 5},
                            new int[]{7, 6},
                            new int[]{8, 0},
                            new int[]{12, 1},
                            new int[]{12, 2},
                            new int[]{12, 3},
                            new int[]{13, 0},
                            new int[]{13, 4},
                            new int[]{14, 0},
                            new int[]{14, 4},
                            new int[]{15, 0},
                            new int[]{15, 4},
                    }
            };
            for (Player player : Player.values()) {
                for (int[] coinPos : clicCoinPositions[player.index]) {
                    final int col = coinPos[0];
                    final int row = coinPos[1];
                    cells.newCoin(player).attach(col, row);
                }
            }

            //Drop winning coin and proceed
            Animation animateTitleAndDropCoin = new Timeline(
                    new KeyFrame(Duration.seconds(1.5),
                            e -> {
                                final CellPane.Coin c = cells.newCoin(Player.YELLOW);
                                // The coin first appears over column 10, and only once that
                                // finishes is it dropped to row 5.
                                c.appearOverColumn(10, e2 -> {
                                    c.drop(10, 5);
                                });
                                scene.lookup("#controlPane").setVisible(true);
                            },
                            new KeyValue(cells.opacityProperty(), 1))
            );
            // Registered after the intro coins are placed. When the dropped coin attaches, the app
            // start follows after a 900 ms pause.
            cells.getCallback().setCoinAttachedListener(coin -> {
                Util.delayed(Duration.millis(900), startApplication.get()).play();
            });
            // The 3 s delay plus the 1.5 s frame means the cells fade in over 1.5 s before the
            // coin is dropped.
            Util.delayed(Duration.seconds(3.), animateTitleAndDropCoin).play();

        } else {
            final Animation start = startApplication.get();
            // Playing from the total duration jumps to the end, so the fade is complete at once
            // and its finish handler resets the grid and starts play.
            start.playFrom(start.getTotalDuration());
            scene.lookup("#controlPane").setVisible(true);
            cells.opacityProperty().set(1);
        }

    }

    private Scene createScene(double width, double height) {

        // A Group root does not resize its child, so the scene pane's size comes only from the
        // bindings below.
        final Group root = new Group();
        final StackPane scenePane = new StackPane();
        scenePane.setId("scenePane");
        scenePane.setAlignment(Pos.BOTTOM_CENTER);
        root.getChildren().add(scenePane);

        final Scene scene = new Scene(root, width, height);
        scene.getStylesheets().add(Util.resource("conf/style.css").toExternalForm());
        scene.setFill(Util.BACKGROUND);

        //scaleY follows scaleX
        scenePane.scaleYProperty().bind(scenePane.scaleXProperty());
        // Min size is the scene size divided by the scale, so the scaled pane still fills the
        // scene. For example, 960 / 0.5 = 1920.
        scenePane.minWidthProperty().bind(scene.widthProperty().divide(scenePane.scaleXProperty()));
        scenePane.minHeightProperty().bind(scene.heightProperty().divide(scenePane.scaleYProperty()));
        //when scaling, shift scene pane to center play
        scenePane.translateXProperty().bind(scenePane.minWidthProperty().divide(2).multiply(scenePane.scaleXProperty().subtract(1)));
        scenePane.translateYProperty().bind(scenePane.minHeightProperty().divide(2).multiply(scenePane.scaleYProperty().subtract(1)));
        //handle initial scaling
        scenePane.setScaleX(Math.min(1, scene.getWidth() / maxScaleWidth));


        ImageView table = new ImageView(Util.image("table.png"));
        table.setId("table");
        // The table, control pane and grid lines all start transparent and are faded in by the
        // start animation.
        table.setOpacity(0);
        scenePane.getChildren().add(table);


        final ControlPane controlPane = new ControlPane(steerage);
        controlPane.setId("controlPane");
        controlPane.setVisible(false);
        controlPane.setOpacity(0);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the pane keeps its preferred width
        // instead of shrinking.
        controlPane.setMinWidth(Double.NEGATIVE_INFINITY);
        //push control pane to the bottom
        controlPane.setMaxHeight(Double.NEGATIVE_INFINITY);
        controlPane.setTranslateY(-30);
        scenePane.getChildren().add(controlPane);

        // Created with the look and feel current at startup. Later changes go through the listener
        // registered in start.
        cells = new CellPane(16, 7, 16, 7, steerage.getCellsLaf().get());
        cells.setOpacity(0);
        // Capping max size at the preferred size stops the StackPane stretching the grid to fill
        // the scene.
        cells.setMaxWidth(Double.NEGATIVE_INFINITY);
        cells.setMaxHeight(Double.NEGATIVE_INFINITY);
        // The first child is taken as the grid lines, so they can fade in separately from the
        // coins.
        final Node cellsGrids = cells.getChildren().get(0);
        cellsGrids.setId("cellsGrids");
        cellsGrids.setOpacity(0);
        cells.setTranslateY(-170);
        scenePane.getChildren().add(cells);

        HelpPane helpPane = new HelpPane();
        // From the bottom-centre alignment, moving up by half the leftover height centres the
        // pane. For example, height 1080 and pref height 600 gives -240.
        helpPane.translateYProperty().bind(scenePane.heightProperty().subtract(helpPane.getPrefHeight()).divide(-2));
        helpPane.setOpacity(0.95);
        helpPane.setVisible(false);
        helpPane.setOnMouseClicked(e -> helpPane.setVisible(false));
        scenePane.getChildren().add(helpPane);

        scene.setOnKeyReleased((KeyEvent event) -> {
            // F1 opens the help only when it is hidden. Any other key release, or F1 while it is
            // open, hides it.
            if (!helpPane.isVisible() && event.getCode() == KeyCode.F1) {
                helpPane.setVisible(true);
            } else {
                helpPane.setVisible(false);
            }
        });

        return scene;
    }

    private AbstractAnimation createMatchStartAnimation(Match m) {
        // The animation has no behaviour of its own; it exists only to run the start listener,
        // which plays the sound for non-demo matches.
        return new AbstractAnimation() {
        }.addOnAnimationStartListener(animation -> {
            if (!m.getType().isDemoMatch()) {
                Util.sound("match_start").play();
            }
            return Unit.INSTANCE;
        });
    }

    private void changeLifecycle(Lifecycle.State state) {
        // A fresh Lifecycle supplies the path from the current state to the target, and each state
        // on it is set in turn.
        new Lifecycle(lifecycleState).getPathTo(state).forEach((lcState) -> lifecycleState.setValue(lcState));
    }

    /**
     * Initialize AI and local user names.
     */
    private void setParticipantNames() {
        final Map<String, String> names = new HashMap<>();
        names.put("KI1", "Master Wang");
        names.put("KI2", "Hubertus");
        names.put("KI3", "Emil");
        names.put("KI4", "Kalle");
        names.put("KI5", "Otto");
        names.put("KI6", "Heini");
        names.put("KI7", "Freddy");
        names.put("KI8", "Willi");
        names.put("KI9", "Egon");
        names.put("HomeUser", Util.user());
        names.put("GuestUser", "Mitspieler");

        // Each map key is looked up as a participant; the home user shows the system user name.
        names.forEach((key, displayName) -> Participant.Companion.valueOf(key).setDisplayName(displayName));
    }

    private void onApplicationClose(Stage primaryStage) {
        try {
            // Clearing the grid and stopping the pool come first, waiting at most 500 ms; a
            // failure is only logged so the bounds are still saved.
            cells.clear();
            Util.THREAD_POOL.shutdownNow();
            Util.THREAD_POOL.awaitTermination(500, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            log.log(Level.WARNING, "Could not shut down thread pool properly", ex);
        }

        try {
            final Properties boundProps = new Properties();
            boundProps.setProperty("bounds_fullScreen", String.valueOf(primaryStage.isFullScreen()));
            boundProps.setProperty("bounds_minX", String.valueOf(primaryStage.getX()));
            boundProps.setProperty("bounds_minY", String.valueOf(primaryStage.getY()));
            // Scene rather than stage size is stored, matching how start passes these values to
            // createScene.
            boundProps.setProperty("bounds_width", String.valueOf(primaryStage.getScene().getWidth()));
            boundProps.setProperty("bounds_height", String.valueOf(primaryStage.getScene().getHeight()));
            persistenceContext.updateProperties(boundProps);
        } catch (Exception ex) {
            log.log(Level.WARNING, "Could not save config", ex);
        }

        // Walking back to None lets lifecycle listeners see every state down to shutdown.
        changeLifecycle(Lifecycle.State.None);
    }
}
