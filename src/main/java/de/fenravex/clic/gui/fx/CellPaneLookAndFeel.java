/*
 * Bundles the images, highlight effect and click sound used to draw a board of cells, each held in
 * a JavaFX property so that one look can follow another through binding. Five predefined looks
 * come from factory methods that prefix a folder to fixed file names and load them through Util,
 * and VALUES keeps them in a fixed order. A look made with the copy constructor binds every
 * property to its parent, so later changes to the parent show through. Equality and the string
 * form rest on the cell image's hash code.
 */
package de.fenravex.clic.gui.fx;

import de.fenravex.clic.Player;
import de.fenravex.clic.gui.Sound;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.effect.Bloom;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.Effect;
import javafx.scene.effect.Glow;
import javafx.scene.image.Image;

public class CellPaneLookAndFeel {
	/**
	 * Each factory call loads its images anew, so these are the shared instances; toString reports
	 * a look's position in this list.
	 */
	public static final List<CellPaneLookAndFeel> VALUES =
		Collections.unmodifiableList(Arrays.asList(choc(), green(), blue(), wooden(), goal()));

	// predefined looks

	public static CellPaneLookAndFeel blue() {
		// Arguments after the folder follow the public constructor's order: yellow coin, red coin,
		// cell, four corners, four bounds, then the highlight effect and the click sound name.
		return new CellPaneLookAndFeel("laf_blue/", "yellow.png", "red.png", "cell.png", "upper_left.png",
			"upper_right.png", "bottom_left.png", "bottom_right.png", "upper_bound.png", "lower_bound.png",
			"left_bound.png", "right_bound.png", new Bloom(0.4), "click");
	}

	public static CellPaneLookAndFeel wooden() {
		return new CellPaneLookAndFeel("laf_wooden/", "yellow.png", "red.png", "cell.png", "upper_left.png",
			"upper_right.png", "bottom_left.png", "bottom_right.png", "upper_bound.png", "lower_bound.png",
			"left_bound.png", "right_bound.png", new Glow(), "click");
	}

	public static CellPaneLookAndFeel green() {
		return new CellPaneLookAndFeel("laf_green/", "yellow.png", "red.png", "cell.png", "upper_left.png",
			"upper_right.png", "bottom_left.png", "bottom_right.png", "upper_bound.png", "lower_bound.png",
			"left_bound.png", "right_bound.png", new ColorAdjust(0,0,.1,.1), "click");
	}

	public static CellPaneLookAndFeel choc() {
		// This look passes null for the bottom corners and the lower bound, and reuses one
		// vertical bound image for both the left and right sides.
		return new CellPaneLookAndFeel("laf_choc/", "yellow.png", "red.png", "cell.png", "left_corner.png",
			"right_corner.png", null, null, "horizontal_bound.png", null, "vertical_bound.png",
			"vertical_bound.png", new Glow(), "click_cookie");
	}

	public static CellPaneLookAndFeel goal() {
		return new CellPaneLookAndFeel("laf_goal/", "yellow.png", "red.png", "cell.png", "upper_left.png",
			"upper_right.png", "bottom_left.png", "bottom_right.png", "upper_bound.png", "lower_bound.png",
			"left_bound.png", "right_bound.png", new Bloom(0.6), "click_ball");
	}

	// public access

	public final Map<Player, ObjectProperty<Image>> coins =
		Stream.of(Player.values()).collect(Collectors.toMap(Function.identity(), p -> new SimpleObjectProperty<>()));

	/**
	 * The cell image's hash code drives hashCode, equals and toString below, so it must be set
	 * before those are called.
	 */
	public final ObjectProperty<Image> cell = new SimpleObjectProperty<>();

	public final ObjectProperty<Image> upperLeft = new SimpleObjectProperty<>();

	public final ObjectProperty<Image> upperRight = new SimpleObjectProperty<>();

	public final ObjectProperty<Image> bottomLeft = new SimpleObjectProperty<>();

	public final ObjectProperty<Image> bottomRight = new SimpleObjectProperty<>();

	public final ObjectProperty<Image> upperBound = new SimpleObjectProperty<>();

	public final ObjectProperty<Image> lowerBound = new SimpleObjectProperty<>();

