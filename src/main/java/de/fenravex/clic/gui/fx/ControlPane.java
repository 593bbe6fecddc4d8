/*
 * Builds the control bar: three swappable menus (match, match config, cells config) whose buttons
 * and selection panes read and write the observable settings and click properties of a Steerage.
 * The menu named by the Steerage's menu property is shown. A change squeezes the outgoing menu
 * horizontally to nothing, swaps in the incoming one and expands it back. The two config menus
 * share a parent that also holds the tabs switching between them. Toggles and selection panes
 * write their setting on user input and also listen to it, so widgets and Steerage stay in step
 * both ways. Look-and-feel changes repaint the coins in the win count panes and the home player
 * toggles.
 */
package de.fenravex.clic.gui.fx;

import de.fenravex.clic.Player;
import de.fenravex.clic.gui.Const;
import de.fenravex.clic.gui.MatchType;
import de.fenravex.clic.gui.MenuType;
import de.fenravex.clic.gui.OnClickProperty;
import de.fenravex.clic.gui.Participant;
import de.fenravex.clic.gui.Steerage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javafx.animation.ScaleTransition;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.util.Duration;

import kotlin.ranges.IntRange;

/**
 * Horizontal bar whose only direct child is the one visible top-level menu, starting with the
 * empty menu; all setup happens in the constructor.
 */
public class ControlPane extends HBox {

    private static final Logger log = Logger.getLogger(ControlPane.class.getName());

    /**
     * ColorAdjust with hue 0, saturation 0, brightness -0.1 and contrast -0.1, set on a button
     * graphic while a button is armed or a toggle is selected and removed otherwise.
     */
    private static final Effect BUTTON_ARMED_EFFECT = new ColorAdjust(0, 0, -0.1, -0.1);

