/*
 * Draws a bordered game grid of image cells and animates coins over it: a coin appears above a
 * column, rolls sideways to follow the pointer, drops into a cell and can be detached again. The
 * StackPane holds the GridPane of borders and cells and, behind it at child index 0, each shown
 * coin, placed by translate offsets from the bottom-centre alignment rather than by grid layout.
 * Pointer and touch events on cells highlight a column, steer the current coin and report clicks
 * through Callback, which also receives each landed or attached coin. Rows, columns and the look
 * and feel can change at run time with short animations, and cells and coins keep two-way links
 * that only their attach and detach methods change.
 */
package de.fenravex.clic.gui.fx;

import static de.fenravex.clic.gui.fx.Util.SINUS;
import static de.fenravex.clic.gui.fx.Util.delayed;
import static de.fenravex.clic.gui.fx.Util.interpolator;
import static de.fenravex.clic.gui.fx.Util.reverse;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static javafx.animation.Interpolator.LINEAR;
import static javafx.geometry.HPos.LEFT;
import static javafx.geometry.HPos.RIGHT;
import static javafx.geometry.Pos.BOTTOM_CENTER;
import static javafx.geometry.VPos.BOTTOM;
import static javafx.geometry.VPos.TOP;
import static javafx.scene.input.MouseEvent.ANY;
import static javafx.scene.input.MouseEvent.MOUSE_CLICKED;
import static javafx.scene.input.MouseEvent.MOUSE_ENTERED;
import static javafx.scene.input.MouseEvent.MOUSE_EXITED;
import static javafx.scene.input.MouseEvent.MOUSE_MOVED;
import static javafx.scene.input.TouchEvent.TOUCH_RELEASED;
import static javafx.scene.layout.GridPane.setHalignment;
import static javafx.scene.layout.GridPane.setValignment;

import de.fenravex.clic.Player;
import de.fenravex.clic.util.Counter;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.CacheHint;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

public class CellPane extends StackPane {
	
	private static final Logger log = Logger.getLogger(CellPane.class.getName());

	/**
	 * Private copy of the look and feel passed in; all border, cell and coin images bind to its
	 * properties, which setLookAndFeel rebinds.
	 */
	private CellPaneLookAndFeel laf;
	private Callback callback;
	private GridPane cellPane;
	private Cell[][] cells;
	/**
	 * Number of visible columns and rows, at most the constructor's maxima; slots beyond them stay
	 * in the grid with zero size, opacity or vertical scale.
	 */
	private int columnCount, rowCount;
	/**
	 * Coin last created by newCoin; the cell event handler only steers this one.
	 */
	private Coin currentCoin;

