package de.fenravex.clic.ki;

import de.fenravex.clic.Player;

public class WeightedCellKI extends AbstractKI<int[]> {
	
	public WeightedCellKI() {
		super();
	}
	// TODO the minimum number of stones to win should be a abstract and configurable
	// TODO a possible next step might be a more accurate PossibleWin class where all reachable
	// fields are marked directly (so the cell game does not need to rely on a complete bitmap)
	
	public WeightedCellKI(Player cacheToPlayer) {
		super(cacheToPlayer);
	}

	/**
	 * Scores cells from f.level(x) to the last row of each column for both players; the result is
	 * indexed by Player.index.
	 */
	@Override
	public int[] calculateValue(Field f, int turnNo) {
		int[] values = new int[2];
		for(int x = 0; x < f.columns; x++) {
			Player currPlayer = Player.YELLOW; //mock
			int level = f.level(x);
			for(int y = level; y < f.rows; y++) {
				// Runs once per player: YELLOW first, then its opponent, ending when the cycle
				// returns to YELLOW.
				do {
					Field.Win[] possibleWins = f.possibleWins(x,y);
					long opponentAllocation = f.allocation[currPlayer.opponent.index];
					long currAllocation = f.allocation[currPlayer.index] ;
					long gapAllocation = currAllocation | Field.allocation(x, y);
					int value = 0;
					for(int i = 0; i < possibleWins.length; i++) {
						if(possibleWins[i].orientation != Field.Win.Orientation.VERTICAL) {
							long allocation = possibleWins[i].allocation;
							boolean winPossible = (opponentAllocation & allocation) == 0;
							if(winPossible) {
								// A cell gets a value only once, from the first non-vertical line
								// the opponent has not entered. For example, with rows 6 and level
								// 2, y 2 gives 6 and y 5 gives 3.
								if(value == 0) value = f.rows + level - y; //increase with depth (even though more stones are missing)
								// If own stones plus this cell fill the line, the value is tripled
								// when the row parity matches the player index and doubled
								// otherwise. No further lines are checked.
								if((gapAllocation & allocation) == allocation) {
									//TODO that has to be computed across all stones!
									value *= (y % 2 == currPlayer.index) ? 3 : 2;
									break;
								}
							}
						}
					}
					values[currPlayer.index] += value;
					currPlayer = currPlayer.opponent;
				} while(currPlayer != Player.YELLOW);
			}
		}
		return values;
	}

	/**
	 * A negative result puts b1 first, so the larger own-minus-opponent difference wins.
	 */
	@Override
	public int compare_(int[] b1, int[] b2, Field f, int turnNo, Player player) {
		int b1V = b1[player.index];
		int b2V = b2[player.index];
		int b1Opp = b1[player.opponent.index];
		int b2Opp = b2[player.opponent.index];
		int b1Diff = b1V - b1Opp;
		int b2Diff = b2V - b2Opp;
		if(b1Diff != b2Diff) {
			return b2Diff - b1Diff;
		}
		else {
			// With equal differences above zero, the lower opponent score comes first; at zero or
			// below, the higher opponent score comes first.
			return (b1Diff > 0 ? 1 : -1) * (b1Opp - b2Opp); //on same diff level prefere the board where the opponent gets a lower score
		}
	}

	/**
	 * Columns always compare as equal here.
	 */
	@Override
	public int compare_(int[] valuesBoard1, int column1, int[] valuesBoard2, int column2, Field baseField, int turnNo, Player player) {
		return 0;
	}
}
