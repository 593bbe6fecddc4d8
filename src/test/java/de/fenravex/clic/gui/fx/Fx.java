/*
 * Lets code on the test runner's thread start the JavaFX runtime once and run work on its
 * application thread, waiting for the result. It also polls a condition there until it holds or a
 * time limit passes.
 */
package de.fenravex.clic.gui.fx;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/**
 * Runs test code on the JavaFX application thread, and waits there for a condition.
 */
public final class Fx {

    private static boolean started;

    private Fx() {
    }

    /**
     * Platform.startup may run only once per process, so the flag, guarded by the class lock, lets
     * every caller invoke start. Implicit exit is turned off so that closing a window does not end
     * the runtime that later code still needs.
     */
    public static synchronized void start() {
        if (!started) {
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    public static <T> T call(Callable<T> action) throws Exception {
        start();
        // Code already on the application thread runs directly. Posting it with runLater and then
        // waiting would block the very thread that must run it.
        if (Platform.isFxApplicationThread()) {
            return action.call();
        }
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        // Waits at most 10 seconds. An exception thrown by the action arrives wrapped in an
        // ExecutionException.
        return task.get(10, TimeUnit.SECONDS);
    }

    public static void await(String what, long timeoutMillis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked on the application thread at least once and then every 50 ms,
        // so even a zero timeout checks it.
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
