/*
 * Picks a move for a player by searching each playable column of a private copy of the field in
 * parallel, then returns the columns ranked best-first. Immediate wins and columns the opponent
 * would win next are recorded directly. The other columns are searched by a Collector, which may
 * reuse the search storage of the adviser that analysed an earlier field. Searches still running
 * when the wait ends are cancelled and left out.
 */
package de.fenravex.clic.ki;

import de.fenravex.clic.Player;
import de.fenravex.clic.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Adviser<V> {

   private static byte nextId = 0;
   KI<V> ki;
   short id;
   Collector collector;
   double horizon = 1;
   
   public Adviser(KI<V> ki) {
      this.ki = ki;
      // The upper byte numbers the adviser; Collector ORs a progress into the low byte, so values
      // it computed can be told apart from those of other advisers.
      this.id = (short) (++nextId << 8);
   }
   
   public KI<V> getKi() {
      return ki;
   }
   
   public void setHorizon(double horizon) {
      this.horizon = horizon;
      // Dropping the collector makes the next recommend start fresh instead of reusing search
      // state built under the old horizon.
      collector = null;
   }

   public Advice recommend(Field field, Player player) {
      // Passing itself as ancestor lets consecutive calls reuse this adviser's previous search.
      return recommend(field, player, this);
   }

   /**
    * @param ancestor an adviser which analyzed a previous field, which is
    *        possibly an ancestor of <code>field</code>
    */
   public Advice recommend(Field field, Player player, Adviser ancestor) {
      final Advice advice = new Advice(player, field, ki);
      collector = new Collector(field, this, ancestor == null ? null : ancestor.collector);
      final Field startField = collector.startField;
      
      long start = System.currentTimeMillis();
      Logger.INSTANCE.debug(player + ": " + field.progress() + " -> " + collector.maxProgress + "\n" + field, null);

      // Call the cascading strategy in depth (each column as a separate task of the executor)
      final Future[] futures = new Future[field.columns];
      List<Integer> freeColumns = new ArrayList<Integer>();
      for (int x = 0; x < field.columns; x++) 
         if (startField.level(x) < startField.rows) 
            freeColumns.add(x);
      Collections.shuffle(freeColumns);
      Executor executor = ExecutorFactory.INSTANCE.createExecutor();
      for (int i = 0; i < freeColumns.size(); i++) {
         final int x = freeColumns.get(i);
         // Each trial move is undone in the finally blocks, so startField is back at its start
         // position before the next column; the task's tree is built while the move is still on
         // the field.
         Field.Played status = startField.play(player, x);
         try {
            if (status == Field.Played.WON) {
               advice.addColumn(x, player, collector.startProgress + 1, null);
               continue;
            }
            else if (status == Field.Played.NOT_POSSIBLE) 
               continue;
            final FieldTree startTree = new FieldTree(startField);
            futures[x] = executor.submit(new Callable<FieldTree<V>>() {
               public FieldTree<V> call() {
                  return collector.cascade(startTree, player.opponent, collector.startProgress + 1);
               }
            });
         }
         finally {
            startField.undo(x);
            try {
               if (startField.play(player.opponent, x) == Field.Played.WON) {
                  // If the opponent would win by playing here, the column is recorded as a player
                  // entry two steps ahead (see Column.forced) and any search for it is cancelled.
                  advice.addColumn(x, player, collector.startProgress + 2, null);
                  if (futures[x] != null) futures[x].cancel(true);
               }
            }
            finally {
               startField.undo(x);
            }
         }
      }
      try {
         // Workers are only waited for when no immediate win or threat was found; otherwise only
         // results that already finished are used.
         if (advice.columns.isEmpty()) executor.run(10, TimeUnit.SECONDS, horizon);
      }
      catch (Exception ex) {
         Logger.INSTANCE.warn("Interrupted waiting for cascading finished", ex);
      }
      for (int x = 0; x < field.columns; x++) 
         if (futures[x] != null) {
            if (futures[x].isDone() && ! futures[x].isCancelled()) {
               try {
                  advice.addColumn(x, (FieldTree) futures[x].get());
               }
               catch (Exception ex) {
                  Logger.INSTANCE.error("Could not get value from future", ex);
               }
            }
            else { 
               futures[x].cancel(true);
               // Clearing the front level marks it as incomplete, so a later Collector taking over
               // this storage treats the front as empty.
               collector.storage[collector.maxProgress] = null;
            }
         }

      Collections.shuffle(advice.columns); // for a better distribution of forced columns
      // Collections.sort is stable, so columns that compare equal keep their shuffled order.
      Collections.sort(advice.columns);
      Logger.INSTANCE.info("Duration: " + ((System.currentTimeMillis() - start) / 1000f) + " -> " + advice.columns.size() + ", maxProgress " + collector.maxProgress, null);
      if (!advice.columns.isEmpty()) {
         Advice.Column column = advice.columns.get(0);
         if (column.winner == player && !column.forced())
            Logger.INSTANCE.debug(player + ": I will win in <= " + (column.progress - collector.startProgress) + " steps", null);
         else if (column.winner == player.opponent) 
            Logger.INSTANCE.debug(player + ": You probably win in >= " + (column.progress - collector.startProgress) + " steps", null);
      }
      return advice;
   }
}