	public final ObjectProperty<Image> leftBound = new SimpleObjectProperty<>();

	public final ObjectProperty<Image> rightBound = new SimpleObjectProperty<>();

	/**
	 * Effect used to emphasize a cell; the factories use Bloom, Glow or a ColorAdjust with
	 * brightness and contrast raised by 0.1.
	 */
	public final ObjectProperty<Effect> emphaziseCell = new SimpleObjectProperty<>();

	// private access

	private final ObjectProperty<Sound> click = new SimpleObjectProperty<>();

	// public constructors and methods

	public CellPaneLookAndFeel(CellPaneLookAndFeel parent) {
		// Binding makes every property, including each coin and the private click sound, track the
		// parent; calling set on any of them afterwards throws.
		bind(parent);
	}

	public CellPaneLookAndFeel(Image yellowCoin, Image redCoin, Image cell, Image upperLeft, Image upperRight,
		Image bottomLeft, Image bottomRight, Image upperBound, Image lowerBound, Image leftBound, Image rightBound,
		Effect emphaziseCell, String clickMedia) {
		// Only the YELLOW and RED entries of coins are filled here, and every other player's coin
		// property stays empty.
		coins.get(Player.YELLOW).set(yellowCoin);
		coins.get(Player.RED).set(redCoin);
		this.cell.set(cell);
		this.upperLeft.set(upperLeft);
		this.upperRight.set(upperRight);
		this.bottomLeft.set(bottomLeft);
		this.bottomRight.set(bottomRight);
		this.upperBound.set(upperBound);
		this.lowerBound.set(lowerBound);
		this.leftBound.set(leftBound);
		this.rightBound.set(rightBound);
		this.emphaziseCell.set(emphaziseCell);
		// The sound is resolved by name through Util, while the images arrive already loaded.
		this.click.set(Util.sound(clickMedia));
	}

	public void click() {
		// Plays whatever sound click holds, which after bind is the other look's sound.
		click.get().play();
	}

	public void bind(CellPaneLookAndFeel other) {
		cell.bind(other.cell);
		upperLeft.bind(other.upperLeft);
		upperRight.bind(other.upperRight);
		bottomLeft.bind(other.bottomLeft);
		bottomRight.bind(other.bottomRight);
		upperBound.bind(other.upperBound);
		lowerBound.bind(other.lowerBound);
		leftBound.bind(other.leftBound);
		rightBound.bind(other.rightBound);
		emphaziseCell.bind(other.emphaziseCell);
		click.bind(other.click);
		// Coin properties are matched by player key, so other must hold an entry for each player
		// in this map.
		coins.entrySet().forEach(e -> e.getValue().bind(other.coins.get(e.getKey())));
	}

	public Image coin(Player player) {
		return coins.get(player).get();
	}

	// Object overrides

	@Override
	public int hashCode() {
		// Throws if no cell image is set.
		return cell.get().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o == null || !(o instanceof CellPaneLookAndFeel))
			return false;

		// Only the cell image hash codes are compared, so a bound copy counts as equal to its
		// parent, since both return the same Image.
		return hashCode() == o.hashCode();
	}

	@Override
	public String toString() {
		// indexOf uses equals, so a copy bound to the first predefined look prints "0", and a look
		// matching no entry prints "-1".
		return String.valueOf(VALUES.indexOf(this));
	}

	// private constructor

	private CellPaneLookAndFeel(String path, String yellowCoin, String redCoin, String cell, String upperLeft,
		String upperRight, String bottomLeft, String bottomRight, String upperBound, String lowerBound,
		String leftBound, String rightBound, Effect emphaziseCell, String clickMedia) {
		// Each file name is prefixed with the look's folder, e.g. "laf_blue/" + "cell.png" gives
		// "laf_blue/cell.png", before Util loads it.
		this(Util.image(path + yellowCoin), Util.image(path + redCoin), Util.image(path + cell),
			Util.image(path + upperLeft), Util.image(path + upperRight), Util.image(path + bottomLeft),
			Util.image(path + bottomRight), Util.image(path + upperBound), Util.image(path + lowerBound),
			Util.image(path + leftBound), Util.image(path + rightBound), emphaziseCell, clickMedia);
	}
}
