/*
 * Runs the depth-limited game-tree search for one recommendation. Positions are kept once per
 * progress level in storage, so transpositions share one FieldTree. cascade expands trees
 * recursively, collect stops at the horizon maxProgress and assigns heuristic values there, and
 * scan detects immediate wins and forced blocks. The constructor estimates maxProgress from how
 * many trees the front level may hold. It can take over the previous Collector's storage when the
 * new start position is already stored there.
 */
package de.fenravex.clic.ki;

import de.fenravex.clic.Player;

final class Collector<V> {

   private Adviser<V> owner;
   
   FieldTreeStorage[] storage;
   private final int frontMax;
   final Field startField;
   final int startProgress;
   int maxProgress;
   
   Collector(Field field, Adviser<V> owner, Collector ancestor) {
      this.owner = owner;
      startField = new Field(field); // Own copy of the field
      startProgress = startField.progress();
      // Limit on trees in one progress level, e.g. 240000 at horizon 1 or 120000 at horizon 0.5.
      frontMax = (int) (240000 * owner.horizon);
      
      double[] horizonControl = null;
      double frontSizeEstimated = 0;
      double freeColumns = 0;
      boolean useAncestor;
      final FieldTree startTree = new FieldTree(startField);
      // The ancestor is reused only if it started no later and, when it has storage, the start
      // position is already stored at this progress; store then returns the existing instance
      // rather than startTree.
      if (ancestor == null) 
         useAncestor = false;
      else
         useAncestor = ancestor.startProgress <= startProgress
                       && (ancestor.storage == null // Empty, first iteration
                           ||
                           ancestor.storage[startProgress] != null 
                           && ancestor.storage[startProgress].store(startTree) != startTree);
      if (useAncestor) {
         if (ancestor.storage[ancestor.maxProgress] == null 
             || ancestor.storage[ancestor.maxProgress].size <= 0) {
            // The front of the ancestor is empty
            maxProgress = ancestor.maxProgress + (startProgress - ancestor.startProgress);
         }
         else {
            final FieldTreeStorage front = ancestor.storage[ancestor.maxProgress]; 
            freeColumns = 0;
            int excerpt = 0, matchingWithField = 0;
            // Up to 1000 random probes, stopping after 100 non-empty ones, estimate how much of
            // the ancestor's front descends from the new field and how many columns are free
            // there.
            for (int i = 0; i < 1000 && excerpt < 100; i++) {
               int firstIndex = (int) (Math.random() * front.storage.length),
                   secondIndex = (int) (Math.random() * front.storage.length);
               FieldTreeStorage.Chain element = front.storage[firstIndex][secondIndex];
               if (element == null) continue;
               excerpt++;
               if (element.tree.isDescendantOf(field)) {
                  matchingWithField++;
                  freeColumns += freeColumnsCount(element.tree);
                  if (maxProgress == 0) maxProgress = element.tree.progress();
               }
            }
            if (matchingWithField > 0) {
               horizonControl = new double[] { 0.33 };
               frontSizeEstimated = front.size * matchingWithField / excerpt;
               freeColumns = freeColumns / matchingWithField;
            }
         }
      }
      else
         ancestor = null;
      if (maxProgress == 0) {
         // Check the field to find an estimate for maxProgress
         horizonControl = new double[] { 1.0, 1.0, 1.0, 0.67, 0.53, 0.5, 0.47, 0.43, 0.43, 0.4 };
         frontSizeEstimated = 1;
         freeColumns = freeColumnsCount(field);
         maxProgress = startProgress;
      }
      if (horizonControl != null) {
         int i = 0;
         do
            if (maxProgress >= field.columns * field.rows) break;
            else {
               // With horizon 1 and 7 free columns from scratch the estimates run 7, 49, 343,
               // about 1609, 5968, 20889, 68724 and 206858; the next, about 622644, exceeds
               // 240000, so maxProgress ends 8 above startProgress.
               frontSizeEstimated *= freeColumns * horizonControl[i >= horizonControl.length ? horizonControl.length - 1 : i];
               if (frontSizeEstimated > frontMax) break;
               maxProgress++; // Next progress level
               i++;
            }
         while (true);
      }
      maxProgress = Math.min(maxProgress, field.columns * field.rows);
      
      // Check if mirrored trees can be used
      long[] mirrorAllocation = FieldTreeStorage.mirror(startField); 
      // Mirrored trees are only allowed when no mirrored stone of either player lands on a stone
      // of the other.
      boolean useMirrors = (mirrorAllocation[0] & startField.allocation[1]) == 0 
                           && (mirrorAllocation[1] & startField.allocation[0]) == 0;
      if (ancestor == null || ancestor.storage == null) {
         storage = new FieldTreeStorage[field.columns * field.rows + 1];
      }
      else {
         // Reuses the ancestor's levels, clearing those from its start up to the new start, which
         // no longer lie ahead.
         storage = ancestor.storage;
         // Reset memory
         for (int i = ancestor.startProgress; i <= startProgress; i++)
            storage[i] = null;
      }
      for (int i = startProgress + 1; i <= maxProgress; i++)
         if (storage[i] == null || storage[i].useMirrors != useMirrors)
            storage[i] = new FieldTreeStorage(331, useMirrors);
   }
   
   final int freeColumnsCount(Field field) {
      int freeColumns = 0;
      for (int x = 0; x < field.columns; x++) 
         if (field.level(x) < field.rows) 
            freeColumns++;
      return freeColumns;
   }
   
