package de.fenravex.clic.gui

import java.util.Properties

/**
 * Key-value store that keeps settings, ranking and saved matches between starts.
 */
interface PersistenceContext {
    fun getString(key: String, defaultValue: String): String

    fun getBoolean(key: String, defaultValue: Boolean): Boolean

    fun getInt(key: String, defaultValue: Int): Int

    /**
     * All stored entries whose key starts with prefix.
     */
    fun getProperties(prefix: String): Properties

    fun updateProperties(props: Properties): Boolean

    fun <T> updateProperty(key: String, value: T): Boolean
}