	/**
	 * maxColumns and maxRows fix the grid for the pane's lifetime; the first initColumns and
	 * initRows are shown at once, the rest are laid out collapsed so setColumnCount and
	 * setRowCount can reveal them.
	 */
	public CellPane(int maxColumns, int maxRows, int initColumns, int initRows, CellPaneLookAndFeel laf) {
		log.fine("Create CellPane "+maxColumns+"x"+maxRows);
		this.laf = new CellPaneLookAndFeel(laf);
		callback = new Callback();
		columnCount = initColumns;
		rowCount = initRows;
		setAlignment(BOTTOM_CENTER);
		cellPane = new GridPane();
		cellPane.setAlignment(BOTTOM_CENTER);
		getChildren().add(cellPane);
		// Constraint index 0 belongs to the border column and row; the loops below append one
		// constraint per grid column or row in index order.
		cellPane.getColumnConstraints().add(new ColumnConstraints());
		cellPane.getRowConstraints().add(new RowConstraints());
		
		// Add borders and bounds
		for (int col=1;col<=maxColumns;col++) {
			ImageView upperBound = new ImageView();
			upperBound.imageProperty().bind(this.laf.upperBound);
			cellPane.add(upperBound, col, 0);
			setValignment(upperBound, BOTTOM);
			upperBound.setOpacity(col<=initColumns ? 1 : 0);
			ImageView lowerBound = new ImageView();
			lowerBound.imageProperty().bind(this.laf.lowerBound);
			cellPane.add(lowerBound, col, maxRows+1);
			setValignment(lowerBound, TOP);
			lowerBound.setOpacity(col<=initColumns ? 1 : 0);
			cellPane.getColumnConstraints().add(new ColumnConstraints(col<=initColumns ? columnWidth() : 0));
		}
		// Counting grid rows down from maxRows means the k-th pair added belongs to logical row k,
		// with row 0 at the bottom, at child indices 2*maxColumns+2*k and +1. Only the bottom
		// initRows grid rows get a height, e.g. maxRows 6 and initRows 4 give grid rows 3 to 6 a
		// height.
		for (int row=maxRows;row>0;row--) {
			ImageView leftBound = new ImageView();
			leftBound.imageProperty().bind(this.laf.leftBound);
			Label leftBoundLabel = new Label(null, leftBound);
			cellPane.add(leftBoundLabel, 0, row);
			setHalignment(leftBoundLabel, RIGHT);
			// Border rows are hidden by vertical scale rather than opacity, matching how cells of
			// hidden rows are squashed.
			leftBoundLabel.setScaleY(maxRows-row<initRows ? 1 : 0);
			ImageView rightBound = new ImageView();
			rightBound.imageProperty().bind(this.laf.rightBound);
			Label rightBoundLabel = new Label(null, rightBound);
			cellPane.add(rightBoundLabel, maxColumns+1, row);
			setHalignment(rightBoundLabel, LEFT);
			rightBoundLabel.setScaleY(maxRows-row<initRows ? 1 : 0);
			cellPane.getRowConstraints().add(new RowConstraints(row<=initRows ? rowHeight() : 0));
		}
		ImageView ul = new ImageView();
		ul.imageProperty().bind(this.laf.upperLeft);
		cellPane.add(ul, 0, 0);
		setHalignment(ul, RIGHT);
		setValignment(ul, BOTTOM);
		ImageView ur = new ImageView();
		ur.imageProperty().bind(this.laf.upperRight);
		cellPane.add(ur, maxColumns+1, 0);
		setHalignment(ur, LEFT);
		setValignment(ur, BOTTOM);
		ImageView bl = new ImageView();
		bl.imageProperty().bind(this.laf.bottomLeft);
		cellPane.add(bl, 0, maxRows+1);
		setHalignment(bl, RIGHT);
		setValignment(bl, TOP);
		ImageView br = new ImageView();
		br.imageProperty().bind(this.laf.bottomRight);
		cellPane.add(br, maxColumns+1, maxRows+1);
		setHalignment(br, LEFT);
		setValignment(br, TOP);
		
		// One handler serves every cell and reads the column from the event source.
		EventHandler<Event> cellMoveEventHandler = new EventHandler<Event>() {
			@Override public void handle(Event event) {
				// Touch input also produces synthesized mouse events; skipping them keeps one tap
				// from being handled both as TOUCH_RELEASED and as a click.
				if (event instanceof MouseEvent && ((MouseEvent)event).isSynthesized()) return;
				int col = ((Cell)event.getSource()).col;
				// Collapsed columns beyond columnCount still receive events and are ignored here.
				if (col>=CellPane.this.columnCount) return;
				// The pane stays passive while no coin is shown, while a drop is under way, and once
				// the coin sits in a cell.
				boolean behavePassive = currentCoin==null || !currentCoin.appeared() || currentCoin.selectFreeze || currentCoin.cell!=null;
				// Without a column selection listener the pane is driven by code only, so it
				// neither highlights nor steers.
				boolean isUserControlled = callback.columnSelectionListener!=null;
				if (event.getEventType()==MOUSE_ENTERED || event.getEventType()==MOUSE_MOVED || event.getEventType()==MOUSE_EXITED
						|| event.getEventType()==MOUSE_CLICKED || event.getEventType()==TOUCH_RELEASED) {
					// Exiting the cell clears the highlight; any other listed event highlights the
					// empty cells of the column and moves the coin over it.
					boolean emphazise = !behavePassive && isUserControlled && event.getEventType()!=MOUSE_EXITED;
					for (int row=0;row<maxRows;row++) {
						Cell cell = cell(col, row);
						cell.emphazise(emphazise && cell.coin==null);
					}
					if (emphazise) {
						currentCoin.selectColumn(col);
					}
				}
				// Only a click or touch release commits the column, and only while the coin can
				// still be steered.
				if (!behavePassive && isUserControlled &&
						(event.getEventType()==MOUSE_CLICKED || event.getEventType()==TOUCH_RELEASED)) {
					callback.columnSelectionListener.accept(col);
				}
			}
		};
		
		// Add cells
		cells = new Cell[maxColumns][maxRows];
		for (int col=0;col<maxColumns;col++) {
			for (int row=0;row<maxRows;row++) {
				Cell cell = new Cell(col, row);
				cellPane.add(cell, col+1, maxRows-row);
				cell.setOpacity(col<initColumns ? 1 : 0);
				cell.setScaleY(row<initRows ? 1 : 0);
				// MouseEvent.ANY covers every mouse event type, but touch events form a separate
				// hierarchy and need their own registration.
				cell.addEventHandler(ANY, cellMoveEventHandler);
				cell.addEventHandler(TOUCH_RELEASED, cellMoveEventHandler);
				cells[col][row] = cell;
			}
		}

	}
	