   /**
    * Inserts (if necessary) the given tree into storage to deliver the one true instance 
    */
   final FieldTree collect(FieldTree tree, Player player, int progress) {
      synchronized (tree) {
         if (tree.descendants != null) {
            return tree;
         }
         else {
            if (storage[progress] == null) {
               System.out.println("TEST");
               storage[progress] = new FieldTreeStorage(331, false);
            }
            // store yields the instance already held for an equal position, or the given tree when
            // it is new.
            tree = storage[progress].store(tree);
         }
      }
      synchronized (tree) {
         if (progress >= maxProgress)
            if (storage[progress].size > frontMax) maxProgress = progress - 1;
         // Trees below the horizon are valued by cascade from their descendants; only front trees
         // are scanned and evaluated here.
         if (progress < maxProgress || isDone(tree)) 
            return tree; // Don't go further
         
         if (scan(tree, player, progress).winner != null) {
            return tree;
         }
         else
            return tree.bestValue(owner.ki.calculateValue(tree, progress), (short) progress | owner.id);
      }
   }
   
   /**
    * Determines if cascading can be aborted
    */
   final boolean isDone(FieldTree tree) {
      if (tree.winner != null) return true;
      if (tree.bestValue == null) return false;
      // A value tagged by this adviser at a depth reaching the current horizon counts as final,
      // e.g. tag 0x0214 with maxProgress 20. Values from other advisers or shallower searches are
      // recomputed.
      if (tree.progress >> 8 == owner.id >> 8 && (tree.progress & 255) >= maxProgress) return true;
      return false;
   }
   
   final FieldTree<V> cascade(FieldTree<V> field, Player player, int progress) {
      field = owner.collector.collect(field, player, progress);
      synchronized (field) {
         if (owner.collector.isDone(field)) return field;
         // An unexpanded tree that scan settles, by a winner or a forced-block value, needs no
         // full expansion.
         if (field.descendants == null 
             && owner.collector.isDone(scan(field, player, progress))) 
            return field;
         
         Player possibleWinner = player;
         FieldTree<V> bestDescendant = null;
         short worstWinnerHorizon = 0;
         FieldTree<V> descendant;
         // Null entries in known descendants are skipped; cascade stores only undecided successors
         // there.
         FieldTree[] knownDescendants = field.descendants;
         for (int x = 0; x < field.columns; x++) {
            int y = field.level(x);
            if (y >= field.rows) continue; // Could not play to this column
            
            if (knownDescendants != null) {
               // Field successor has already been created
               descendant = knownDescendants[x];
               if (descendant == null) continue;
            }
            else {
               descendant = new FieldTree(field);
               descendant.allocation(player, field.allocation(player) | Field.allocation(x, y));
            }
            descendant = cascade(descendant, player.opponent, progress + 1);
            if (descendant.winner == player) {
               return field.winner(descendant.winner, descendant.progress);
            }
            // possibleWinner ends as the opponent only if every successor searched is an opponent
            // win; one undecided successor makes it null.
            if (possibleWinner == player || descendant.winner == null) possibleWinner = descendant.winner;

            if (descendant.winner == null) {
               // Keeps the undecided successor that ki.compare orders first, the same order Advice
               // sorts columns by; the horizon maxProgress is passed as progress.
               if (bestDescendant == null || owner.ki.compare(bestDescendant.bestValue, descendant.bestValue, field, maxProgress, player) > 0) {
                  bestDescendant = descendant;
               }
               field.setDescendant(descendant, x);
            }
            else if (descendant.progress > worstWinnerHorizon)
               worstWinnerHorizon = descendant.progress;
         }
         if (possibleWinner == player.opponent) return field.winner(possibleWinner, worstWinnerHorizon);
         // The best successor's tagged progress travels up with its value, so isDone can check the
         // tag at the parent.
         return field.bestValue(bestDescendant.bestValue, bestDescendant.progress);
      }
   }
   
   final FieldTree<V> scan(FieldTree<V> field, Player player, int progress) {
      int forcedCol = -1, forcedRow = -1;
      Player currPlayer = player;
      // Two passes: the mover's own winning cells first, then the opponent's threats.
      do {
         for (int x = 0; x < field.columns; x++) {
            int y = field.level(x);
            if (y >= field.rows) continue; // Could not play to this column
            if (! field.hasWon(field.allocation[currPlayer.index] | Field.allocation(x, y), x, y)) continue; // Won't win this column
            // won
            if (currPlayer == player) return field.winner(player, progress + 1);
            // One move cannot block two opponent threats.
            if (forcedCol >= 0) {
               // A second forced column: the opponent wins eventually
               return field.winner(currPlayer, progress + 2);
            }
            if (y < field.rows - 1 && field.hasWon(field.allocation[currPlayer.index] | Field.allocation(x, y + 1), x, y + 1)) {
               // The cell above also wins for the opponent, so blocking this column
               // leads to a win of the opponent eventually
               return field.winner(currPlayer, progress + 2);
            }
            forcedCol = x;
            forcedRow = y;
            // Continue with possible other conflicts of Opponent 
         }
      }
      while ((currPlayer = currPlayer.opponent) != player);
      // Play the forced column and cascade further
      if (forcedCol >= 0 && progress < maxProgress) {
         FieldTree<V> descendant = new FieldTree(field);
         descendant.allocation(player, descendant.allocation(player) | Field.allocation(forcedCol, forcedRow));
         descendant = cascade(descendant, player.opponent, progress + 1);
         field.setDescendant(descendant, forcedCol);
         if (descendant.winner != null) 
            return field.winner(descendant.winner, descendant.progress);
         else
            return field.bestValue(descendant.bestValue, descendant.progress);
      }
      return field; // Without best value
   }
}
