/*
 * Interns FieldTree nodes by position in a two-dimensional hash table, taking one index from each
 * player's bitboard, so that equal positions share one node. With useMirrors, a tree's bitboards
 * are first swapped for their left-right mirror when the mirror is smaller, so mirrored positions
 * land on one entry. Each bucket is a linked chain kept in descending order of the first bitboard.
 */
package de.fenravex.clic.ki;

final class FieldTreeStorage
{

   static final class Chain
   {

      FieldTree tree;

      public Chain next;

      Chain(FieldTree tree)
      {
         this.tree = tree;
      }

      /**
       * Inserts a new link directly after this one and keeps the rest of the chain behind it.
       */
      final Chain intermediate(FieldTree tree)
      {
         final Chain
            newNext = new Chain(tree);
         newNext.next = next;
         next = newNext;

         return newNext;
      }

      /**
       * Overwrites next, so store calls it only at the end of a chain.
       */
      final Chain append(FieldTree tree)
      {
         next = new Chain(tree);

         return next;
      }

      public int length()
      {
         int length = 1;
         Chain c = this;
         while ((c = c.next) != null)
         {
            length++;
         }

         return length;
      }

   }

   Chain[][] storage;

   /**
    * Number of distinct trees stored, counted once per insert.
    */
   int size;

   final boolean useMirrors;

   FieldTreeStorage(int size, boolean useMirrors)
   {
      storage = new Chain[size][size];
      this.useMirrors = useMirrors;
   }

   /**
    * Returns the node stored for this position, which is tree itself only when the position is
    * new. tree.allocation may be replaced by the mirror array before the lookup.
    */
   final synchronized FieldTree store(FieldTree tree)
   {
      if (useMirrors)
      {
         final long[]
            mirror = mirror(tree);
         if ((mirror[0] < tree.allocation[0]) || mirror[0] == tree.allocation[0] && mirror[1] < tree.allocation[1])
         {
            tree.allocation = mirror;
         }
      }

      // allocations may be negative when the topmost bit is set
      final int
         firstIndex = (int) Math.abs(tree.allocation[0] % storage.length),
         secondIndex = (int) Math.abs(tree.allocation[1] % storage.length);
      // % keeps the sign of the dividend, so -7 % 5 is -2 and abs turns it into 2.
      Chain
         chain = storage[firstIndex][secondIndex];
      // The new tree becomes the head when the bucket is empty or the head's first bitboard is
      // smaller.
      if (chain == null || chain.tree.allocation[0] < tree.allocation[0])
      {
         size++;
         storage[firstIndex][secondIndex] = new Chain(tree);
         storage[firstIndex][secondIndex].next = chain;

         return tree;
      }

      while (true)
      {
         if (chain.tree.allocation[0] == tree.allocation[0] && chain.tree.allocation[1] == tree.allocation[1])
         {
            return chain.tree;
         }

         if (chain.next == null)
         {
            size++;
            return chain.append(tree).tree;
         }

         if (chain.next.tree.allocation[0] < tree.allocation[0])
         {
            size++;
            return chain.intermediate(tree).tree;
         }

         chain = chain.next;
      }
   }

   @Override
   public final String toString()
   {
      return getClass().getName() + ", storage size " + storage.length + ", size " + size + ", useMirrors " + useMirrors;
   }

   /**
    * Moves column byte x to column columns - 1 - x for both players; with 7 columns, bytes 0 and 6
    * swap and byte 3 stays.
    */
   static long[] mirror(Field field)
   {
      final long[]
         mirror = new long[2];

      for (int x = 0; x < field.columns; x++)
      {
         mirror[0] |= (field.allocation[0] >>> 8 * x & 0xFF) << 8 * (field.columns - x - 1);
         mirror[1] |= (field.allocation[1] >>> 8 * x & 0xFF) << 8 * (field.columns - x - 1);
      }

      return mirror;
   }

}
