/*
 * Models a board where stones drop into columns, using one bitboard per player. Column x takes
 * bits 8x to 8x+7 and row y is the bit within that byte, so a column's byte has its stones packed
 * from bit 0 upward. The first construction for a given rows/columns/win size fills static caches
 * of every winning line, and all fields of that size share them. play puts a stone at the column's
 * level and checks only the lines indexed at that cell, while undo clears the top stone of a
 * column.
 */
package de.fenravex.clic.ki;

import de.fenravex.clic.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class Field
{

   /**
    * Index 0 and 1 are the two players' bitboards, chosen by Player.index; a cell is empty when
    * its bit is clear in both.
    */
   protected long[] allocation = new long[2];

   /**
    * Result of play: the move completed a line, it did not, or the column was already full.
    */
   public static enum Played {WON, NONE, NOT_POSSIBLE};

   /**
    * One winning line, given as a bitmask of its cells, as coordinate pairs and as a direction.
    * Instances are built once per board size and compared by identity.
    */
   public static final class Win
   {

      public static enum Orientation {HORIZONTAL, DIAGONAL, VERTICAL};

      /**
       * Indices into each pair in points.
       */
      public static final int
         X = 0,
         Y = 1;

      public final long allocation;

      public final int[][] points; // { { X1, Y1 }, { X2, Y2 } , ... }

      public final Orientation orientation;

      private Win(long allocation, int[][] points, Orientation orientation)
      {
         this.allocation = allocation;
         this.points = points;
         this.orientation = orientation;
      }

      /**
       * Searches the caches for the board size that holds this very instance. It then draws the
       * line on an empty board of that size as the stones of bitboard 0 and appends the
       * orientation; if no cache holds it, Object's form is returned.
       */
      @Override
      public String toString()
      {
         byte
            rows, columns;
         for (rows = 1; rows < WINS.length; rows++)
         {
            for (columns = 1; columns < WINS[rows].length; columns++)
            {
               for (byte win = 1; win < WINS[rows][columns].length; win++)
               {
                  final Win[] wins = WINS[rows][columns][win];
                  if (wins != null)
                  {
                     for (int i = 0; i < wins.length; i++)
                     {
                        if (wins[i] == this)
                        {
                           final Field
                              tmp = new Field(rows, columns, win);
                           tmp.allocation[0] = allocation;
                           return tmp.toString() + "\nOrientation: " + orientation;
                        }
                     }
                  }
               }
            }
         }

         return super.toString();
      }

      /**
       * Enumerates every run of win consecutive cells: rows, up-right and down-right diagonals,
       * and columns. As a side effect it fills POSSIBLE_WINS for this size, and it returns all
       * lines for WINS. For 6 rows, 7 columns and win 4 this gives 24 horizontal, 24 diagonal and
       * 21 vertical lines, 69 in all.
       */
      private static Win[] buildWins(int rows, int columns, int win)
      {
         if (rows < 0 || rows > 8)
         {
            throw new IllegalArgumentException("Valid row must be between 0 and 8");
         }

         if (columns < 0 || columns > 8)
         {
            throw new IllegalArgumentException("Valid columns must be between 0 and 8");
         }

         if (win > Math.max(rows, columns))
         {
            throw new IllegalArgumentException("Valid win must be <= " + Math.min(rows, columns));
         }

         @SuppressWarnings("unchecked")
         final Collection<Win>[][]
            locatedWins = new Collection[columns][rows];
         final Collection<Win>
            allWins = new ArrayList<Win>();
         // Each cell needs its own list before addWin can add to it or look at the cell above.
         for (Collection<Win>[] column : locatedWins) Arrays.setAll(column, y -> new ArrayList<Win>());

         // horizontal wins

         for (int x = 0; x <= columns - win; x++)
         {
            for (int y = 0; y < rows; y++)
            {
               long allocation = 0;
               final int[][] points = new int[win][2];
               for (int i = 0; i < win; i++)
               {
                  allocation |= Field.allocation(x + i, y);
                  points[i] = new int[] {x + i, y};
               }

               addWin(rows, columns, new Win(allocation, points, Orientation.HORIZONTAL), locatedWins, allWins);
            }
         }

         // diagonal wins

         for (int x = 0; x <= columns - win; x++)
         {
            for (int y = 0; y <= rows - win; y++)
            {
               long allocation = 0;
               int[][] points = new int[win][2];
               for (int i = 0; i < win; i++)
               {
                  allocation |= Field.allocation(x + i, y + i);
                  points[i] = new int[] {x + i, y + i};
               }

               addWin(rows, columns, new Win(allocation, points, Orientation.DIAGONAL), locatedWins, allWins);

               // The second pass mirrors y, so the same start gives the line running from (x, rows
               // - 1 - y) down to the right.
               allocation = 0;
               points = new int[win][2];
               for (int i = 0; i < win; i++)
               {
                  allocation |= Field.allocation(x + i, rows - 1 - y - i);
                  points[i] = new int[] {x + i, rows - 1 - y - i};
               }

               addWin(rows, columns, new Win(allocation, points, Orientation.DIAGONAL), locatedWins, allWins);
            }
         }

         // vertical wins

         for (int y = 0; y <= rows - win; y++)
         {
            for (int x = 0; x < columns; x++)
            {
               long allocation = 0;
               int[][] points = new int[win][2];
               for (int i = 0; i < win; i++)
               {
                  allocation |= Field.allocation(x, y + i);
                  points[i] = new int[] {x, y + i};
               }

               addWin(rows, columns, new Win(allocation, points, Orientation.VERTICAL), locatedWins, allWins);
            }
         }

         for (int x = 0; x < columns; x++)
         {
            for (int y = 0; y < rows; y++)
            {
               final Collection<Win>
                  wins = locatedWins[x][y];
               POSSIBLE_WINS[rows][columns][win][x][y] = wins.toArray(new Win[wins.size()]);
            }
         }

         return allWins.toArray(new Win[allWins.size()]);
      }

      /**
       * Adds win to the list of each cell it covers, scanning every column from the top down, and
       * adds it once to allWins. A vertical line is indexed only under its top cell: for a line
       * over (x, 0..3), (x, 3) gets it, and at (x, 2) the cell above already holds it, so the scan
       * of that column stops.
       */
      private static void addWin(int rows, int columns, Win win, Collection<Win>[][] locatedWins, Collection<Win> allWins)
      {
         for (int x = 0; x < columns; x++)
         {
            for (int y = rows - 1; y >= 0; y--)
            {
               if ((win.allocation & Field.allocation(x, y)) != 0)
               {
                  // locatedWins[x][y] and [x][y + 1] are non-null because buildWins gives every cell
                  // a list.
                  if (win.orientation == Orientation.VERTICAL && y < rows - 1 && locatedWins[x][y + 1].contains(win))
                  {
                     break;
                  }
                  locatedWins[x][y].add(win);
               }
            }
         }

         allWins.add(win);
      }
   }

   /**
    * Board height, width and line length needed to win. Each is an index into the static caches,
    * so rows and columns must stay at most 8 and win at most 7.
    */
   public final byte rows, columns, win;

   /**
    * Keyed by [rows][columns][win]. POSSIBLE_WINS adds [x][y] and holds the lines indexed at that
    * cell; both are filled by the constructor the first time a size is used.
    */
   private static final Win[][][][] WINS = new Win[9][9][8][];
   private static final Win[][][][][][] POSSIBLE_WINS = new Win[9][9][8][9][9][];

   public Field()
   {
      // A board of 6 rows and 7 columns where four in a line wins.
      this((byte) 6, (byte) 7, (byte) 4);
   }

   public Field(byte rows, byte columns, byte win)
   {
      this.rows = rows;
      this.columns = columns;
      this.win = win;
      if (WINS[rows][columns][win] == null)
      {
         WINS[rows][columns][win] = Win.buildWins(rows, columns, win);
      }
   }

   public Field(Field field)
   {
      this(field.rows, field.columns, field.win);
      allocation[0] = field.allocation[0];
      allocation[1] = field.allocation[1];
   }

   /**
    * Counts the stones in column x, which is also the row where the next stone lands. The byte
    * built from both players always has the form 2^n - 1, so the switch maps 0x07 to 3 up through
    * 0xff to 8.
    */
   public int level(int x)
   {
      final int
         a = (int) ((allocation[0] | allocation[1]) >>> 8 * x) & 0xff;

      switch (a)
      {
         case 0x07:
            return 3;
         case 0x0f:
            return 4;
         case 0x1f:
            return 5;
         case 0x3f:
            return 6;
         case 0x7f:
            return 7;
         case 0xff:
            return 8;
      }

      return a + 1 >> 1; // 0x00 := 0; 0x01 := 1; 0x03 := 2
   }

   public final Win[] possibleWins()
   {
      return WINS[rows][columns][win];
   }

   /** returns all possible wins through x, y */

   public final Win[] possibleWins(int x, int y)
   {
      return POSSIBLE_WINS[rows][columns][win][x][y];
   }

   /**
    * A full column returns NOT_POSSIBLE and nothing changes. Otherwise the stone is set before the
    * check, so a WON result leaves the winning stone on the board until undo(x) removes it.
    */
   public final Played play(Player player, int x)
   {
      final int
         y = level(x);
      if (y >= rows)
      {
         return Played.NOT_POSSIBLE;
      }
      allocation[player.index] |= allocation(x, y);

      return hasWon(allocation[player.index], x, y) ? Played.WON :
               Played.NONE;
   }

   public final boolean hasWon(long allocation, int x, int y)
   {
      if (win(allocation, x, y) != null)
      {
         return true;
      }

      return false;
   }

   /**
    * Tests the lines indexed at (x, y) from last to first and returns the first whose cells are
    * all set in allocation, or null if there is none. Because vertical lines are indexed only at
    * their top cell, one is found only when (x, y) is its top.
    */
   public final Win win(long allocation, int x, int y)
   {
      final Win[]
         possibleWins = possibleWins(x, y);
      byte winIndex = (byte) possibleWins.length;
      while (--winIndex >= 0)
      {
         final long
            win = possibleWins[winIndex].allocation;
         if ((allocation & win) == win)
         {
            return possibleWins[winIndex];
         }
      }
      return null;
   }

   /**
    * Clears the top stone of column x from both bitboards, whichever player owns it; an empty
    * column is left unchanged.
    */
   public final void undo(int x)
   {
      final int
         y = level(x) - 1;
      if (y < 0)
      {
         return;
      }
      final long
         undo = ~allocation(x, y);
      allocation[0] &= undo;
      allocation[1] &= undo;
   }

   /**
    * Number of stones on the board, found by summing level over all columns; isFull compares it
    * with rows * columns.
    */
   public final int progress()
   {
      int
         progress = 0;
      final int
         columns = this.columns;
      for (int x = 0; x < columns; x++)
      {
         progress += level(x);
      }

      return progress;
   }

   public final boolean isFull()
   {
      if (progress() == rows * columns)
      {
         return true;
      }

      return false;
   }

   /**
    * Checks YELLOW's bitboard before RED's and returns null for an empty cell.
    */
   public final Player getPlayer(int x, int y)
   {
      final long check = allocation(x, y);
      if ((allocation[Player.YELLOW.index] & check) != 0)
      {
         return Player.YELLOW;
      }
      if ((allocation[Player.RED.index] & check) != 0)
      {
         return Player.RED;
      }
      return null;
   }

   /**
    * Owner of the top stone in column x.
    */
   public final Player getLastPlayer(int x)
   {
      return getPlayer(x, level(x) - 1);
   }

   /**
    * The shift applies after the addition, so allocation(2, 3) is 1L << 19.
    */
   public static final long allocation(int x, int y)
   {
      return 1L << 8 * x + y;
   }

   public final long allocation(Player player)
   {
      return allocation[player.index];
   }

   public final void allocation(Player player, long allocation)
   {
      this.allocation[player.index] = allocation;
   }

   /**
    * Parses the form toString writes, top row first. Cells sit between '|' characters, with "1"
    * for YELLOW, "2" for RED and anything else empty; text before each line's first '|' is
    * skipped. The size comes from the line count and the first line that has cells, and the result
    * is null if no line has one. Example: "|1| |\n|2|1|" gives 2 by 2 with YELLOW at (0,1) and
    * (1,0) and RED at (0,0).
    */
   public static Field fromString(String s, byte win)
   {
      Field
         field = null;
      final String[] rows = s.split("\n");
      for (int i = 0; i < rows.length; i++)
      {
         final String[] columns = rows[i].split("\\|");
         for (int j = 1; j < columns.length; j++)
         {
            if (field == null)
            {
               field = new Field((byte) rows.length, (byte) (columns.length - 1), win);
            }

            if (columns[j].equals("1"))
            {
               field.allocation(Player.YELLOW,
                  field.allocation(Player.YELLOW) | Field.allocation(j - 1, field.rows - i - 1));
            }
            else if (columns[j].equals("2"))
            {
               field.allocation(Player.RED,
                  field.allocation(Player.RED) | Field.allocation(j - 1, field.rows - i - 1));
            }
         }
      }
      return field;
   }

   /**
    * Sums the two bitboards, so like equals it looks only at the stones, not at board size or win
    * length.
    */
   @Override
   public int hashCode()
   {
      return (int) (allocation[0] + allocation[1]);
   }

   @Override
   public boolean equals(Object other)
   {
      if (other == this)
      {
         return true;
      }
      else if (other instanceof Field)
      {
         final Field
            that = (Field) other;
         if (this.allocation[0] == that.allocation[0] && this.allocation[1] == that.allocation[1])
         {
            return true;
         }

         return false;
      }
      else
      {
         return false;
      }
   }

   /**
    * Prints the top row first, with each cell followed by '|': '1' for YELLOW, '2' for RED and a
    * space otherwise; trim drops the final newline.
    */
   @Override
   public String toString()
   {
      final StringBuilder string = new StringBuilder();
      for (int y = rows - 1; y >= 0; y--)
      {
         string.append('|');
         for (int x = 0; x < columns; x++)
         {
            final Player player = getPlayer(x, y);
            if (player == Player.YELLOW)
            {
               string.append('1');
            }
            else if (player == Player.RED)
            {
               string.append('2');
            }
            else
            {
               string.append(' ');
            }
            string.append('|');
         }
         string.append('\n');
      }

      return string.toString().trim();
   }

}
