/*
 * Static helpers shared by the JavaFX views: classpath resource lookup, image and sound caches
 * keyed by name, fonts, colors and effects, custom interpolators, styled text nodes, a
 * banner-message animation, and delay helpers built from PauseTransition. image and sound create
 * each resource once and return the cached instance afterwards. A missing image is cached as the
 * 1x1 NO_IMAGE placeholder.
 */
package de.fenravex.clic.gui.fx;

import de.fenravex.clic.Player;
import de.fenravex.clic.gui.Participant;
import de.fenravex.clic.gui.Rank;
import de.fenravex.clic.gui.Sound;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.DoubleFunction;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.media.AudioClip;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Duration;

public abstract class Util {

	private static final Map<String, Image> IMAGES = new HashMap<>();
	
	private static final Map<String, Sound> SOUNDS = new HashMap<>();
	
	/**
	 * A 1x1 blank image, used for missing images and for unknown star colors.
	 */
	public static final Image NO_IMAGE = new WritableImage(1, 1);
	
	public static final Paint BACKGROUND = new LinearGradient(0, 0, 0, 1, true,
			CycleMethod.NO_CYCLE, new Stop[] { new Stop(0, Color.web("#8A4633")),
					new Stop(0.2, Color.web("#c19e67")), new Stop(0.4, Color.web("#f0e8ba")),
					new Stop(1, Color.web("#ecda16")) });


	public static final Color BROWN = Color.web("#773c2c");
	
	public static final Font TEXT_FONT = Font.loadFont(resourceStream("fonts/comic_sans_ms_bold.ttf"), 49),
	MESSAGE_FONT = Font.loadFont(resourceStream("fonts/janda_manatee_solid.ttf"), 140);

	public static final Effect TEXT_SHADOW = new DropShadow(30, 18, 12, Color.web("#999999"));

	public static ExecutorService THREAD_POOL = Executors.newWorkStealingPool();

	public static final Random RANDOM = new Random();

	/**
	 * Eases out along a quarter sine: 0.5 maps to 0.707 and 1 to 1.
	 */
	public static final Interpolator SINUS = interpolator(
			fract -> Math.sin(fract * Math.PI / 2));

	/**
	 * Resolves relative to this class's package unless the path starts with a slash.
	 */
	public static URL resource(String relativeToClasspath) {
		return Util.class.getResource(relativeToClasspath);
	}

	public static InputStream resourceStream(String relativeToClasspath) {
		return Util.class.getResourceAsStream(relativeToClasspath);
	}
	
	public static Image image(final String relativeToImages) {
		// A missing resource is cached as NO_IMAGE as well, so later calls with the same key skip
		// the lookup.
		return IMAGES.computeIfAbsent(relativeToImages,
				key -> Optional.ofNullable(resource("images/" + key))
						.map(url -> new Image(url.toExternalForm())).orElse(Util.NO_IMAGE)
		);
	}

	public static Sound sound(String key) {
		return SOUNDS.computeIfAbsent(key, val -> {
			// Keys starting with click get a MediaPlayer cut off after 100 ms; stopping it at end
			// of media rewinds it, so the next play starts from the beginning.
			if (val.startsWith("click")) {
				MediaPlayer player = new MediaPlayer(
						new Media(Util.resource("sound/" + val + ".mp3")
								.toExternalForm()));
				player.setOnEndOfMedia(() -> {
					player.stop();
				});
				player.setStopTime(Duration.millis(100));
				return new Sound() {
					@Override
					public void pause() {
						player.pause();
					}

					@Override
					public void play() {
						player.play();
					}

					@Override
					public void stop() {
						player.stop();
					}
				};
			} else {
				// Other keys use an AudioClip, which has no pause, so pause stops the clip.
				AudioClip audioClip = new AudioClip(Util.resource(
						"sound/" + val + ".mp3").toExternalForm());
				return new Sound() {
					@Override
					public void pause() {
						stop();
					}

					@Override
					public void play() {
						audioClip.play();
					}

					@Override
					public void stop() {
						audioClip.stop();
					}
				};
			}
		});
	}

	public static String user() {
		return prop("user.name", "Spieler");
	}

	public static String prop(final String key, final String _default) {
		return System.getProperty(key, _default);
	}

	public static Player randomPlayer() {
		// Picks one of the first two Player constants with equal chance.
		return Player.values()[RANDOM.nextInt(2)];
	}

	public static Interpolator interpolator(final DoubleFunction<Double> interpolation) {
		return new Interpolator() {
			@Override
			public final double curve(final double fract) {
				return interpolation.apply(fract);
			}
		};
	}

