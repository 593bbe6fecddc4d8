/*
 * Holds one recommendation: the candidate columns for a player on a field. Each entry has either a
 * known winner with the progress at which that win happens, or an evaluator value. Sorting the
 * list puts the best move first: wins for the player, then undecided columns in the evaluator's
 * column order, then losses.
 */
package de.fenravex.clic.ki;

import de.fenravex.clic.Player;

import java.util.ArrayList;
import java.util.List;

public final class Advice {

   public final class Column implements Comparable<Column> {
      
      public final int column;
      public final Player winner;
      public final int progress;
      private Object value;
      
      private Column(int column, Player winner, int progress, Object value) {
         this.column = column;
         this.winner = winner;
         this.progress = progress;
         this.value = value;
      }
      
      public final boolean forced() {
         // Matches the entries Adviser records with the player as winner exactly two steps ahead,
         // which it adds for columns where the opponent would otherwise win on its next move.
         if (winner == player && progress == field.progress() + 2) return true;
         return false; 
      }
      
      @SuppressWarnings("unchecked")
      public final int compareTo(Column other) {
         // Player wins sort first, sooner ones (smaller progress) earlier; opponent wins sort
         // last, later ones earlier; undecided columns fall between and are ordered by the
         // evaluator with its column tie-breaks. Mixed pairs are answered by swapping the operands
         // and negating.
         if (winner == player)
            if (other.winner == player)
               return progress - other.progress;
            else 
               return -1;
         else if (other.winner == player)
            return -other.compareTo(this);
         else if (winner == player.opponent) 
            if (other.winner == null) 
               return 1;
            else
               return other.progress - progress;
         else if (other.winner == player.opponent)
            return -other.compareTo(this);
         else
            return ki.compare(value, column, other.value, other.column, field, field.progress(), player);
      }
      
      public final String toString() {
         return "[Column " + column + ", "
                + (winner != null ? winner.toString() : KI.ValueToString.INSTANCE.get(value))
                + ", progress " + progress + "]";
      }
   }
   
   public final Player player;
   public final Field field;
   private final KI ki;
   public final List<Column> columns = new ArrayList<Column>();  
   
   @SuppressWarnings("unchecked")
   Advice(Player player, Field field, KI ki) {
      this.player = player;
      this.field = field;
      this.ki = ki;
   }
   
   final void addColumn(int column, FieldTree tree) {
      columns.add(new Column(column, tree.winner, tree.progress, tree.bestValue));
   }
   
   final void addColumn(int column, Player winner, int progress, Object value) {
      columns.add(new Column(column, winner, progress, value));
   }
}
