/*
 * Chains several KIs lexicographically. A value holds one lazily computed slot per KI plus the
 * field, and the first KI that does not tie decides the comparison.
 */
package de.fenravex.clic.ki;

import de.fenravex.clic.Player;

public class StackedKI implements KI<Object[]>
{

   private KI[] kis;

   public StackedKI(KI... kis)
   {
      this.kis = kis;
   }

   @Override
   public Object[] calculateValue(Field field, int progress)
   {
      final Object[]
         value = new Object[kis.length + 1];
      // The field is kept by reference in the last slot so the per-KI values can be computed
      // later.
      value[kis.length] = field;

      return value;
   }

   @Override
   public int compare(Object[] value1, Object[] value2, Field field, int progress, Player player)
   {
      // Fills missing slots in both arrays when first needed, so the arrays passed in are changed
      // and later comparisons reuse them.
      for (int i = 0; i < kis.length; i++)
      {
         if (value1[i] == null)
         {
            value1[i] = kis[i].calculateValue((Field) value1[kis.length], progress);
         }
         if (value2[i] == null)
         {
            value2[i] = kis[i].calculateValue((Field) value2[kis.length], progress);
         }
         final int
            diff = kis[i].compare(value1[i], value2[i], field, progress, player);
         if (diff != 0)
         {
            return diff;
         }
      }

      return 0;
   }

   /**
    * On a full tie only the last KI breaks it by column; with no KIs the result is 0.
    */
   @Override
   public int compare(Object[] value1, int x1, Object[] value2, int x2, Field field, int progress, Player player)
   {
      final int
         diff = compare(value1, value2, field, progress, player);
      if (diff == 0 && kis.length != 0)
      {
         return kis[kis.length - 1].compare(
            value1[kis.length - 1], x1,
            value2[kis.length - 1], x2,
            field, progress, player);
      }

      return diff;
   }

}
