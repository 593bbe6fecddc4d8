/*
 * Plays the end-of-match sequence on the cell pane and then ends the animation. When it starts, it
 * chooses between ending at once for a demo match, a cancellation message, a half-time message or
 * the final result. The final result is a single Timeline that shows the outcome message, and can
 * add spinning winning coins and a rank star with a fanfare. The outcome is judged from the home
 * user's side of the current duel's score.
 */
package de.fenravex.clic.gui.fx;

import de.fenravex.clic.Player;
import de.fenravex.clic.gui.Cell;
import de.fenravex.clic.gui.Participant;
import de.fenravex.clic.gui.Rank;
import de.fenravex.clic.gui.Sound;
import de.fenravex.clic.gui.animation.AbstractAnimation;
import de.fenravex.clic.gui.play.Scoring;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import kotlin.Unit;

public class MatchFinishedAnimator extends AbstractAnimation {

  private static final String CANCEL_MESSAGE = "Oh wie schade ... ";
  private static final String HALF_TIME_MESSAGE = "Halbzeit ...";
  private static final String WON_MESSAGE = "Gewonnen !!!";
  private static final String LOST_MESSAGE = "Leider verloren ...";
  private static final String DRAW_MESSAGE = "Unentschieden ...";

  public MatchFinishedAnimator(CellPane cellPane, MatchResult result, Scoring scoring) {

    Scoring.Scorer scorer = scoring.scorer(scoring.duel(scoring.playedCount()).participant(Player.YELLOW));
    boolean isDemoMatch = scorer.matchType().isDemoMatch();
    // Compares the home user's scorer with its opponent, whichever of the two is the home user: a
    // positive value means the home user leads, and zero means a tie.
    int scoreCompare = Optional.of(scorer.participant() == Participant.HomeUser.INSTANCE ? scorer : scorer.opponent()).map(homeScorer -> homeScorer.compareTo(homeScorer.opponent())).get();

    Runnable playAdditionalSound = () -> Util.sound(Arrays.asList(scoreCompare > 0 ? new String[]{"oouh", "aaah"} : new String[]{"oooh", "laugh"}).get(Util.RANDOM.nextInt(2))).play();

    addOnAnimationStartListener(animation -> {

      // A demo match ends immediately, with no sound or message.
      if (isDemoMatch) {
        end();
      } else {

        if (result.getResult().isMatchCancelled()) {

          scoring.getScorePanes().hide(true, () -> Unit.INSTANCE);
          Util.sound("match_cancelled").play();

          // In a rank match, cancelling while behind is shown as a loss.
          Util.animateMessageDisplay(cellPane, scoreCompare < 0 && scoring.getMatchType().isRankMatch() ? LOST_MESSAGE : CANCEL_MESSAGE, false, event -> end());

        } else if (!scorer.isScoringCompleted()) {

          playAdditionalSound.run();
          Util.sound("clapping").play();
          Util.animateMessageDisplay(cellPane, HALF_TIME_MESSAGE, false, event -> end());
          scoring.getScorePanes().hide(true, () -> Unit.INSTANCE);

        } else {

          playAdditionalSound.run();
          Util.sound(scoreCompare < 0 ? "match_lost" : (scoreCompare == 0 ? "clapping" : "match_win")).play();

          Timeline timeline = new Timeline();
          // Total timeline length in seconds; the outcome message appears after one sixth of it,
          // about 0.92 s.
          double animationScale = 5.5;

          timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(animationScale / 6), "message", (event) -> {
            cellPane.clear();
            Util.animateMessageDisplay(cellPane, scoreCompare < 0 ? LOST_MESSAGE : (scoreCompare == 0 ? DRAW_MESSAGE : WON_MESSAGE), scoreCompare > 0, null);
            scoring.getScorePanes().hide(false, () -> Unit.INSTANCE);
          }, Collections.EMPTY_SET));

          if (result.isWinner()) {
            //animate win
            Collection<ImageView> winCoins = new ArrayList<>();
            Collection<KeyValue> keyValues = new ArrayList<>();

            Image image = cellPane.lookAndFeel().coin(result.getWinner());

            // If the function serves as the curve from the start rotation 0 to 360, each coin
            // turns 8.25 times over the timeline.
            Interpolator rotateInterpolator = Util.interpolator(fract -> Interpolator.LINEAR.interpolate(0, 8.25D, fract));
            // The curve oscillates for the first 90% and reaches -1 at 0.9, because sin(5.5π) is
            // -1; it then falls linearly to -2. Scaling from 1 towards 1.5, a curve of -2 gives 1
            // + 0.5 × -2 = 0, so the coins shrink to nothing at the end.
            Interpolator scaleInterpolator = Util.interpolator(fract -> {
              if (fract < 0.9D) {
                return Math.sin(fract / 0.9D * animationScale * Math.PI);
              }
              return Interpolator.LINEAR.interpolate(-1D, -2D, (fract - 0.9D) / 0.1D);
            });

            for (Cell winCell : result.getWinningCells()) {
              ImageView winCoin = new ImageView(image);
              winCoins.add(winCoin);

              winCoin.setTranslateX(cellPane.translateX(image, winCell.getCol()));
              winCoin.setTranslateY(cellPane.translateY(image, winCell.getRow()));
              cellPane.getChildren().add(winCoin);

              keyValues.add(new KeyValue(winCoin.rotateProperty(), 360, rotateInterpolator));
              keyValues.add(new KeyValue(winCoin.scaleXProperty(), 1.5D, scaleInterpolator));
              keyValues.add(new KeyValue(winCoin.scaleYProperty(), 1.5D, scaleInterpolator));
            }

            // The winning-coin overlays are removed once the timeline reaches its end.
            timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(animationScale), "winCoins", given -> cellPane.getChildren().removeAll(winCoins), keyValues));
          }

          if (scoreCompare > 0 && scoring.getMatchType().isRankMatch()) {
            //animate outstanding rank achieved
            Image starImage = Util.starImage(Participant.HomeUser.INSTANCE);
            ImageView star = new ImageView(starImage);
            Bounds cellsBounds = cellPane.getBoundsInLocal();

            // Lifts the star by 0.382 times the larger of the pane's height and the star's height.
            star.setTranslateY(-1D * 0.382D * Math.max(cellsBounds.getHeight(), starImage.getHeight()));
            star.setOpacity(0);

            cellPane.getChildren().add(star);

            // The opacity curve sin(f²π) rises and falls back to 0 while the star grows to 2.4
            // times its size, so it fades out before it is removed.
            timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(animationScale), "star", given -> cellPane.getChildren().remove(star), new KeyValue[]{new KeyValue(star.opacityProperty(), 0.6D, Util.interpolator(fract -> Math.sin(fract * fract * Math.PI))), new KeyValue(star.scaleXProperty(), 2.4D), new KeyValue(star.scaleYProperty(), 2.4D)}));

            Rank rank = Participant.HomeUser.INSTANCE.getRank();
            Sound fanfare;
            // The fanfare depends on the home user's rank: a rank with no precursor gets the final
            // fanfare, otherwise the rank colour chooses gold, silver or bronze.
            if (rank.getPrecursor() == Rank.None.INSTANCE) {
              fanfare = Util.sound("fanfare_final");
            } else if (rank.getColor() == Rank.Color.Gold) {
              fanfare = Util.sound("fanfare_gold");
            } else if (rank.getColor() == Rank.Color.Silver) {
              fanfare = Util.sound("fanfare_silver");
            } else {
              fanfare = Util.sound("fanfare_bronze");
            }

            //play the fanfare once the timeline has been started
            Platform.runLater(() -> fanfare.play());
          }

          // The sequence ends only after the whole timeline, including the win and star key
          // frames, has run.
          timeline.setOnFinished(event -> end());
          timeline.play();
        }
      }

      return Unit.INSTANCE;
    });
  }
}
