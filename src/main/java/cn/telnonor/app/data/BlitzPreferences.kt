/*
 * Implements BlitzStorage over one private SharedPreferences file, reading single keys and writing
 * batches of ints and strings.
 */
package cn.telnonor.app.data

import android.content.Context
import androidx.core.content.edit

/**
 * Android-backed storage for the Blitz game, kept in the private `bb_prefs`
 * preferences file.
 */
class BlitzPreferences(
    context: Context,
) : BlitzStorage {

    private val prefs = context.applicationContext
        .getSharedPreferences("bb_prefs", Context.MODE_PRIVATE)

    override fun text(key: String): String? = prefs.getString(key, null)

    /**
     * A missing key reads as 0, so use contains to tell an absent value from a stored zero.
     */
    override fun number(key: String): Int = prefs.getInt(key, 0)

    override fun contains(key: String): Boolean = prefs.contains(key)

    override fun write(numbers: Map<String, Int>, strings: Map<String, String>) {
        // Both maps go into a single edit, which is applied as one batch.
        prefs.edit {
            numbers.forEach { (key, value) -> putInt(key, value) }
            strings.forEach { (key, value) -> putString(key, value) }
        }
    }
}