	public int rowCount() {
		return rowCount;
	}
	
	public int columnCount() {
		return columnCount;
	}
	
	/**
	 * Replaces the coin the pane steers; the previous coin stays where it is.
	 */
	public Coin newCoin(Player player) {
		currentCoin = new Coin(player);
		return currentCoin;
	}
	
	public Callback getCallback() {
		return callback;
	}

	/**
	 * Cell size comes from the cell image of the look and feel, so column width and row height
	 * follow it.
	 */
	public double columnWidth() {
		return laf.cell.get().getWidth();
	}
	
	public double rowHeight() {
		return laf.cell.get().getHeight();
	}
	
	/**
	 * Offset of a column's centre from the pane's horizontal centre, where the StackPane centres
	 * the coin; e.g. 7 columns of width 80: column 0 gets (-3.5+0.5+0)*80 = -240, column 3 gets 0.
	 */
	public double translateX(Image image, int col) {
		return (-1.*columnCount/2.+.5+col)*columnWidth();
	}
	
	/**
	 * Negative offsets move up from the bottom edge. A negative row means the slot above the grid,
	 * past both borders and all visible rows; otherwise the image is centred in its row above the
	 * lower border, e.g. lower border 20, row height 80, image 60, row 2: -20-10-160 = -190.
	 */
	public double translateY(Image image, int row) {
		double rowHeight = rowHeight();
		if (row<0) return -laf.lowerBound.get().getHeight()-laf.upperBound.get().getHeight()-rowCount*rowHeight;
		else return -laf.lowerBound.get().getHeight()-(rowHeight-image.getHeight())/2.-row*rowHeight;
	}
	
	public Cell cell(int col, int row) {
		return cells[col][row];
	}
	
	public void clear() {
		clear(null);
	}
	
	/**
	 * Detaches the current coin and every coin in a visible cell with animation. The counter
	 * starts at one per visible cell and each cell decrements it once, at once when empty or when
	 * its coin's detach finishes, and onFinished is registered for the value zero, reached after
	 * the last of these.
	 */
	public synchronized void clear(EventHandler<ActionEvent> onFinished) {
		Counter counter = new Counter(columnCount*rowCount);
		if (onFinished!=null) counter.addDoOnValue(value->value==0, value-> {
			onFinished.handle(new ActionEvent(CellPane.this, null));
			return null;
		});
		// The current coin may still float above the grid; detaching it first also empties its
		// cell if it has landed, so the loop counts that cell as empty.
		if (currentCoin!=null) currentCoin.detach();
		for (int col=0;col<columnCount;col++) {
			for (int row=0;row<rowCount;row++) {
				cell(col, row).emphazise(false);
				Coin coin = cell(col, row).coin;
				if (coin!=null) coin.detach(event->counter.dec());
				else counter.dec();
			}
		}
	}
	
