/*
 * Shows two score panes: one for the default beginner's participant in a duel and one for that
 * participant's opponent. Each pane holds rank stars, a display name and coin icons for points.
 * update refills both panes from a Scoring, while show and hide grow or collapse them vertically
 * and report completion only through the second pane.
 */
package de.fenravex.clic.gui.fx;

import de.fenravex.clic.Player;
import de.fenravex.clic.gui.ActionChain;
import de.fenravex.clic.gui.Participant;
import de.fenravex.clic.gui.play.Scoring;

import java.util.Optional;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.ReadOnlyProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Duration;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class ScorePanes implements de.fenravex.clic.gui.play.ScorePanes {

	private ReadOnlyProperty<CellPaneLookAndFeel> laf;

	/**
	 * Visualization
	 */
	public final ScorePane[] scorePanes = { new ScorePane(), new ScorePane() };

	/**
	 * Creates two score-panes, from player view: my score, opponent score
	 */
	public ScorePanes(final ReadOnlyProperty<CellPaneLookAndFeel> laf) {
		this.laf = laf;
	}

	@Override
	public de.fenravex.clic.gui.play.ScorePanes update(final Scoring scoring, final int duelIdx) {
		Scoring.Scorer userScorer = scoring.scorer(scoring.duel(duelIdx).participant(
				Player.defaultBeginner()));
		scorePanes[0].update(userScorer, laf.getValue());
		scorePanes[1].update(userScorer.opponent(), laf.getValue());
		return this;
	}

	@Override
	public void show(final Function0<Unit> onFinished) {
		scorePanes[0].show(event -> { /* do nothing */});
		// onFinished is tied to the second pane alone; the first pane's completion is not awaited.
		scorePanes[1].show(event -> {
			onFinished.invoke();
		});
	}

	@Override
	public void hide(boolean fast, Function0<Unit> onFinished) {
		scorePanes[0].hide(fast, event -> { /* do nothing */});
		scorePanes[1].hide(fast, event -> {
			onFinished.invoke();
		});
	}

	public static class ScorePane extends VBox {

		private ActionChain actions = new ActionChain();

		private HBox starsBox;

		private Text playerName;

		private HBox scoreBox;
		
		public Runnable onUpdate = null;

		private ScorePane() {
			super(9);
			setAlignment(Pos.TOP_CENTER);
			setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
			setEffect(Util.TEXT_SHADOW);
			// Starts collapsed to zero height; show scales it up to 1 and hide back to 0.
			setScaleY(0);
			starsBox = new HBox(5);
			starsBox.setAlignment(Pos.CENTER);
			getChildren().add(starsBox);
			playerName = Util.text("");
			getChildren().add(playerName);
			scoreBox = new HBox(10);
			scoreBox.setAlignment(Pos.CENTER);
			getChildren().add(scoreBox);
		}

		public void update(final Scoring.Scorer scorer, final CellPaneLookAndFeel laf) {
			Participant participant = scorer.participant();
			starsBox.getChildren().clear();
			Image starImage = Util.starImage(participant);
			int stars = participant.getRank().getStars();
			for (int i = 0; i < stars; i++) {
				ImageView star = new ImageView(starImage);
				star.setFitHeight(36);
				// Stars are 36 pixels high, with the width kept in the star image's aspect ratio.
				star.setFitWidth(star.getFitHeight() * starImage.getWidth()
						/ starImage.getHeight());
				starsBox.getChildren().add(star);
			}
			playerName.setText(participant.getDisplayName());
			scoreBox.getChildren().clear();
			// Coin icons are as wide as the name text's font size, with the height following each
			// coin image's aspect ratio.
			double textSize = playerName.getFont().getSize();
			for (Scoring.Score score : scorer.scores()) {
				Image image = laf.coin(score.getPlayer());
				// Each score gets exactly two coin icons, opaque for earned points and faded to
				// 0.1 otherwise, so 1 point shows one solid and one faint coin.
				for (int i = 0; i < 2; i++) {
					ImageView matchPoint = new ImageView(image);
					matchPoint.setFitWidth(textSize);
					matchPoint.setFitHeight(textSize * image.getHeight()
							/ image.getWidth());
					matchPoint.setOpacity(i < score.getPoints() ? 1 : 0.1);
					scoreBox.getChildren().add(matchPoint);
				}
			}
			if (onUpdate != null) {
				onUpdate.run();
			}
		}

		public void show(final EventHandler<ActionEvent> onFinished) {
			hideOrShow(1f, 1500, onFinished);
		}

		public void hide(final boolean fast, final EventHandler<ActionEvent> onFinished) {
			hideOrShow(0f, fast ? 500 : 1500, onFinished);
		}

		private void hideOrShow(final float toScaleY, final long durationMillis,
				final EventHandler<ActionEvent> onFinished) {
			// Scaling is pushed onto this pane's ActionChain rather than played directly; the
			// finish handler calls processAction only after the caller's handler has run.
			actions.pushAction(() -> {
				// 30 is the timeline's target frame rate.
				Timeline timeline = new Timeline(30,
						new KeyFrame(Duration.millis(durationMillis), event -> {
							Optional.ofNullable(onFinished).ifPresent(handler -> handler.handle(event));
							actions.processAction();
						}, new KeyValue(scaleYProperty(), toScaleY)));
				timeline.play();
				return Unit.INSTANCE;
			});
		}
	}
}