    /**
     * Each menu exists and sits in type2Menu before the menu listener first runs. Every control
     * reads its current setting once at creation and then follows changes.
     */
    public ControlPane(Steerage<CellPaneLookAndFeel> steerage) {
        log.fine("Creating ControlPane");

        setSpacing(10d);
        setAlignment(Pos.CENTER);

        Menu matchMenu = new Menu();
        Menu configParentMenu = new Menu();
        // Only these two record configParentMenu as parent; the others are their own parent, which
        // the swap logic uses to tell sibling switches from top-level ones.
        Menu cellsConfigMenu = new Menu(configParentMenu);
        Menu matchConfigMenu = new Menu(configParentMenu);
        Menu noMenu = new Menu();
        Participant homeUser = Participant.HomeUser.INSTANCE;

        // Keeps the cells config menu at least as wide as the match config menu.
        cellsConfigMenu.minWidthProperty().bind(matchConfigMenu.widthProperty());

        // Holds the two tabs choosing between the config menus; it stays the first child of
        // configParentMenu, and the active config menu is added after it.
        HBox configMenuButtons = new HBox(5d);
        configParentMenu.getChildren().add(configMenuButtons);

        Map<MenuType, Menu> type2Menu = new HashMap<>();
        type2Menu.put(MenuType.Match, matchMenu);
        type2Menu.put(MenuType.MatchConfig, matchConfigMenu);
        type2Menu.put(MenuType.CellsConfig, cellsConfigMenu);
        // A null menu type maps to the empty menu, so clearing the Steerage's menu shows nothing.
        type2Menu.put(null, noMenu);

        ChangeListener<MenuType> menuChangeListener = new ChangeListener<MenuType>() {

            @Override
            public void changed(ObservableValue<? extends MenuType> property, MenuType before, MenuType after) {
                changed(type2Menu.get(before), type2Menu.get(after));
            }

            public void changed(Menu before, Menu after) {
                // Also returns on the first call when both the initial and the current type are
                // null.
                if (before == after) {
                    return;
                }
                // Requests a garbage collection whenever the menu being left is any menu other
                // than the match menu, the empty one included.
                if (type2Menu.entrySet().stream().filter(entry -> entry.getKey() != MenuType.Match && entry.getValue() == before).findAny().isPresent()) {
                    System.gc();
                }

                // Between the two config menus only before itself is squeezed; any other switch
                // squeezes the top-level menu holding before, which is configParentMenu for a
                // config menu and before itself otherwise.
                Menu currentMenu = after.parentMenu == before.parentMenu ? before : before.parentMenu;
                ScaleTransition scale = menuScaleTransition();
                scale.setNode(currentMenu);
                scale.setOnFinished(new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent event) {
                        // Runs once the squeeze ends; parent is ControlPane for a top-level swap
                        // and configParentMenu for a sibling swap.
                        Pane parent = (Pane) currentMenu.getParent();
                        parent.getChildren().remove(currentMenu);
                        // When the whole config parent was squeezed, this also detaches the config
                        // menu inside it, so a later visit does not show both config menus; for a
                        // top-level menu it removes nothing.
                        before.parentMenu.getChildren().remove(before);
                        Menu nextMenu;
                        // Entering a config menu from outside: the target goes into the config
                        // parent at full width, and the parent is the node that expands.
                        if (parent == ControlPane.this && after.parentMenu != after) {
                            nextMenu = after.parentMenu;
                            after.setScaleX(1d);
                            nextMenu.getChildren().add(after);
                        } else {
                            nextMenu = after;
                        }
                        // The incoming menu starts at zero width; the reversed interpolator is the
                        // form the code uses wherever it scales a node back up.
                        nextMenu.setScaleX(0d);
                        parent.getChildren().add(nextMenu);
                        ScaleTransition scale = menuScaleTransition();
                        scale.setNode(nextMenu);
                        scale.setInterpolator(Util.reverse(scale.getInterpolator()));
                        scale.play();
                    }
                });
                scale.play();
            }
        };
        steerage.getMenu().addListener(menuChangeListener);
        this.getChildren().add(noMenu);
        // noMenu has to be in ControlPane before this call, since the finish handler removes the
        // squeezed menu from its parent; the call shows the current menu as if switching from
        // none.
        menuChangeListener.changed(steerage.getMenu(), null, steerage.getMenu().get());

        // *** CELLS CONFIG MENU ***
        ToggleGroup configMenuToggleGroup = radioToggleGroup();
        // The right padding of 50 separates the tabs from the config menu that follows them.
        configMenuButtons.setPadding(new Insets(0,50,0,0));
        // Each tab writes its MenuType into the Steerage's menu property, which drives the menu
        // swap above.
        configMenuButtons.getChildren().add(customize(toggleButton(Util.image("buttons/match_config.png"), configMenuToggleGroup, steerage.getMenu(), MenuType.MatchConfig), false));
        configMenuButtons.getChildren().add(customize(toggleButton(Util.image("buttons/cells_config.png"), configMenuToggleGroup, steerage.getMenu(), MenuType.CellsConfig), false));

        LookAndFeelSelectionPane lafSelector = new LookAndFeelSelectionPane(steerage, CellPaneLookAndFeel.VALUES);
        lafSelector.addToParent(cellsConfigMenu);

        // IntRange is iterable, so its spliterator yields every integer from first to last as a
        // list.
        Function<IntRange, List<Integer>> intRangeToList = range -> StreamSupport.stream(range.spliterator(), false).collect(Collectors.toList());
        new TextSelectionPane<>(true, 70, steerage.getCellColumnCount(), intRangeToList.apply(Const.INSTANCE.getCOL_RANGE()), false).addToParent(cellsConfigMenu);
        new TextSelectionPane<>(true, 70, steerage.getCellRowCount(), intRangeToList.apply(Const.INSTANCE.getROW_RANGE()), false).addToParent(cellsConfigMenu);
        // Kept in a variable: the match menu's read-only pane reuses its values, and the
        // look-and-feel listener repaints it.
        WinCountSelectionPane winCountSelectionPane = new WinCountSelectionPane(steerage, intRangeToList.apply(Const.INSTANCE.getWIN_COUNT_RANGE()), false);
        winCountSelectionPane.addToParent(cellsConfigMenu);

        // *** MATCH CONFIG MENU ***

        List<Node> matchConfigMenuNodes = matchConfigMenu.getChildren();

        // Every participant except the home user, in reverse natural order.
        List<Participant> opponents = new ArrayList<>(Participant.Companion.values());
        opponents.remove(homeUser);
        Collections.sort(opponents);
        Collections.reverse(opponents);

        TextSelectionPane<Participant> opponentSelectionPane = new TextSelectionPane<>(true, 400, steerage.getOpponent(), opponents, false);
        // Set after construction yet still used for the first text, because the display text is
        // written only when the first animation finishes, after the constructor has returned.
        opponentSelectionPane.valueToString = participant -> participant.getDisplayName();

        ToggleGroup matchTypeToggleGroup = radioToggleGroup();
        ToggleButton rankToggleButton = customize(toggleButton(Util.image("buttons/rank_match.png"), matchTypeToggleGroup, steerage.getMatchType(), MatchType.Rank), false);
        matchConfigMenuNodes.add(rankToggleButton);
        // Ranked matches lock the opponent by disabling both arrows. Leaving rank mode reruns the
        // pane's changed with equal before and after, which recomputes the arrows at the list ends
        // without redrawing the name.
        InvalidationListener rankToggleButtonListener = observable -> {
            if (rankToggleButton.isSelected()) {
                opponentSelectionPane.down.setDisable(true);
                opponentSelectionPane.up.setDisable(true);
            } else {
                opponentSelectionPane.changed(steerage.getOpponent(), steerage.getOpponent().get(), steerage.getOpponent().get());
            }
        };
        // Applies the initial selection state before listening for changes.
        rankToggleButtonListener.invalidated(rankToggleButton.selectedProperty());
        rankToggleButton.selectedProperty().addListener(rankToggleButtonListener);
        matchConfigMenuNodes.add(customize(toggleButton(Util.image("buttons/test_match.png"), matchTypeToggleGroup, steerage.getMatchType(), MatchType.Test), false));
        // Disabled while the Steerage's load flag is false; a click stores an event in its load
        // click property.
        matchConfigMenuNodes.add(customize(button(Util.image("buttons/load.png"), steerage.getLoadMatch(), steerage.getOnLoadMatch()), false));

        opponentSelectionPane.addToParent(matchConfigMenu);

        ToggleGroup homePlayerToggleGroup = new ToggleGroup();
        // Sized for two players, addressed by player.index.
        ToggleButton homePlayerToggles[] = new ToggleButton[2];
        for (Player player : Player.values()) {
            // The first coin image comes from the current look and feel; lafListener replaces it
            // on every change.
            homePlayerToggles[player.index] = toggleButton(steerage.getCellsLaf().get().coin(player), homePlayerToggleGroup, steerage.getHomePlayer(), player);
            // Only the player with index 0 gets the left margin, so the pair sits together.
            matchConfigMenuNodes.add(customize(homePlayerToggles[player.index], player.index == 0));
        }

        // No group: each insertion toggle writes true when selected and null when cleared,
        // independently of the others.
        matchConfigMenuNodes.add(customize(toggleButton(Util.image("buttons/plunger.png"), null, steerage.getPlunger(), true), true));
        matchConfigMenuNodes.add(customize(toggleButton(Util.image("buttons/exchange.png"), null, steerage.getExchange(), true), false));
        matchConfigMenuNodes.add(customize(toggleButton(Util.image("buttons/trapdoor.png"), null, steerage.getTrapdoor(), true), false));

        // Passes no enabling property, so this button is never disabled by a setting.
        matchConfigMenuNodes.add(customize(button(Util.image("buttons/go.png"), null, steerage.getOnStartMatch()), true));

        // *** MATCH MENU ***

        List<Node> matchMenuNodes = matchMenu.getChildren();

        // Undo, save and cancel are each enabled by their own Steerage flag and report clicks
        // through their own click property.
        matchMenuNodes.add(customize(button(Util.image("buttons/undo.png"), steerage.getUndoMove(), steerage.getOnUndoMove()), false));
        matchMenuNodes.add(customize(button(Util.image("buttons/save.png"), steerage.getSaveMatch(), steerage.getOnSaveMatch()), true));
        matchMenuNodes.add(customize(button(Util.image("buttons/cancel.png"), steerage.getCancelMatch(), steerage.getOnCancelMatch()), true));
        // Read-only view of the same win count; sharing the config pane's values list gives both
        // panes the same number of coins.
        WinCountSelectionPane matchMenuWinCountSelectionPane = new WinCountSelectionPane(steerage, winCountSelectionPane.values, true);
        matchMenuWinCountSelectionPane.addToParent(matchMenu);

        ToggleButton matchMenuHelpButton = customize(toggleButton(Util.image("buttons/help.png"), null, steerage.getMoveHelp(), true), true);
        // Move help is unavailable while the match type is Rank.
        matchMenuHelpButton.disableProperty().bind(steerage.getMatchType().isEqualTo(MatchType.Rank));
        matchMenuNodes.add(matchMenuHelpButton);

        // insertion buttons in the match menu only show the current settings
        Stream.of(
            customize(toggleButton(Util.image("buttons/plunger.png"), null, steerage.getPlunger(), true), true),
            customize(toggleButton(Util.image("buttons/exchange.png"), null, steerage.getExchange(), true), false),
            customize(toggleButton(Util.image("buttons/trapdoor.png"), null, steerage.getTrapdoor(), true), false)
        ).forEach(insertionButton -> {
            // These copies still listen to the shared plunger, exchange and trapdoor properties
            // and follow every change.
            matchMenuNodes.add(insertionButton);
            // Clicks pass through, so the copies never write back.
            insertionButton.setMouseTransparent(true);
        });

        ChangeListener<CellPaneLookAndFeel> lafListener = new ChangeListener<CellPaneLookAndFeel>() {

            @Override
            public void changed(ObservableValue<? extends CellPaneLookAndFeel> property, CellPaneLookAndFeel before, CellPaneLookAndFeel after) {
                // One coin image, from a randomly chosen player, serves both win count panes,
                // while each home player toggle gets its own player's coin.
                Image image = after.coin(Util.randomPlayer());
                winCountSelectionPane.applyCoinImage(image);
                matchMenuWinCountSelectionPane.applyCoinImage(image);
                for (Player player : Player.values()) {
                    ((ImageView)homePlayerToggles[player.index].getGraphic()).setImage(after.coin(player));
                }
            }
        };
        // Applies the current look and feel once before listening for changes.
        lafListener.changed(steerage.getCellsLaf(), null, steerage.getCellsLaf().get());
        steerage.getCellsLaf().addListener(lafListener);
    }

    /**
     * Squeezes horizontally from full to zero width over 300 ms; the height stays at scale 1.
     */
    private final ScaleTransition menuScaleTransition() {
        ScaleTransition menuScaleTransition = new ScaleTransition(Duration.millis(300));
        menuScaleTransition.setFromX(1d);
        menuScaleTransition.setToX(0d);
        menuScaleTransition.setFromY(1d);
        menuScaleTransition.setToY(1d);
        menuScaleTransition.setInterpolator(Util.SINUS);
        return menuScaleTransition;
    }

    /**
     * Once something is selected the group never stays empty: clicking the selected toggle clears
     * it, and the listener selects the previous toggle again.
     */
    private static ToggleGroup radioToggleGroup() {
        ToggleGroup toggleGroup = new ToggleGroup();
        toggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {

            @Override
            public void changed(ObservableValue<? extends Toggle> property, Toggle before, Toggle after) {
                if (after == null) {
                    before.setSelected(true);
                }
            }
        });
        return toggleGroup;
    }

    /**
     * Plain action button whose graphic darkens while armed. It is disabled whenever
     * configProperty is false, and each click stores a new OnClickProperty.Event wrapping the
     * ActionEvent. Either property may be null to skip that part.
     */
    private static Button button(Image icon, ReadOnlyBooleanProperty configProperty, OnClickProperty onActionProperty) {
        ImageView graphic = new ImageView(icon);
        Button button = new Button(null, graphic);
        button.armedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> prop, Boolean before, Boolean after) {
                graphic.setEffect(after ? BUTTON_ARMED_EFFECT : null);
            }
        });
        if (configProperty != null) {
          configProperty.addListener(new ChangeListener<Boolean>() {

              @Override
              public void changed(ObservableValue<? extends Boolean> prop, Boolean before, Boolean after) {
                  button.setDisable(!after);
              }
          });
          button.setDisable(!configProperty.get());
        }
        if (onActionProperty != null) {
            button.setOnAction(event -> onActionProperty.set(new OnClickProperty.Event(event)));
        }
        return button;
    }

    /**
     * Toggle tied to one value of configProp. In a group, becoming the selection writes value and
     * an empty group writes null; alone, selecting writes value and deselecting writes null.
     * Changes of the property set the button back. value must not be null, since it is compared
     * with equals.
     */
    private static ToggleButton toggleButton(Image icon, ToggleGroup toggleGroup, WritableValue configProp, Object value) {
        ImageView graphic = new ImageView(icon);
        ToggleButton button = new ToggleButton(null, graphic);
        // A freshly made toggle is unselected, so it starts without the effect; the listener below
        // keeps graphic and selection in step.
        graphic.setEffect(button.isSelected() ? BUTTON_ARMED_EFFECT : null);
        button.setToggleGroup(toggleGroup);
        button.selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> property, Boolean before, Boolean after) {
                graphic.setEffect(after ? BUTTON_ARMED_EFFECT : null);
            }
        });
        if (toggleGroup != null) {
            toggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {

                @Override
                public void changed(ObservableValue<? extends Toggle> property, Toggle before, Toggle after) {
                    if (after == button) {
                        configProp.setValue(value);
                    } else if (after == null) {
                        configProp.setValue(null);
                    }
                }
            });
        } else {
            button.selectedProperty().addListener(new ChangeListener<Boolean>() {

                @Override
                public void changed(ObservableValue<? extends Boolean> property, Boolean before, Boolean after) {
                    // The equals checks skip writes the property already holds, so selections set
                    // by the property listener below do not echo back.
                    if (after && !value.equals(configProp.getValue())) {
                        configProp.setValue(value);
                    } else if (!after && value.equals(configProp.getValue())) {
                        configProp.setValue(null);
                    }
                }
            });
        }
        ((ObservableValue<Object>) configProp).addListener(new ChangeListener<Object>() {

            @Override
            public void changed(ObservableValue<? extends Object> prop, Object before, Object after) {
                // Grouped buttons are only ever selected here; the group deselects the others
                // itself.
                if (toggleGroup == null) {
                    button.setSelected(value.equals(after));
                } else if (value.equals(after)) {
                    button.setSelected(true);
                }
            }
        });
        // For a grouped button, selecting here also makes it the group's selection and writes
        // value back into configProp.
        button.setSelected(value.equals(configProp.getValue()));
        return button;
    }

    /**
     * Gives each control the same 80 by 80 square with a 60 by 60 icon (min width minus 20). The
     * left margin of 35 is an HBox constraint and only applies when the parent is an HBox.
     */
    private static <T extends ButtonBase> T customize(T button, boolean withLeftMargin) {
        button.setId("button");
        button.setMinSize(80d, 80d);
        button.setMaxSize(button.getMinHeight(), button.getMinHeight());
        ImageView graphic = (ImageView) button.getGraphic();
        graphic.fitWidthProperty().bind(button.minWidthProperty().add(-20d));
        graphic.fitHeightProperty().bind(graphic.fitWidthProperty());
        if (withLeftMargin) {
            setMargin(button, new Insets(0d, 0d, 0d, 35d));
        }
        return button;
    }

    /**
     * Shows one entry of values and, unless read-only, flanks it with down and up buttons stepping
     * observer to the previous or next entry. It listens to observer, so arrows and display follow
     * every change, whoever makes it. Subclasses supply the display node and the drawing.
     */
    abstract static class AbstractSelectionPane<T, D extends Node> extends StackPane implements ChangeListener<T> {

        protected List<T> values;

        /**
         * Both stay null for a read-only pane.
         */
        protected Button up, down;

        protected D display;

        protected AbstractSelectionPane(boolean withLeftMargin, int width, WritableValue<T> observer, List<T> values, boolean readOnly) {
            this.values = values;
            if (!readOnly) {
                down = customize(button(Util.image("buttons/down.png"), null, new OnClickProperty(event -> {
                    // Clicks are ignored while the display is mid-animation, that is, its Y scale
                    // is not exactly 1. If the current value is missing from values, indexOf gives
                    // -1: down does nothing and up jumps to the first entry.
                    if (display.getScaleY() == 1d) {
                        int index = values.indexOf(observer.getValue());
                        if (index > 0) {
                            observer.setValue(values.get(index - 1));
                        }
                    }
                    return null;
                })), withLeftMargin);
                up = customize(button(Util.image("buttons/up.png"), null, new OnClickProperty(event -> {
                    if (display.getScaleY() == 1d) {
                        int index = values.indexOf(observer.getValue());
                        if (index < values.size() - 1) {
                            observer.setValue(values.get(index + 1));
                        }
                    }
                    return null;
                })), false);
            }
            setId("label");
            setAlignment(Pos.CENTER);
            // The preferred size is set before createDisplay runs, because subclasses read
            // getPrefWidth there.
            setPrefSize(width, 70d);
            setPadding(new Insets(4d, 0, 6d, 0));
            // Without buttons the left margin goes on the pane itself rather than on the down
            // button.
            if (readOnly && withLeftMargin) {
                HBox.setMargin(this, new Insets(0d, 0d, 0d, 35d));
            }

            // Runs inside the superclass constructor, before any subclass field initializer, so
            // createDisplay and the first display call cannot rely on those fields yet.
            display = createDisplay();
            getChildren().add(display);
            ((ObservableValue<T>) observer).addListener(this);
            // Passing null as before makes the first call always draw the value.
            changed((ObservableValue<T>) observer, null, observer.getValue());
        }

        @Override
        public synchronized void changed(ObservableValue<? extends T> property, T before, T after) {
            if (up != null && down != null) {
                int index = values.indexOf(after);
                up.setDisable(index == values.size() - 1);
                down.setDisable(index == 0);
            }
            if (!after.equals(before)) {
                display(after);
            }
        }

        /**
         * Appends down, this pane and up to parent, in that order.
         */
        public void addToParent(HBox parent) {
            if (down != null) {
                parent.getChildren().add(down);
            }
            parent.getChildren().add(this);
            if (up != null) {
                parent.getChildren().add(up);
            }
        }

        protected abstract D createDisplay();

        protected abstract void display(T value);

        /**
         * Squeezes the display vertically to nothing and runs onChange while it is invisible. Then
         * it replays the same transition with the reversed interpolator to open it again. Clearing
         * onFinished stops that second run from starting a third.
         */
        protected synchronized void animateDisplayChange(EventHandler<ActionEvent> onChange) {
            ScaleTransition scale = scaleTransition();
            scale.setNode(display);
            scale.setOnFinished(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent event) {
                    onChange.handle(event);
                    scale.setInterpolator(Util.reverse(scale.getInterpolator()));
                    scale.setOnFinished(null);
                    scale.play();
                }
            });
            scale.play();
        }

        /**
         * 150 ms vertical squeeze from scale 1 to 0; the width stays unchanged.
         */
        protected final ScaleTransition scaleTransition() {
            ScaleTransition scale = new ScaleTransition(Duration.millis(150));
            scale.setFromX(1d);
            scale.setToX(1d);
            scale.setFromY(1d);
            scale.setToY(0d);
            scale.setInterpolator(Util.SINUS);
            return scale;
        }
    }

    /**
     * Steps through the given look and feels, showing each one's coin beneath its cell image.
     */
    private static class LookAndFeelSelectionPane extends AbstractSelectionPane<CellPaneLookAndFeel, StackPane> {

        public LookAndFeelSelectionPane(Steerage steerage, List<CellPaneLookAndFeel> values) {
            super(true, 70, steerage.getCellsLaf(), values, false);
        }

        @Override
        protected StackPane createDisplay() {
            StackPane display = new StackPane();
            display.setAlignment(Pos.CENTER);
            // Two stacked views, each 60 square for the pane width of 70; index 0 holds the coin
            // and index 1, drawn on top, the cell image.
            for (int i = 0; i < 2; i++) {
                ImageView imageView = new ImageView();
                imageView.setFitWidth(this.getPrefWidth() - 10);
                imageView.setFitHeight(imageView.getFitWidth());
                display.getChildren().add(imageView);
            }
            return display;
        }

        @Override
        protected synchronized void display(CellPaneLookAndFeel laf) {
            // The first display runs from the superclass constructor before the pane has a parent,
            // so only later changes request a garbage collection.
            if (this.getParent() != null) {
                System.gc();
            }
            animateDisplayChange(event -> {
                ((ImageView) display.getChildren().get(0)).setImage(laf.coin(Util.randomPlayer()));
                ((ImageView) display.getChildren().get(1)).setImage(laf.cell.get());
            });
        }
    }

    /**
     * Box with spacing 5. parentMenu is the config parent for the two config menus and the menu
     * itself otherwise, so it is never null.
     */
    private static class Menu extends HBox {

        private Menu parentMenu;

        public Menu() {
            this(null);
        }

        public Menu(Menu parentMenu) {
            super(5d);
            this.parentMenu = parentMenu == null ? this : parentMenu;
        }

    }
    private static class TextSelectionPane<T> extends AbstractSelectionPane<T, Text> {

        /**
         * Shows toString and an empty string for null; callers may replace it, as the opponent
         * pane does.
         */
        public Function<T, String> valueToString = value -> value == null ? "" : value.toString();

        public TextSelectionPane(boolean withLeftMargin, int width, WritableValue observer, List<T> values, boolean readOnly) {
            super(withLeftMargin, width, observer, values, readOnly);
        }

        @Override
        public synchronized void changed(ObservableValue<? extends T> property, T before, T after) {
            if (up != null && down != null) {
                int index = values.indexOf(after);
                up.setDisable(index == values.size() - 1);
                down.setDisable(index == 0);
            }
            if (!after.equals(before)) {
                display(after);
            }
        }

        @Override
        protected Text createDisplay() {
            return Util.text("");
        }

        @Override
        protected void display(T value) {
            animateDisplayChange(event -> display.setText(valueToString.apply(value)));
        }
    }

    /**
     * Shows the win count as a row of coins, one per count up to the last entry of values; coins
     * at or above the current count are squeezed out.
     */
    private static class WinCountSelectionPane extends AbstractSelectionPane<Integer, StackPane> {

        /**
         * Image of the first coin, to which every other coin's image is bound, so one set repaints
         * all. It is assigned from createDisplay during the superclass constructor; an initializer
         * here would run afterwards and overwrite it.
         */
        private ObjectProperty<Image> imageProperty;

        public WinCountSelectionPane(Steerage steerage, List<Integer> values, boolean readOnly) {
            super(true, 240, (WritableValue) steerage.getCellWinCount(), values, readOnly);
        }

        @Override
        protected StackPane createDisplay() {
            StackPane display = new StackPane();
            display.setAlignment(Pos.CENTER_LEFT);
            double fitWidth = 60d;
            // The last entry of values sets the number of coins.
            int coinCount = values.get(values.size() - 1);
            // Spreads the coins over the width 240 minus one coin: with a last entry of 6, space
            // is (240 - 60) / 6 = 30 and the offsets run 15, 45, … 165.
            double space = (getPrefWidth() - fitWidth) / coinCount;
            for (int i = 0; i < coinCount; i++) {
                ImageView coin = new ImageView();
                coin.setFitWidth(fitWidth);
                coin.fitHeightProperty().bind(coin.fitWidthProperty());
                coin.setTranslateX((i + 0.5) * space);
                if (imageProperty == null) {
                    imageProperty = coin.imageProperty();
                } else {
                    coin.imageProperty().bind(imageProperty);
                }
                display.getChildren().add(coin);
            }
            return display;
        }

        public void applyCoinImage(Image image) {
            // Swaps the shared image while the whole display is squeezed.
            animateDisplayChange(event -> imageProperty.set(image));
        }

        @Override
        protected synchronized void display(Integer value) {
            // Coins below value are shown and the rest hidden, animating only those whose state
            // changes. With six coins all shown and value 4, coins 0 to 3 are skipped and 4 and 5
            // squeeze out. Then value 5 expands coin 4 and skips coin 5.
            List<Node> coins = display.getChildren();
            for (int i = 0; i < coins.size(); i++) {
                Node coin = coins.get(i);
                ScaleTransition scale = scaleTransition();
                // A coin mid-animation has a scale other than exactly 0 and is treated as shown.
                if (i < value && coin.getScaleY() == 0d) {
                    scale.setInterpolator(Util.reverse(scale.getInterpolator()));
                } else if (i < value || coin.getScaleY() == 0d) {
                    continue;
                }
                scale.setNode(coin);
                scale.play();
            }
        }
    }
}