	/**
	 * Flips the output only: the curve runs from 1 down to 0 over the same time span.
	 */
	public static Interpolator reverse(final Interpolator interpolator) {
		return interpolator(fract -> 1 - interpolator.interpolate(0d, 1d,
				fract));
	}

	/**
	 * Mirrors the curve in time and output: with SINUS at 0.25 the result is 1 - 0.924 = 0.076.
	 */
	public static Interpolator inverse(final Interpolator interpolator) {
		return interpolator(fract -> 1 - interpolator.interpolate(0d, 1d,
				1 - fract));
	}

	public static Text text(final String text) {
		Text node = new Text(text);
		node.setFont(TEXT_FONT);
		InnerShadow innerShadow = new InnerShadow();
		innerShadow.setOffsetX(4);
		innerShadow.setOffsetY(4);
		innerShadow.setColor(BROWN);
		node.setEffect(innerShadow);
		return node;
	}

	public static Text message(final String text) {
		Text node = new Text(text);
		node.setFont(MESSAGE_FONT);
		node.setFill(BACKGROUND);
		node.setStroke(BROWN);
		node.setStrokeWidth(3);
		return node;
	}

	public static void animateMessageDisplay(final CellPane cells, final String message, final boolean jumping,
			final EventHandler onFinished) {
		Pane scenePane = (Pane) cells.getScene().lookup("#scenePane");
		Text text = message(message);
		text.setEffect(TEXT_SHADOW);
		text.setOpacity(0);
		scenePane.getChildren().add(text);
		Bounds cellsBounds = cells.getBoundsInLocal();
		// The banner is placed 0.382 of the pane's height above the pane's own vertical offset.
		double transY = cells.getTranslateY() - 0.382 * cellsBounds.getHeight();
		text.setTranslateY(transY);
		Interpolator interpolator = new Interpolator() {
			@Override
			protected double curve(final double fract) {
				// When jumping, each evaluation rescales the offset by a decaying bounce factor: 7
				// at the start, about 3.12 at 0.25 (1 + 6 * 0.5 * cos(pi/4)) and 1 at the end, so
				// the text settles at transY.
				if (jumping) {
					text.setTranslateY(transY * (1 + (6 * (1 - Math.sqrt(fract)) * Math
							.abs(Math.cos(fract * fract * 4 * Math.PI)))));
				}
				// Opacity reaches 1 within the first quarter of the display and then holds.
				return fract < 0.25 ? Interpolator.EASE_BOTH.interpolate(0, 1,
						fract / 0.25) : 1d;
			}
		};
		// Jumping messages stay 4000 ms, others 2400 ms, while the cell pane dims to 0.7.
		Animation displayMessage = new Timeline(
				new KeyFrame(Duration.millis(jumping ? 4000 : 2400),
						new KeyValue(text.opacityProperty(), 1, interpolator),
						new KeyValue(cells.opacityProperty(), 0.7, SINUS)));
		// A zero-length pause carries onFinished, so the callback fires between display and
		// removal, before the text fades out.
		Animation afterDisplay = new PauseTransition(Duration.ZERO);
		if (onFinished != null) {
			afterDisplay.setOnFinished(event -> onFinished.handle(event));
		}
		// Removal fades the text while scaling it to 4x, restores full pane opacity and removes
		// the text from the scene pane after 600 ms.
		Animation removeMessage = new Timeline(
				new KeyFrame(Duration.millis(600), event -> {
					scenePane.getChildren().remove(text);
				}, new KeyValue(text.opacityProperty(), 0, SINUS),
						new KeyValue(text.scaleXProperty(), 4),
						new KeyValue(text.scaleYProperty(), 4),
						new KeyValue(cells.opacityProperty(), 1)));
		// The sequence is started later on the JavaFX application thread.
		Platform.runLater(
				() -> new SequentialTransition(displayMessage, afterDisplay,
						removeMessage).play());
	}

	/**
	 * Returns the animation unplayed; the caller must call play(), and worker runs when the pause
	 * ends.
	 */
	public static Animation delayed(final Duration delay, final Runnable worker) {
		Animation animation = new PauseTransition(delay);
		animation.setOnFinished(event -> worker.run());
		return animation;
	}

	public static Animation delayed(final Duration delay,
			final Animation animation) {
		// Plays the given animation after the pause; here too the caller must play the returned
		// sequence.
		return new SequentialTransition(new PauseTransition(delay), animation);
	}

	public static Image starImage(final Participant participant) {
		Rank rank = participant.getRank();
		// Bronze, Silver and Gold map to their star images; any other color yields NO_IMAGE.
		switch (rank.getColor()) {
		case Bronze:
			return image("star_bronze.png");
		case Silver:
			return image("star_silver.png");
		case Gold:
			return image("star_gold.png");
		default:
			return Util.NO_IMAGE;
		}
	}
}