	// Zeile einfügen/entfernen; Voraussetzung: Spiel geleert oder neu gestartet (ohne Coins)
	public synchronized void setRowCount(int rowCount) {
		// Each pass moves the count one row toward the target and starts that row's animation
		// without waiting, so several rows animate together; a target below zero or above maxRows,
		// or zero columns, leaves the count unchanged.
		while(columnCount!=0 && this.rowCount!=rowCount && rowCount>=0 && rowCount<=cells[0].length) {
			boolean increment = this.rowCount<rowCount;
			int row;
			// Growing changes the row at the old count, shrinking the row at the new count, so the
			// topmost row is the one that changes.
			if (increment) row = this.rowCount++;
			else row = --this.rowCount;
			int scale = increment ? 1 : 0;
			KeyValue[] scales = new KeyValue[2*columnCount+2];
			for (int col=0;col<columnCount;col++) {
				Cell cell = cell(col, row);
				scales[2*col] = new KeyValue(cell.scaleYProperty(), scale, SINUS);
				// Cells of a column added while this row was hidden still have opacity 0, so
				// growing also raises opacity to 1; shrinking keeps it, since max(opacity, 0) is
				// the current value, so the row only squashes.
				scales[2*col+1] = new KeyValue(cell.opacityProperty(), max(cell.getOpacity(), scale), SINUS);					
			}
			for (int i=0;i<2;i++) {
				// The left and right border labels of this row, found through the child order set
				// up in the constructor.
				scales[2*columnCount+i] = new KeyValue(cellPane.getChildren().get(2*cells.length+2*row+i).scaleYProperty(), scale, SINUS);					
			}
			// Row constraints are indexed by grid row, which is maxRows-row for this logical row.
			int rowIndex = GridPane.getRowIndex(cell(0, row));
			KeyValue layout = new KeyValue(cellPane.getRowConstraints().get(rowIndex).prefHeightProperty(),
					scale>0 ? rowHeight() : 0,
					new Interpolator() {
						@Override protected double curve(double fract) {
							cellPane.requestLayout();
							return SINUS.interpolate(0, 1, fract);
						}
					});
			Duration duration = Duration.millis(200.);
			Timeline animation = new Timeline(
					new KeyFrame(duration, scales),
					new KeyFrame(duration, layout)
			);		
			animation.play();
		}
	}
	
	public synchronized void setColumnCount(int columnCount) {
		// Mirror of setRowCount for columns: each pass shows or hides the rightmost changing
		// column, animating opacity instead of vertical scale, and needs at least one row.
		while(this.rowCount!=0 && this.columnCount!=columnCount && columnCount>=0 && columnCount<=cells.length) {
			boolean increment = this.columnCount<columnCount;
			int col;
			if (increment) col = this.columnCount++;
			else col = --this.columnCount;
			int opacity = increment ? 1 : 0;
			KeyValue[] fades = new KeyValue[2*rowCount+2];
			for (int row=0;row<rowCount;row++) {
				Cell cell = cell(col, row);
				fades[2*row] = new KeyValue(cell.opacityProperty(), opacity, SINUS);
				// Cells of a row added while this column was hidden still have vertical scale 0,
				// so adding the column scales them to 1; removing keeps the scale and only fades.
				fades[2*row+1] = new KeyValue(cell.scaleYProperty(), max(cell.getScaleY(), opacity), SINUS);					
			}
			for (int i=0;i<2;i++) {
				// Upper and lower border of this column, children 2*col and 2*col+1.
				fades[2*rowCount+i] = new KeyValue(cellPane.getChildren().get(2*col+i).opacityProperty(), opacity, SINUS);					
			}
			int colIndex = GridPane.getColumnIndex(cell(col, 0));
			KeyValue layout = new KeyValue(cellPane.getColumnConstraints().get(colIndex).prefWidthProperty(),
					opacity>0 ? columnWidth() : 0,
					new Interpolator() {
						@Override protected double curve(double fract) {
							cellPane.requestLayout();
							return SINUS.interpolate(0, 1, fract);
						}
					});
			Duration duration = Duration.millis(200.);
			Timeline animation = new Timeline(
					new KeyFrame(duration, fades),
					new KeyFrame(duration, layout)
			);		
			animation.play();
		}
	}

	/**
	 * Returns a copy so callers cannot change the properties the images are bound to.
	 */
	public CellPaneLookAndFeel lookAndFeel() {
		return new CellPaneLookAndFeel(laf);
	}
	
