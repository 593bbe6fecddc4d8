package de.fenravex.clic.util

import java.util.logging.Level

/**
 * Global Object to log informations, warns or errors
 */

object Logger {

    /**
     * The log used by the Logger
     */
    val log = java.util.logging.Logger.getLogger("Clic").apply {
        // At INFO, debug messages at FINE are dropped unless the level is lowered.
        level = Level.INFO
    }

    /**
     * Send a [Level.FINE] message to the log
     */
    fun debug(msg: () -> String) {
        // The message lambda only runs when FINE is loggable, so costly strings aren't built for
        // dropped messages.
        if (log.isLoggable(Level.FINE)) {
            // msg() returns a String, so this calls the String overload with no throwable.
            debug(msg())
        }
    }

    /**
     * Send a [Level.FINE] message to the log
     *
     * @param msg message to log
     * @param th  (optional) throwable to log
     */
    fun debug(msg: String? = null, th: Throwable? = null) {
        // Both msg and th may be null; the default call passes null for both.
        log.log(Level.FINE, msg, th)
    }

    /**
     * Send a [Level.INFO] message to the log
     */
    fun info(msg: () -> String) {
        if (log.isLoggable(Level.INFO)) {
            info(msg())
        }
    }

    /**
     * Send a [Level.INFO] message to the log
     *
     * @param msg  message to log
     * @param th   (optional) throwable to log
     */
    fun info(msg: String? = null, th: Throwable? = null) {
        log.log(Level.INFO, msg, th)
    }

    /**
     * Send a [Level.WARNING] message to the log
     */
    fun warn(msg: () -> String) {
        if (log.isLoggable(Level.WARNING)) {
            warn(msg())
        }
    }

    /**
     * Send a [Level.WARNING] message to the log
     *
     * @param msg  message to log
     * @param th   (optional) throwable to log
     */
    fun warn(msg: String? = null, th: Throwable? = null) {
        log.log(Level.WARNING, msg, th)
    }

    /**
     * Send a [Level.SEVERE] message to the log
     */
    fun error(msg: () -> String) {
        if (log.isLoggable(Level.SEVERE)) {
            error(msg())
        }
    }

    /**
     * Send a [Level.SEVERE] message to the log
     *
     * @param msg  message to log
     * @param th   (optional) throwable to log
     */
    fun error(msg: String? = null, th: Throwable? = null) {
        log.log(Level.SEVERE, msg, th)
    }

}
