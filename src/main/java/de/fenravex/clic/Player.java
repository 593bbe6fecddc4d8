/*
 * Identifies the two players with fixed indices 0 and 1, links each to its opponent, and looks
 * players up by index or constant name.
 */
package de.fenravex.clic;

public enum Player {
	YELLOW(0), RED(1);

	public final int index;
	public Player opponent;

	private Player(int x) {
		index = x;
	}
	public final Player opponent() {
		return opponent;
	}
	static {
		// Opponents are linked after both constants exist, because a constructor cannot refer to
		// the other constant yet.
		YELLOW.opponent = RED;
		RED.opponent = YELLOW;
	}


	public static Player defaultBeginner() {
		return forIndex(0);
	}

	public static Player forIndex(int x) {
		for (Player p : Player.values()) {
			if (p.index == x)
				return p;
		}
		throw new IllegalArgumentException("Invalid index " + x);
	}

	public static Player forString(String s) {
		return Player.valueOf(s);
	}
}