	// Gitter schrumpfen, Look and Feel binden, danach wieder aufziehen
	public synchronized void setLookAndFeel(CellPaneLookAndFeel laf) {
		// Shrinks the grid to nothing, binds the new images while it is invisible, then grows it
		// back with the same transition.
		if (this.laf.equals(laf)) return;
		ScaleTransition scale = new ScaleTransition(Duration.millis(300));
		scale.setInterpolator(SINUS);
		// Binding the start to the current scale lets the transition begin from wherever the grid
		// stands.
		scale.fromXProperty().bind(cellPane.scaleXProperty());
		scale.setToX(0);
		scale.fromYProperty().bind(cellPane.scaleYProperty());
		scale.setToY(0);
		scale.setNode(cellPane);
		scale.setOnFinished(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent event) {
				synchronized (CellPane.this) {
					CellPane.this.laf.bind(laf);
					// Only visible rows and columns have a non-zero size; resizing just those
					// keeps hidden ones collapsed under the new cell size.
					for (ColumnConstraints columnConstraint : cellPane.getColumnConstraints()) {
						if (columnConstraint.getPrefWidth()>0) columnConstraint.setPrefWidth(columnWidth());
					}
					for (RowConstraints rowConstraint : cellPane.getRowConstraints()) {
						if (rowConstraint.getPrefHeight()>0) rowConstraint.setPrefHeight(rowHeight());
					}
					// Clearing the handler first keeps the growing run from triggering this block
					// again.
					scale.setOnFinished(null);
					scale.setInterpolator(Util.inverse(scale.getInterpolator()));
					scale.setToX(1.);
					scale.setToY(1.);
					scale.play();
				}
			}
		});
		scale.play();
	}

	public static class Callback {
		private Consumer<Integer> columnSelectionListener;
		private Consumer<Coin> coinAttachedListener;
		private Callback() {
			reset();
		}
		public Callback setColumnSelectionListener(Consumer<Integer> columnSelectionListener) {
			this.columnSelectionListener = columnSelectionListener;
			return this;
		}
		public Callback setCoinAttachedListener(Consumer<Coin> coinAttachedListener) {
			this.coinAttachedListener = coinAttachedListener;
			return this;
		}
		public Callback reset() {
			columnSelectionListener = null;
			// A no-op default lets attach and drop call this listener without a null check, while
			// a null selection listener means no user control.
			coinAttachedListener = coin->{};
			return this;
		}
	}
	
	/**
	 * One grid slot; its coin field and the coin's cell field are kept as a pair by attach and
	 * detach.
	 */
	public class Cell extends Label {
		private int col, row;
		private Coin coin;
		protected Cell(int col, int row) {
			this.col = col;
			this.row = row;
			ImageView image = new ImageView();
			image.imageProperty().bind(laf.cell);
			setGraphic(image);
		}
		public Coin coin() {
			return coin;
		}
		public int column() {
			return col;
		}
		public int row() {
			return row;
		}
		public void emphazise(boolean emphazise) {
			setEffect(emphazise ? laf.emphaziseCell.get() : null);
		}
		private void attach(Coin coin) { // Nur für Coin::attach und Coin::drop
			this.coin = coin;
			coin.cell = this;
		}
		private void detach() { // Nur für Coin::drop und Coin::detach
			if (coin!=null) {
				coin.cell =  null;
				coin = null;
			}
		}
	}
	
	/**
	 * Coin image drawn behind the grid and moved by translate offsets; its cell is linked when it
	 * is assigned a slot, which can be before its fall ends.
	 */
	public class Coin extends ImageView {
		private Player player;
		private Cell cell;
		private ColumnChooser chooser;
		private boolean selectFreeze;
		public Coin(Player player) {
			setPlayer(player);
			// A new image size, e.g. after a look and feel change, would shift a coin resting in a
			// cell, so its offsets are recomputed from the new image.
			imageProperty().addListener((observable, imageBefore, imageAfter) -> {
				if (cell!=null) {
					setTranslateX(translateX(imageAfter, cell.col));
					setTranslateY(translateY(imageAfter, cell.row));
				}
			});
			// Starts invisible; scaleAnimation or attach brings it to full size.
			setScaleX(0);
			setScaleY(0);
			setCache(true);
			setCacheHint(CacheHint.SCALE_AND_ROTATE);
		}
		public Player player() {
			return player;
		}
		public void setPlayer(Player player) {
			this.player = player;
			imageProperty().unbind();
			// Each player's coin image is a property of the look and feel, so the coin follows
			// later look and feel changes.
			imageProperty().bind(laf.coins.get(player));
		}
		public Cell cell() {
			return cell;
		}
		/**
		 * Fall time grows with the square root of the distance and the position follows fract
		 * squared, so the coin accelerates while falling; e.g. 4 rows take 100*sqrt(4) = 200 ms.
		 * Rotation settles to 0 on landing.
		 */
		public final Animation dropAnimation(int fromRow, int toRow) {
			return new Timeline(
					new KeyFrame(Duration.millis(100.*Math.sqrt(abs(toRow-fromRow))),
						new KeyValue(translateYProperty(), translateY(getImage(), toRow), interpolator(fract->fract*fract)),
						new KeyValue(rotateProperty(), 0)));
		}
		/**
		 * Both directions run from 0 to 1; only the interpolator differs, with reverse(SINUS) used
		 * to disappear.
		 */
		public final Animation scaleAnimation(boolean appear, EventHandler<ActionEvent> onFinished) {
			ScaleTransition scale = new ScaleTransition(Duration.millis(600.));
			scale.setNode(this);
			scale.setInterpolator(appear ? SINUS : reverse(SINUS));
			scale.setFromX(0);
			scale.setFromY(0);
			scale.setToX(1);
			scale.setToY(1);
			scale.setOnFinished(onFinished);
			return scale;
		}
		/**
		 * A coin counts as shown while it is a child of this pane.
		 */
		private boolean appeared() {
			return CellPane.this.getChildren().contains(Coin.this);
		}
		/**
		 * Index 0 places the coin behind the grid. The chooser puts it above the given column and
		 * runs every frame until a drop begins or the coin is removed.
		 */
		public void appearOverColumn(int col, EventHandler onFinished) {
			if (appeared()) {
				selectColumn(col);
			} else {
				CellPane.this.getChildren().add(0, Coin.this);
				Coin.this.chooser = new ColumnChooser(col);
				Coin.this.chooser.start();
				scaleAnimation(true, onFinished).play();
			}
		}
		/**
		 * Ignored while a drop is under way or before the coin is shown.
		 */
		public synchronized void selectColumn(int col) {
			if (!selectFreeze && appeared()) {
				Coin.this.chooser.move(col);
			}
		}
		/**
		 * The target cell is linked at once, so the event handler turns passive, while the visible
		 * fall waits until the chooser has rolled the coin over col. fromRow only sets the fall
		 * duration; the fall starts wherever the coin is.
		 */
		public synchronized void drop(int col, int toRow) {
			if (!selectFreeze && appeared()) {
				Coin.this.selectFreeze = true;
				int fromRow;
				if (cell!=null) {
					fromRow = Coin.this.cell.row;
					Coin.this.cell.detach();
				} else {
					fromRow = rowCount;
				}
				CellPane.this.cell(col, toRow).attach(Coin.this);
				// The chooser runs this once the coin has arrived over col.
				Coin.this.chooser.onFinished = new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						Coin.this.chooser.stop();
						Animation drop = dropAnimation(fromRow, toRow);
						// Clears the highlight from the top visible row down to the landing row,
						// then reports the coin 100 ms later.
						drop.setOnFinished(finished->{
							// Hervorhebung im Spaltenbereich löschen
							for (int i=rowCount-1;i>=toRow;i--) CellPane.this.cell(col, i).emphazise(false);
							// Callback mit kurzer Verzögerung
							delayed(Duration.millis(100), () -> CellPane.this.callback.coinAttachedListener.accept(Coin.this)).play();
						});
						// laf.click runs 100 ms before the fall ends, e.g. at 100 ms of a 200 ms
						// fall.
						new ParallelTransition(
							delayed(drop.getTotalDuration().subtract(Duration.millis(100)),() -> CellPane.this.laf.click()),
							drop
						).play();
						// Selection is released as the fall starts, not when it ends; the coin is
						// already linked to a cell, so the event handler stays passive anyway.
						Coin.this.selectFreeze = false;
					}
				};
				// Dropanimation startet nach Bewegung zur Zielspalte
				Coin.this.chooser.move(col);
			}
		}
		/**
		 * Places a coin directly in a cell without a fall. A shown coin first disappears and this
		 * method runs again once it is removed, then taking the other branch.
		 */
		public synchronized void attach(int col, int row) {
			if (appeared()) {
				detach(event->attach(col, row));
			} else {
				// An attached coin rests in its column as a dropped one does, so it can drop further.
				Coin.this.chooser = new ColumnChooser(col);
				setTranslateX(translateX(getImage(), col));
				setTranslateY(translateY(getImage(), row));
				setScaleX(1);
				setScaleY(1);
				CellPane.this.getChildren().add(0, this);
				CellPane.this.cell(col, row).attach(this);
				// Unlike drop, the listener is called right away, without delay.
				CellPane.this.callback.coinAttachedListener.accept(Coin.this);
			}
		}
		public synchronized void detach() {
			detach(null);
		}
		/**
		 * Unlinks the coin from its cell at once, then, if shown, shrinks it and removes it from
		 * the pane; a coin that was in a cell rises toward row rowCount while shrinking.
		 * onFinished runs after removal, or immediately if the coin was not shown.
		 */
		public synchronized void detach(EventHandler<ActionEvent> onFinished) {
			Integer row = null;
			if (cell!=null) {
				row = cell.row;
				cell.detach();
			}
			if (appeared()) {
				Animation scale = scaleAnimation(false, event -> {
					CellPane.this.getChildren().remove(Coin.this);
					Coin.this.chooser.stop();
					if (onFinished!=null) onFinished.handle(event);
				});
				if (row==null) scale.play();
				else new ParallelTransition(scale, dropAnimation(row, rowCount)).play();
			} else {
				if (onFinished!=null) onFinished.handle(new ActionEvent(this, null));
			}
		}
		@Override
		public String toString() {
			return "Coin "+player+" "+Optional.ofNullable(cell).map(cell->"("+cell.col+"/"+cell.row+")").orElse("not attached");
		}
		/**
		 * Per-frame timer that slides the coin horizontally at constant speed and turns it in step
		 * with the distance travelled, so it appears to roll; startX equal to endX marks it idle.
		 */
		private class ColumnChooser extends AnimationTimer {
			private EventHandler<ActionEvent> onFinished;
			private double startX, endX, circumference;
			private long startTime, endTime;
			private int column;
			public ColumnChooser(int col) {
				column = col;
				Coin.this.setTranslateX(translateX(Coin.this.getImage(), col));
				Coin.this.setTranslateY(translateY(Coin.this.getImage(), -1));
				startX = Coin.this.getTranslateX();
				endX = startX;
				// Rotation is 360*x/circumference, one full turn per circumference travelled; e.g.
				// image width 60 gives about 188.5 px per turn.
				circumference = Coin.this.getImage().getWidth()*Math.PI;
			}
			@Override
			public synchronized void handle(long time) {
				if (startX==endX) return;
				// Arrival snaps to the exact target, marks the chooser idle and fires the one-shot
				// handler.
				if (time>=endTime) {
					Coin.this.setTranslateX(endX);
					startX = endX;
					onFinished();
				} else {
					double fract = 1.*(time-startTime)/(endTime-startTime);
					Coin.this.setTranslateX(LINEAR.interpolate(startX, endX, fract));
				}
				Coin.this.setRotate(360.*Coin.this.getTranslateX()/circumference);
			}
			/**
			 * Retargets the roll. Asking for the current column does nothing while moving and
			 * fires the handler at once while idle.
			 */
			public synchronized void move(int col) {
				if (col==column) {
					if (startX==endX) onFinished();
					return;
				}
				column = col;
				double targetX = translateX(Coin.this.getImage(), column);
				double actualX = Coin.this.getTranslateX();
				// A retarget in the direction of the current roll keeps start position and start
				// time, so speed stays constant and only the end time moves.
				if (!(endX>startX && targetX>actualX || endX<startX && targetX<actualX)) {
					// keine gleichgerichtete Bewegung aktiv: neu ab aktueller Position starten
					startX = actualX-1; 
					startTime = System.nanoTime();
				}
				endX = targetX;
				// 2.5e6 ns per pixel, i.e. 400 px per second; e.g. two columns of 80 px take
				// 160*2.5 ms = 400 ms.
				endTime = startTime+(long)(2.5e6*abs(endX-startX));
			}
			/**
			 * Clearing the handler after calling it keeps a later arrival from repeating a drop.
			 */
			private void onFinished() {
				if (onFinished!=null) {
					onFinished.handle(new ActionEvent());
					onFinished = null;
				}
			}
		}
	}

}
