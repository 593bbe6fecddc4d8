/*
 * Scores a position by counting, for each player, the empty cells above each column's level where
 * that player's stone would complete a line. These gaps are split by row parity and by whether the
 * opponent threatens the cell below. Cells where a non-vertical line is still open are counted
 * separately as potential gaps. compare_ ranks two such counts by forecast winner, then by primary
 * gaps, RED's secondary gaps and, optionally, potential gaps.
 */
package de.fenravex.clic.ki;

import de.fenravex.clic.Player;

public class GapsKI extends AbstractKI<int[][][]>
{

   /**
    * Indices into the second and third dimensions of the value array.
    */
   private static final int
      SAFE_GAPS = 0,
      THREATENED_GAPS = 1,
      POTENTIAL_GAPS = 2,
      PRIMARY_GAP = 0,
      SECONDARY_GAP = 1,
      DOUBLE_GAP = 2;

   /**
    * When false, compare_ stops before the potential-gap counts.
    */
   private boolean considerPotentialGaps;

   public GapsKI()
   {
      this(true);
   }

   public GapsKI(boolean considerPotentialGaps)
   {
      this.considerPotentialGaps = considerPotentialGaps;
   }

   public GapsKI(Player player)
   {
      this(player, true);
   }

   public GapsKI(Player player, boolean considerPotentialGaps)
   {
      super(player);
      this.considerPotentialGaps = considerPotentialGaps;
   }

   @Override
   public int[][][] calculateValue(Field field, int progress)
   {
      // [ player ][ gap type ][ gap rank ]

      // player := YELLOW | RED

      // gap type :=
      // SAFE_GAPS // empty cells above the column level that would complete a win of the player
      // THREATENED_GAPS // primary safe gaps whose cell underneath the opponent may use for a win
      // POTENTIAL_GAPS // empty cells through which a non vertical win of the player is still open

      // gap rank :=
      // PRIMARY_GAP, SECONDARY_GAP // by the parity of the row relative to the player
      // DOUBLE_GAP // only in SAFE_GAPS, a player has gaps of both ranks in one column

      final int[][][]
         gapsCount = new int[2][3][3];

      // Indexed by rank within the current column and holding the player who owns the first gap of
      // that rank.
      final Player[]
         actGapPlayers = new Player[2],
         potGapPlayers = new Player[2];

      // Each column is scanned on its own, with the trackers reset first.
      for (int x = 0; x < field.columns; x++)
      {
         actGapPlayers[PRIMARY_GAP] = null;
         actGapPlayers[SECONDARY_GAP] = null;
         potGapPlayers[PRIMARY_GAP] = null;
         potGapPlayers[SECONDARY_GAP] = null;

         final int
            level = field.level(x);

         // Starts one row above the playable cell and stops once both ranks have an actual gap in
         // this column, since only the lowest gap of each rank is counted.
         for (int y = level + 1;
               y < field.rows && (actGapPlayers[PRIMARY_GAP] == null || actGapPlayers[SECONDARY_GAP] == null);
               y++)
         {
            Player
               currPlayer = Player.YELLOW;
            // Runs for YELLOW and then for RED, ending when opponent leads back to YELLOW.
            do
            {
               // The rank alternates with each row and is offset by the player's index.
               final int
                  rank = (y + currPlayer.index) % 2;
               // continue in a do-while jumps to its condition, so this moves on to the other
               // player.
               if (actGapPlayers[rank] != null)
               {
                  continue;
               }

               // Tests whether a stone of this player at (x, y) would complete a line, without
               // changing field.
               if (field.hasWon(
                  field.allocation[currPlayer.index] | Field.allocation(x, y),
                  x, y))
               {
                  actGapPlayers[rank] = currPlayer;

                  final int
                     otherRank = rank == SECONDARY_GAP ? PRIMARY_GAP : SECONDARY_GAP;

                  // The same player owns gaps of both ranks in this column; the gap at this rank
                  // is still counted below as well.
                  if (actGapPlayers[otherRank] == currPlayer)
                  {
                     gapsCount[currPlayer.index][SAFE_GAPS][DOUBLE_GAP]++;
                  }
                  else if (rank == SECONDARY_GAP && actGapPlayers[PRIMARY_GAP] != null)
                  {
                     // some other gap has previously been discovered and is thus saved, ignore
                     continue;
                  }
                  else if (rank == PRIMARY_GAP && actGapPlayers[SECONDARY_GAP] != null)
                  {
                     // A primary gap found above the other player's secondary gap cancels that
                     // secondary's count. That count sits under SAFE_GAPS, since only primary gaps
                     // can be threatened.
                     gapsCount[actGapPlayers[SECONDARY_GAP].index][SAFE_GAPS][SECONDARY_GAP]--;
                  }

                  // A primary gap is threatened when the opponent has a potential primary gap
                  // lower in this column, or still has any line, vertical included, through the
                  // cell just below. y - 1 is at least level, so that cell is on the board.
                  final boolean
                     isThreatened = rank == PRIMARY_GAP && (
                     potGapPlayers[PRIMARY_GAP] == currPlayer.opponent ||
                     isWinPossible(field, currPlayer.opponent, x, y - 1, true));
                  gapsCount[currPlayer.index][isThreatened ? THREATENED_GAPS : SAFE_GAPS][rank]++;
               }
               else if (
                  (rank == PRIMARY_GAP || actGapPlayers[PRIMARY_GAP] == null)
                  &&
                  potGapPlayers[rank] == null
                  &&
                  isWinPossible(field, currPlayer, x, y, false))
               {
                  // A potential gap is counted at most once per rank and column, and a secondary
                  // one only while no actual primary gap has been found.
                  potGapPlayers[rank] = currPlayer;

                  gapsCount[currPlayer.index][POTENTIAL_GAPS][rank]++;
               }
            }
            while ((currPlayer = currPlayer.opponent) != Player.YELLOW);
         }
      }

      return gapsCount;
   }

