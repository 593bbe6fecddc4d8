/*
 * Scores a board by counting, for each player, the non-vertical possible wins the other player
 * holds no stone in, then ranks boards from those counts under one of three strategies.
 * calculateValue yields a two-element array indexed by player index, and compare_ returns a
 * negative value when the first board should sort first for the given player. The column variant
 * ignores the arrays and looks only at the cell each column would fill next.
 */
package de.fenravex.clic.ki;

import de.fenravex.clic.Player;

/**
 * Path finding strategy based on the number of possible wins a player has
 */
public class WinCountKI extends AbstractKI<int[]> {
	
	public static enum Strategy {
		ByDiff, //compares the difference of own and opponent possible wins first
		Offense, //compares the opponent's possible wins first, then the own ones
		Defense,//compares the own possible wins first, then the opponent's ones
	}
	
	private Strategy style;
	
	public WinCountKI(Strategy style) {
		this(null, style);
	}
	
	public WinCountKI(Player cacheToPlayer, Strategy style) {
		super(cacheToPlayer);
		this.style = style;
	}

	@Override
	public int[] calculateValue(Field f, int turnNo) {
		return winCounts(f);
	}

	@Override
	public int compare_(int[] b1, int[] b2, Field f, int turnNo, Player player) {
		
		int b1V = b1[player.index];
		int b1Opp = b1[player.opponent.index];
		
		int b2V = b2[player.index];
		int b2Opp = b2[player.opponent.index];
		
		if(style == Strategy.ByDiff) {
			int b1Diff = b1V - b1Opp;
			int b2Diff = b2V - b2Opp;
			if(b1Diff != b2Diff) {
				return b2Diff - b1Diff;
			}
			else {
				if(b1V != b2V){
					// Equal differences: for a leading player, the board with fewer opponent wins
					// sorts first, e.g. (5,3) vs (4,2) gives 1, so the second board wins; a
					// difference of zero falls through to 0.
					if(b1Diff > 0) return b1Opp - b2Opp;
					else if(b1Diff < 0) return b2V - b1V;
				}
			}
		}
		else if(style == Strategy.Offense){
			if(b1Opp != b2Opp) return b1Opp - b2Opp;
			else if(b1V != b2V) return b2V - b1V;
		}
		else if(style == Strategy.Defense){
			if(b1V != b2V) return b2V - b1V;
			else if(b1Opp != b2Opp) return b1Opp - b2Opp;
		}
		return 0;
	}
	
	
	@Override
	public int compare_(int[] valuesBoard1, int column1, int[] valuesBoard2, int column2, Field baseField, int turnNo, Player player) {
			// Counts the opponent's wins through each column's landing cell that the player has
			// not blocked; the column with more of them sorts first.
			int c1Possible = winCounts(baseField, player.opponent, column1, baseField.level(column1));
			int c2Possible = winCounts(baseField, player.opponent, column2, baseField.level(column2));
			return c2Possible - c1Possible;
	}
	
	private int[] winCounts(Field f){
		int[] winCounts = new int[2];
		Field.Win[] wins = f.possibleWins();
		for(int i = 0; i < wins.length; i++) {
			Field.Win win = wins[i];
			if(win.orientation != Field.Win.Orientation.VERTICAL) {
				// A win counts for index 0 only if index 1 holds none of its cells, and vice
				// versa, so an empty line counts for both.
				if((f.allocation[1] & win.allocation) == 0) winCounts[0]++;
				if((f.allocation[0] & win.allocation) == 0) winCounts[1]++;
			}
		}
		return winCounts;
	}
	
	private int winCounts(Field f, Player p, int x, int y){
		int winCounts = 0;
		Field.Win[] possibleWins = f.possibleWins(x,y);
		for(int i = 0; i < possibleWins.length; i++) {
			if(possibleWins[i].orientation != Field.Win.Orientation.VERTICAL) {
				if((f.allocation[p.opponent.index] & possibleWins[i].allocation) == 0) winCounts++;
			}
		}
		return winCounts;
	}
}
