/*
 * Base for evaluators that order two position values, optionally from the fixed view of the player
 * given at construction. With that player set, each comparison is computed for it and negated when
 * asked for the other player. The column variant breaks value ties with the subclass's column
 * rule, then by closeness to column 3.
 */
package de.fenravex.clic.ki;

import de.fenravex.clic.Player;

public abstract class AbstractKI<V> implements KI<V> {

   private Player player;
   
   protected AbstractKI() {
   }
   
   protected AbstractKI(Player player) {
      this.player = player;
   }

   public final int compare(V value1, V value2, Field field, int progress, Player player) {
      if (this.player == null) return compare_(value1, value2, field, progress, player); 
      return (player == this.player ? 1 : -1) * compare_(value1, value2, field, progress, this.player);
   }

   public abstract int compare_(V value1, V value2, Field field, int progress, Player player);
   
   public final int compare(V value1, int col1, V value2, int col2, Field field, int progress, Player player) {
      int result = compare(value1, value2, field, progress, player);
      if (result != 0) return result;
      
      if (this.player == null) 
         result = compare_(value1, col1, value2, col2, field, progress, player);
      else 
         result = (player == this.player ? 1 : -1) * compare_(value1, col1, value2, col2, field, progress, this.player);
      if (result != 0) return result;
      
      // Example: col1 = 3, col2 = 0 gives 0 - 3 = -3, so column 3 sorts first.
      return Math.abs(3 - col1) - Math.abs(3 - col2); // MiddlesFirst
   }
   
   public abstract int compare_(V value1, int col1, V value2, int col2, Field field, int progress, Player player);
}