   /**
    * True when at least one line indexed at (x, y) holds no opponent stone. Vertical lines are
    * skipped unless allowVerticals is set, and they are indexed only at their top cell.
    */
   private boolean isWinPossible(Field field, Player player, int x, int y, boolean allowVerticals)
   {
      final Field.Win[]
         possibleWins = field.possibleWins(x, y);
      final long
         opponentAllocation = field.allocation[player.opponent.index];

      for (int winIndex = 0; winIndex < possibleWins.length; winIndex++)
      {
         if (allowVerticals || possibleWins[winIndex].orientation != Field.Win.Orientation.VERTICAL)
         {
            final boolean
               winPossible = (opponentAllocation & possibleWins[winIndex].allocation) == 0;
            if (winPossible)
            {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * A negative result ranks firstValue ahead for player. A forecast win for player comes first
    * and one for the opponent last; after that come fewer opponent primary gaps, more own primary
    * gaps, and RED's safe secondary gaps, which count against YELLOW and for RED. Example: 2
    * opponent primary gaps in firstValue against 1 in secondValue returns 1.
    */
   @Override
   public int compare_(
         int[][][] firstValue, int[][][] secondValue,
         Field field, int progress, Player player)
   {
      final Player
         firstWinner = winnerForecast(firstValue, player),
         secondWinner = winnerForecast(secondValue, player);
      if (firstWinner != secondWinner)
      {
         if (firstWinner != null)
         {
            return firstWinner == player ? -1 : 1;
         }

         return secondWinner == player ? 1 : -1;
      }

      int
         pActGapsOpponent1 = firstValue[player.opponent.index][SAFE_GAPS][PRIMARY_GAP] + firstValue[player.opponent.index][THREATENED_GAPS][PRIMARY_GAP],
         pActGapsOpponent2 = secondValue[player.opponent.index][SAFE_GAPS][PRIMARY_GAP] + secondValue[player.opponent.index][THREATENED_GAPS][PRIMARY_GAP];
      if (pActGapsOpponent1 != pActGapsOpponent2)
      {
         return pActGapsOpponent1 - pActGapsOpponent2;
      }

      int
         pActGapsPlayer1 = firstValue[player.index][SAFE_GAPS][PRIMARY_GAP] + firstValue[player.index][THREATENED_GAPS][PRIMARY_GAP],
         pActGapsPlayer2 = secondValue[player.index][SAFE_GAPS][PRIMARY_GAP] + secondValue[player.index][THREATENED_GAPS][PRIMARY_GAP];
      if (pActGapsPlayer1 != pActGapsPlayer2)
      {
         return pActGapsPlayer2 - pActGapsPlayer1;
      }

      int
         sActGapsRed1 = firstValue[Player.RED.index][SAFE_GAPS][SECONDARY_GAP],
         sActGapsRed2 = secondValue[Player.RED.index][SAFE_GAPS][SECONDARY_GAP];
      if (sActGapsRed1 != sActGapsRed2)
      {
         return (player == Player.YELLOW ? 1 : -1) * (sActGapsRed1 - sActGapsRed2);
      }

      if (!considerPotentialGaps)
      {
         return 0;
      }

      int
         pPotGapsOpponent1 = firstValue[player.opponent.index][POTENTIAL_GAPS][PRIMARY_GAP],
         pPotGapsOpponent2 = secondValue[player.opponent.index][POTENTIAL_GAPS][PRIMARY_GAP],
         pPotGapsPlayer1 = firstValue[player.index][POTENTIAL_GAPS][PRIMARY_GAP],
         pPotGapsPlayer2 = secondValue[player.index][POTENTIAL_GAPS][PRIMARY_GAP],
         sPotGapsOpponent1 = firstValue[player.opponent.index][POTENTIAL_GAPS][SECONDARY_GAP],
         sPotGapsOpponent2 = secondValue[player.opponent.index][POTENTIAL_GAPS][SECONDARY_GAP];
      // Potential gaps decide next: fewer of the opponent's, then more of the player's, with
      // primary and secondary summed.
      if ((pPotGapsOpponent1 + sPotGapsOpponent1) != (pPotGapsOpponent2 + sPotGapsOpponent2))
      {
         return ((pPotGapsOpponent1 + sPotGapsOpponent1) - (pPotGapsOpponent2 + sPotGapsOpponent2));
      }

      int
         sPotGapsPlayer1 = firstValue[player.index][POTENTIAL_GAPS][SECONDARY_GAP],
         sPotGapsPlayer2 = secondValue[player.index][POTENTIAL_GAPS][SECONDARY_GAP];
      if ((pPotGapsPlayer1 + sPotGapsPlayer1) != (pPotGapsPlayer2 + sPotGapsPlayer2))
      {
         return ((pPotGapsPlayer2 + sPotGapsPlayer2) - (pPotGapsPlayer1 + sPotGapsPlayer1));
      }

      return 0;
   }

   /**
    * Double gaps decide first: RED when it has more than YELLOW, YELLOW when it has any. Then
    * YELLOW wins when its primary gaps exceed RED's safe secondary gaps, else RED when it has any
    * primary gap. Threatened primary gaps count only for the side that is not player. Example:
    * YELLOW with 1 safe primary, RED with no secondary and no doubles gives YELLOW.
    */
   private Player winnerForecast(int[][][] value, Player player)
   {
      final int
         dGapsYellow = value[Player.YELLOW.index][SAFE_GAPS][DOUBLE_GAP];
      final int
         dGapsRed = value[Player.RED.index][SAFE_GAPS][DOUBLE_GAP];

      if (dGapsRed > dGapsYellow)
      {
         return Player.RED;
      }
      else if (dGapsYellow > 0)
      {
         return Player.YELLOW;
      }

      final int
         pGapsYellow = value[Player.YELLOW.index][SAFE_GAPS][PRIMARY_GAP] + (player == Player.YELLOW ? 0 : value[Player.YELLOW.index][THREATENED_GAPS][PRIMARY_GAP]);
      final int
         sGapsRed = value[Player.RED.index][SAFE_GAPS][SECONDARY_GAP];
      final int
         pGapsRed = value[Player.RED.index][SAFE_GAPS][PRIMARY_GAP] + (player == Player.RED ? 0 : value[Player.RED.index][THREATENED_GAPS][PRIMARY_GAP]);

      if (pGapsYellow > sGapsRed)
      {
         return Player.YELLOW;
      }
      else if (pGapsRed > 0)
      {
         return Player.RED;
      }

      return null;
   }

   /**
    * Always returns 0, so this KI never ranks one column above another.
    */
   @Override
   public int compare_(
         int[][][] value1, int x1,
         int[][][] value2, int x2,
         Field field, int progress, Player player)
   {
      return 0;
   }

}
