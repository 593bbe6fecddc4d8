/*
 * Process-wide source of Executors that share one configured delegate and parallel limit; each
 * createExecutor call interrupts the previous executor, so only the newest one keeps dispatching
 * tasks.
 */
package de.fenravex.clic.ki

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object ExecutorFactory {

    private var delegate: ((Callable<Any?>) -> Future<Any?>)? = null
    private var maxParallelTasks = Integer.MAX_VALUE

    /**
     * Executor.run calls this with the elapsed milliseconds and the horizon it was given.
     */
    var executionListener: ((Long, Double) -> Unit)? = null

    fun init(delegate: (Callable<Any?>) -> Future<Any?>, maxParallelTasks: Int) {
        this.delegate = delegate
        this.maxParallelTasks = maxParallelTasks
    }

    fun init(exec: ExecutorService, maxParallelTasks: Int = Integer.MAX_VALUE) {
        this.delegate = {
            exec.submit(it)
        }
        this.maxParallelTasks = maxParallelTasks
    }

    private var currentExecutor: Executor? = null

    fun createExecutor(): Executor {
        synchronized(this) {
            if (delegate == null) {
                // Without a prior init, tasks go to a single worker thread with no parallel limit.
                init(Executors.newSingleThreadExecutor())
            }
            val executor = Executor(delegate!!, maxParallelTasks)
            currentExecutor?.interrupted?.set(true)
            currentExecutor = executor
            return executor
        }
    }
}
