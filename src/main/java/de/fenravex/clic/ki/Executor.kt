/*
 * Holds tasks until run releases them to the delegate function, keeping at most maxParallelTasks
 * in flight. submit files each task under a slot number with a shared Counter, and the counter's
 * value decides when that slot's task goes to the delegate. run then blocks until the tasks finish
 * or the timeout passes. Setting interrupted cancels the tasks already handed over and stops any
 * more from being dispatched.
 */
package de.fenravex.clic.ki

import de.fenravex.clic.gui.addChangeListener
import de.fenravex.clic.gui.doSynchronized
import de.fenravex.clic.util.Counter
import de.fenravex.clic.util.Logger
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class Executor constructor(private val delegate: (Callable<Any?>) -> Future<Any?>, val maxParallelTasks: Int = Integer.MAX_VALUE) {

    /**
     * Handed back before the task reaches the delegate; while future is null, cancel and isDone
     * return false and get returns null at once instead of blocking.
     */
    private class FutureWrapper<V> : Future<V> {

        var future: Future<V>? = null

        override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
            return future?.cancel(mayInterruptIfRunning) ?: false
        }

        override fun isCancelled(): Boolean {
            return future?.isCancelled ?: false
        }

        override fun isDone(): Boolean {
            return future?.isDone ?: false
        }

        override fun get(): V? {
            return future?.get()
        }

        override fun get(timeout: Long, unit: TimeUnit?): V? {
            return future?.get(timeout, unit)
        }
    }

    private var tasksToDo: CountDownLatch? = null
    private val counter = Counter()
    private val futureWrappers: MutableList<FutureWrapper<*>> = arrayListOf()
    val interrupted: BooleanProperty = SimpleBooleanProperty(false).also {
        it.addChangeListener { flag: Boolean ->
            if (flag) {
                futureWrappers.doSynchronized { it.forEach { it.cancel(true) } }
            }
        }
    }

    fun <V> submit(task: Callable<V>): Future<V> {
        val future = FutureWrapper<V>().also { wrapper -> futureWrappers.doSynchronized { it.add(wrapper) } }

        // The slot number is the negated result of dec. With maxParallelTasks 2 and slots 1, 2, 3,
        // a counter value of 2 satisfies the predicate below for slots 1 and 2, and a value of 3
        // satisfies it for slot 3 only.
        val value = -counter.dec()
        // the task is handed to the delegate once the counter reaches its slot, unless interrupted
        counter.addDoOnValue({ !interrupted.get() && (it == maxParallelTasks && value <= maxParallelTasks || it == value) }, {
            future.future = delegate(Callable {
                try {
                    task.call()
                } catch (th: Throwable) {
                    Logger.error("Could not process task", th)
                    throw RuntimeException(th)
                } finally {
                    // Runs even when the task throws, so a failed task still counts down run's
                    // latch and still raises the counter toward the next slot.
                    tasksToDo?.countDown()
                    counter.inc()
                }
            }) as Future<V>
            // An interrupt that came after the check above found no future to cancel.
            futureWrappers.doSynchronized { if (interrupted.get()) future.cancel(true) }
        })
        return future
    }

    fun run(timeout: Long, unit: TimeUnit, horizon: Double) {
        val time = System.currentTimeMillis();
        // One latch count per slot handed out, so the counter must be read before setValue
        // overwrites it.
        tasksToDo = CountDownLatch(-counter.currentValue)
        counter.setValue(maxParallelTasks)
        // The await result is ignored, so run returns after the timeout even if tasks are still
        // pending.
        tasksToDo?.await(timeout, unit)
        ExecutorFactory.executionListener?.invoke(System.currentTimeMillis() - time, horizon)
    }
}
