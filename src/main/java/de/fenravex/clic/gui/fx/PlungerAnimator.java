/*
 * Animates a plunger sprite that hops across the cell pane and detaches the coins of the given
 * cells one at a time. When the animation starts, the plunger fades in above the middle column,
 * and proceedInsertion walks it in random hops toward a randomly chosen column. There, detachCoin
 * bounces in place once per coin, then picks the next column, until finalizeInsertion detaches any
 * leftovers, fades the plunger out and calls end(). Each hop's finish handler schedules the next
 * step, so hops run one after another.
 */
package de.fenravex.clic.gui.fx;

import de.fenravex.clic.gui.Cell;
import de.fenravex.clic.gui.animation.AbstractAnimation;
import de.fenravex.clic.gui.match.Match;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.util.Duration;

import kotlin.Unit;

public class PlungerAnimator extends AbstractAnimation {

	private static final Logger log = Logger.getLogger(PlungerAnimator.class
			.getName());

	// visualization
	private Plunger plunger = new Plunger();
	private CellPane cellPane;

	/**
	 * Maps each column index to the cells still waiting in it, highest row first; detachCoin takes
	 * cells from the front and drops a column's key once its list is empty.
	 */
	private Map<Integer, List<Cell>> cellsByCol;

	public PlungerAnimator(final CellPane cellPane,
			final Collection<Match.Coin> coins) {
		this.cellPane = cellPane;
		cellsByCol = coins.stream().map(coin -> coin.getCell())
				.collect(Collectors.groupingBy(cell -> cell.getCol()));
		cellsByCol.values().forEach(cellList -> {
			// Sorts by row in descending order, so rows 2, 5, 4 become 5, 4, 2 and the highest row
			// is detached first.
			Collections.sort(cellList, (cell1, cell2) -> cell2.getRow() - cell1.getRow());
		});
		log.info("Creating PlungerAnimator for cells " + cellsByCol);
		addOnAnimationStartListener(animation -> {
			// The plunger enters over the middle column (integer division, so column 3 of 7) at
			// row -1, one row above the grid, shifted 6 pixels down.
			int col = cellPane.columnCount() / 2;
			plunger.setTranslateX(cellPane.translateX(Plunger.image(), col));
			plunger.setTranslateY(cellPane.translateY(Plunger.image(), -1) + 6);
			plunger.setOpacity(0);
			plunger.setScaleX(0);
			plunger.setScaleY(0);
			plunger.currentImageIndex = 0;
			cellPane.getChildren().add(plunger);
			log.info("Starting plunger for " + cellsByCol);
			Util.delayed(
					Duration.millis(500),
					new Timeline(new KeyFrame(
							Duration.millis(500),
							event -> {
								// Passes col + 1 as the hop budget; the walk may only stop at the
								// target once this budget has shrunk to 2 or less.
								proceedInsertion(col, col + 1, newTargetCol());
							}, new KeyValue(plunger.opacityProperty(), 1,
									Interpolator.EASE_IN), new KeyValue(
									plunger.scaleXProperty(), 1,
									Interpolator.EASE_IN), new KeyValue(
									plunger.scaleYProperty(), 1,
									Interpolator.EASE_IN))))
					.play();
			return Unit.INSTANCE;
		});
	}

	/**
	 * Picks a uniformly random column among those still holding cells; with an empty map nextInt
	 * would throw.
	 */
	private int newTargetCol() {
		return new ArrayList<>(cellsByCol.keySet())
				.get(Util.RANDOM.nextInt(cellsByCol.size()));
	}

	/**
	 * Call {@link #detachCoin(int)} after finished
	 */
	private void proceedInsertion(final int col, final int count,
			final int targetCol) {
		if (!isRunning()) {
			finalizeInsertion();
		} else {
			jumpToColumn(
					col,
					event -> {
						if (col == targetCol && count <= 2) {
							detachCoin(col);
						} else {
							// The next column lies within two of the current one and within count
							// of the target, e.g. col 3, target 6, count 4 allows 2..5; count
							// drops by one each hop, so the window narrows onto the target.
							proceedInsertion(Util.RANDOM
									.ints(0, cellPane.columnCount())
									.filter(val -> val >= col - 2
											&& val <= col + 2
											&& val >= targetCol - count
											&& val <= targetCol + count)
									.findFirst().getAsInt(), count - 1,
									targetCol);
						}
					});
		}
	}

