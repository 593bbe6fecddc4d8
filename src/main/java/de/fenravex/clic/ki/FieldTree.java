/*
 * Search-tree node over a copied position, with child links per column. It holds either a decided
 * winner or a best value of type V, together with the progress passed when that was set. The
 * setters and setDescendant are synchronized on the node.
 */
package de.fenravex.clic.ki;

import de.fenravex.clic.Player;

final class FieldTree<V> extends Field
{

   FieldTree<V>[] descendants;

   Player winner = null;

   /** type V */

   V bestValue = null;

   /**
    * Stays at Short.MAX_VALUE until winner or bestValue sets it.
    */
   short progress = Short.MAX_VALUE;

   FieldTree(Field field)
   {
      super(field);
   }

   /**
    * Setting a winner drops the best value and all children.
    */
   final synchronized FieldTree winner(Player winner, int progress)
   {
      this.winner = winner;
      this.progress = (byte) progress;
      bestValue = null;
      descendants = null;

      return this;
   }

   /**
    * Unlike winner, this keeps the existing children.
    */
   final synchronized FieldTree bestValue(V bestValue, int progress)
   {
      this.bestValue = bestValue;
      winner = null;
      this.progress = (short) progress;

      return this;
   }

   /**
    * The child array is sized from the child's column count when the first child is set.
    */
   final synchronized void setDescendant(FieldTree descendant, int x)
   {
      if (descendants == null)
      {
         descendants = new FieldTree[descendant.columns];
      }
      descendants[x] = descendant;
   }

   /**
    * True when every cell occupied in field is also occupied here, whichever player owns it.
    */
   final boolean isDescendantOf(Field field)
   {
      final long
         aggregation = field.allocation[0] | field.allocation[1];
      if ((aggregation & (allocation[0] | allocation[1])) == aggregation)
      {
         return true;
      }

      return false;
   }

   /**
    * Only the low 8 bits of progress are printed.
    */
   @Override
   public String toString()
   {
      final StringBuilder
         string = new StringBuilder(super.toString());
      if (winner != null)
      {
         string.append("\nWinner ").append(winner).
            append(" progress " + (progress & 0xff));
      }
      else if (bestValue != null)
      {
         string.append("\nBest value ").append(KI.ValueToString.INSTANCE.get(bestValue))
               .append(" progress " + (progress & 0xff));
      }

      return string.toString();
   }

}
