/*
 * Bridges the match logic to the JavaFX board: each match step (placing, removing or swapping
 * coins, showing hints, finishing a move) is animated on the cell pane, and the supplied
 * completion callback is handed to processUIAction once the animation has finished. Steps with
 * several coins start a Counter at the coin count, decrement it as each coin finishes, and
 * register the completion for value zero. coinsMap links match coins to their on-screen coins, so
 * a coin created while a move is being chosen is later dropped rather than recreated. The running
 * plunger animation is kept in a field so that a match cancellation can stop it.
 */
package de.fenravex.clic.gui.fx;

import de.fenravex.clic.Player;
import de.fenravex.clic.gui.Cell;
import de.fenravex.clic.gui.HelpType;
import de.fenravex.clic.gui.Lifecycle;
import de.fenravex.clic.gui.Steerage;
import de.fenravex.clic.gui.match.Assistant;
import de.fenravex.clic.gui.match.Match;
import de.fenravex.clic.gui.match.PlungerMove;
import de.fenravex.clic.gui.match.TrapdoorMove;
import de.fenravex.clic.util.Counter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class MatchAssistant extends Assistant {

  private static final Logger log = Logger.getLogger(MatchAssistant.class.getName());

  private CellPane cellPane;
  private Steerage<CellPaneLookAndFeel> steerage;
  private int soundCounter = 0;
  private Map<Match.Coin, CellPane.Coin> coinsMap = new HashMap<>();
  private PlungerAnimator plungerAnimator = null;

  private static final Image WARN_IMAGE = Util.image("attention.png");
  private static final Image STOP_IMAGE = Util.image("stop.png");

  /**
   * Registers a listener so that a running plunger animation is cancelled as soon as the match is
   * flagged as cancelled.
   */
  public MatchAssistant(Lifecycle lifecycle, Steerage<CellPaneLookAndFeel> steerage, CellPane cellPane) {
    super(lifecycle);
    this.cellPane = cellPane;
    this.steerage = steerage;

    isMatchCancelled().addListener((observable, oldValue, newValue) -> {
      if (newValue && plungerAnimator != null) {
        plungerAnimator.cancel();
      }
    });
  }

  @Override
  public boolean onUiThread() {
    return Platform.isFxApplicationThread();
  }

  @Override
  public void runOnNonUIThread(final long startDelayed, final Function0<Unit> action) {
    if (action != null) {
      Util.THREAD_POOL.execute(() -> {
        if (startDelayed > 0) {
          synchronized (MatchAssistant.this) {
            try {
              MatchAssistant.this.wait(startDelayed);
            } catch (InterruptedException interruptedException) {
              log.log(Level.SEVERE, "Thread interrupted", interruptedException);
            }
          }
        }
        action.invoke();
      });
    }
  }

  @Override
  public void runOnUIThread(final long startDelayed, final Function0<Unit> action) {
    if (action != null) {
      Platform.runLater(() -> {
        if (startDelayed <= 0) {
          action.invoke();
        } else {
          PauseTransition delay = new PauseTransition(Duration.millis(startDelayed));
          delay.setOnFinished(given -> action.invoke());
          delay.play();
        }
      });
    }
  }

  @Override
  public void attachCoins(Collection<Match.Coin> coins, final Function0<Unit> onFinished) {
    Counter counter = new Counter(coins.size());
    counter.addDoOnValue(0, value -> processUIActionUnit(onFinished));

    //counts down each time the pane reports an attached coin
    cellPane.getCallback().setCoinAttachedListener(coin -> counter.dec());

    List<Match.Coin> sortedCoins = new ArrayList<>(coins);
    // Orders by row, then column: a coin at row 0, column 3 comes before one at row 1, column 0.
    Collections.sort(sortedCoins, (first, second) -> (first.getCell().getRow() != second.getCell().getRow())
            ? first.getCell().getRow() - second.getCell().getRow()
            : first.getCell().getCol() - second.getCell().getCol());

    for (Match.Coin matchCoin : sortedCoins) {
      if (isMatchCancelled().get()) {
        // On cancellation the counter is forced to zero so that the completion still runs and the
        // match is not left waiting.
        counter.setValue(0);
        return;
      }

      CellPane.Coin uiCoin = coinsMap.get(matchCoin);
      // A coin not yet on screen is created and attached in place; one created earlier while a
      // move was chosen is dropped into its cell instead.
      if (null == uiCoin) {
        uiCoin = cellPane.newCoin(matchCoin.getPlayer());
        coinsMap.put(matchCoin, uiCoin);
        uiCoin.attach(matchCoin.getCell().getCol(), matchCoin.getCell().getRow());
      } else {
        uiCoin.drop(matchCoin.getCell().getCol(), matchCoin.getCell().getRow());
      }
    }
  }

  @Override
  public void detachCoins(Collection<Match.Coin> coins, Match.Move context, final Function0<Unit> onFinished) {
    if (context instanceof PlungerMove) {
      // Kept in a field so that the cancellation listener set up in the constructor can stop it.
      plungerAnimator = new PlungerAnimator(cellPane, coins);
      plungerAnimator.addOnAnimationEndListener(animation -> processUIActionUnit(onFinished));
      plungerAnimator.start(0);
    } else {
      if (context instanceof TrapdoorMove) {
        Util.sound("magic").play();
      }
      Counter counter = new Counter(coins.size());
      counter.addDoOnValue(0, value -> processUIActionUnit(onFinished));

      for (final Match.Coin matchCoin : coins) {
        Cell cell = matchCoin.getCell();
        // A coin without a cell is looked up in coinsMap and detached at once, without waiting for
        // an animation.
        if (null == cell) {
          Optional.ofNullable(coinsMap.get(matchCoin)).ifPresent(uiCoin -> {
            uiCoin.detach();
            counter.dec();
          });
        } else {
          CellPane.Coin coin = cellPane.cell(cell.getCol(), cell.getRow()).coin();
          if (null != coin) {
            coin.detach(given -> counter.dec());
          } else {
            // An empty cell counts as done immediately, so the counter can still reach zero.
            counter.dec();
          }
        }
      }
    }
  }

  @Override
  public void startPlayingCoinForKI(Match.Coin coin) {
    cellPane.getCallback().reset();
    startPlayingCoin(coin, coin.getPlayer() == Player.defaultBeginner() ? cellPane.columnCount() - 1 : 0);
  }

  @Override
  public void startPlayingCoinForUser(Match.Coin coin, Collection<Integer> selectableCols, final Function1<? super Integer, Unit> onSelected) {
    steerage.getSaveMatch().set(true);
    // Only a selectable column takes the click, and only the first one: the listener is removed.
    cellPane.getCallback().reset().setColumnSelectionListener(col -> {
      if (selectableCols.contains(col)) {
        cellPane.getCallback().setColumnSelectionListener(null);
        onSelected.invoke(col);
      }
    });
    // The coin first points at the middle column, e.g. column 3 when there are 7 columns.
    startPlayingCoin(coin, cellPane.columnCount() / 2);
  }

  private void startPlayingCoin(Match.Coin matchCoin, int targetCol) {
    Player player = matchCoin.getPlayer();
    CellPane.Coin uiCoin = cellPane.newCoin(player);
    // The match goes on once the coin has appeared, so a drop never precedes its column selection.
    uiCoin.appearOverColumn(player == Player.defaultBeginner() ? 0 : cellPane.columnCount() - 1,
            event -> {
              uiCoin.selectColumn(targetCol);
              processUIAction(null);
            });

    // Recorded so that a later attachCoins drops this coin instead of creating a second one.
    coinsMap.put(matchCoin, uiCoin);
  }

  @Override
  public void showHelp(Collection<? extends Pair<Cell, ? extends HelpType>> cells, final Function0<Unit> onFinished) {
    Counter counter = new Counter(cells.size());
    counter.addDoOnValue(0, value -> processUIActionUnit(onFinished));

    BiConsumer<Cell, Image> animateHelp = (cell, img) -> {
      ImageView help = new ImageView(img);
      help.setScaleX(0);
      help.setScaleY(0);
      help.setTranslateX(cellPane.translateX(img, cell.getCol()));
      help.setTranslateY(cellPane.translateY(img, cell.getRow()));
      cellPane.getChildren().add(help);

      //let events go through to the underlying cell
      help.addEventHandler(EventType.ROOT, event -> {
        Event.fireEvent(cellPane.cell(cell.getCol(), cell.getRow()), event);
        event.consume();
      });

      // Two auto-reversed cycles of 600 ms grow the image from 0 to full size and shrink it back
      // to 0, 1.2 s in all, before it is removed.
      ScaleTransition trans = new ScaleTransition(Duration.millis(600));
      trans.setFromX(0);
      trans.setFromY(0);
      trans.setToX(1);
      trans.setToY(1);
      trans.setCycleCount(2);
      trans.setAutoReverse(true);
      trans.setInterpolator(Util.SINUS);
      trans.setNode(help);

      trans.setOnFinished(given -> {
        cellPane.getChildren().remove(help);
        counter.dec();
      });

      trans.play();
    };

    for (Pair<Cell, ? extends HelpType> cell : cells) {
      HelpType help = cell.getSecond();
      // Stop and Warn have fixed images; any other hint is treated as a win hint and shows the
      // coin image of its player.
      Image image = help == HelpType.Stop.INSTANCE ? STOP_IMAGE
              : (help == HelpType.Warn.INSTANCE ? WARN_IMAGE : steerage.getCellsLaf().getValue().coin(((HelpType.Win) help).getPlayer()));
      animateHelp.accept(cell.getFirst(), image);
    }
  }

  @Override
  public void swapPlayer(Collection<Match.Coin> coins, Function0<Unit> onFinished) {
    Util.sound("exchange").play();

    Collection<Animation> animations = new ArrayList<>();
    Counter counter = new Counter();
    EventHandler<ActionEvent> reappeared = given -> counter.inc();

    for (Match.Coin matchCoin : coins) {
      CellPane.Coin coin = cellPane.cell(matchCoin.getCell().getCol(), matchCoin.getCell().getRow()).coin();
      if (coin != null) {
        animations.add(coin.scaleAnimation(false, given -> {
          coin.setPlayer(coin.player().opponent());
          coin.scaleAnimation(true, reappeared).play();
        }));
      }
    }

    // The target is registered after the loop because only then is the number of animations known.
    counter.addDoOnValue(animations.size(), value -> processUIActionUnit(onFinished));

    new ParallelTransition(animations.toArray(new Animation[animations.size()])).play();
  }

  @Override
  public void moveDone(Match.Move context, Match.Result gameFinished, Function0<Unit> onFinished) {
    log.info("moveDone()");
    steerage.getSaveMatch().set(false);

    if (!context.getMatchType().isDemoMatch()) {
      int progress = context.getProgress();
      // A sound plays only when progress reaches the scheduled value and the match has not ended.
      if (progress > 0 && progress == soundCounter && gameFinished == null) {
        Util.sound(Arrays.asList("aaah", "oooh", "laugh").get(Util.RANDOM.nextInt(3))).play();
      }
      // Reschedules 5 to 7 moves ahead: at progress 3 with counter 0, the next value is 8, 9 or
      // 10; reaching 8 plays a sound and reschedules to 13 to 15. A counter 8 or more ahead of
      // progress is also reset.
      if (soundCounter <= progress || soundCounter >= progress + 8) {
        soundCounter = progress + Util.RANDOM.nextInt(3) + 5;
      }
    }

    processUIAction(onFinished);
  }

  /**
   * Adapts processUIAction to the Unit-returning callbacks used by the Kotlin counter and animator
   * listeners.
   */
  private Unit processUIActionUnit(final Function0<Unit> onFinished) {
    processUIAction(onFinished);
    return Unit.INSTANCE;
  }

}