	/**
	 * Stays in this column until its list is empty. Each pass removes one cell.
	 */
	private void detachCoin(final int col) {
		if (!isRunning()) {
			finalizeInsertion();
		} else if (!cellsByCol.get(col).isEmpty()) {
			// The bounce in place starts before the coin is detached; its finish handler calls
			// back here, so each 1200 ms hop removes one coin, which detaches 300 ms into the hop.
			jumpToColumn(col, event -> detachCoin(col));
			Cell cell = cellsByCol.get(col).remove(0);
			Util.delayed(
					Duration.millis(300),
					() -> cellPane.cell(cell.getCol(), cell.getRow())
							.coin().detach()).play();
		} else if (cellsByCol.size() > 1) {
			cellsByCol.remove(col);
			int targetCol = newTargetCol();
			// Starts one column toward the new target with the distance as budget, e.g. from 2 to
			// 6 the walk begins at 3 with count 4.
			proceedInsertion(col + (int) Math.signum(targetCol - col),
					Math.abs(targetCol - col), targetCol);
		} else {
			finalizeInsertion();
		}
	}

	private void jumpToColumn(final int col, final EventHandler<ActionEvent> onFinished) {
		double translateY = plunger.getTranslateY();
		Util.sound("plunger").play();
		new Timeline(new KeyFrame(Duration.millis(1200), onFinished,
				new KeyValue[] {
						new KeyValue(plunger.animateProperty,
								plunger.animateProperty.get() + 2),
						new KeyValue(plunger.translateXProperty(), cellPane
								.translateX(Plunger.image(), col),
								new Interpolator() {
									// Horizontal movement happens only between 30% and 70% of the
									// hop; in that window the eased progress also lifts the
									// plunger along a 40-pixel sine arc above the captured height,
									// e.g. at half time it is 40 pixels up and halfway across.
									protected double curve(double fract) {
										if (fract <= .3) {
											return 0;
										} else if (fract >= .7) {
											return 1;
										}
										fract = Interpolator.EASE_BOTH
												.interpolate(0, 1,
														(fract - .3) * 2.5);
										plunger.setTranslateY(translateY
												- (40 * Math.sin(fract * Math.PI)));
										return fract;
									}
								}) })).play();
	}

	private void finalizeInsertion() {
		cellsByCol.values().stream().flatMap(cells -> cells.stream())
				.forEach(cell -> {
					cellPane.cell(cell.getCol(), cell.getRow()).coin()
							.detach();
				});
		(new Timeline(new KeyFrame(Duration.millis(200),
				event -> {
					cellPane.getChildren().remove(plunger);
				}, new KeyValue(plunger.opacityProperty(), 0,
						Interpolator.EASE_OUT), new KeyValue(
						plunger.scaleXProperty(), 0, Interpolator.EASE_OUT),
				new KeyValue(plunger.scaleYProperty(), 0,
						Interpolator.EASE_OUT)))).play();
		// end() is called right away, not after the 200 ms fade-out, which still plays and then
		// removes the plunger from the pane.
		end();
	}

	private static class Plunger extends Canvas {

		private static final List<Image> IMAGES = IntStream.iterate(0, val -> val + 1)
				.limit(5).mapToObj(val -> Util.image("plunger_" + val +  ".png")).collect(Collectors.toList());

		private DoubleProperty animateProperty = new SimpleDoubleProperty(0);
		private int currentImageIndex;

		public Plunger() {
			super(Plunger.image().getWidth(), Plunger.image().getHeight());
			GraphicsContext context = getGraphicsContext2D();
			context.drawImage(IMAGES.get(0), 0, 0);
			animateProperty.addListener((obs, oldVal, newVal) -> {
				// Maps the property to a frame by |sin|: 0 gives frame 0, 0.25 gives round(4 *
				// 0.707) = frame 3 and 0.5 gives frame 4. The +2 per hop thus peaks twice, and the
				// canvas is redrawn only when the frame changes.
				int index = (int) Math.round((IMAGES.size() - 1)
						* Math.abs(Math.sin(newVal.doubleValue() * Math.PI)));
				if (index != currentImageIndex) {
					context.clearRect(0, 0, getWidth(), getHeight());
					context.drawImage(IMAGES.get(index), 0, 0);
					currentImageIndex = index;
				}
			});
		}

		public static final Image image() {
			return IMAGES.get(0);
		}
	}
}
