/*
 * Declares how an AI evaluates a Field into a value and ranks two values for a player, plus a
 * helper that renders such values as text.
 */
package de.fenravex.clic.ki

import de.fenravex.clic.Player
import java.util.Arrays

interface KI<V> {
    fun calculateValue(field: Field?, progress: Int): V;

    fun compare(firstValue: V, secondValue: V, field: Field, progress: Int, player: Player) : Int;

    fun compare(firstValue: V, firstX:Int, secondValue: V, secondX:Int, field: Field, progress: Int, player:Player) : Int;

    object ValueToString {

        fun get(value: Any?): String {
            val string = StringBuilder()
            // Nested arrays recurse and Field elements are dropped, e.g. arrayOf(1, intArrayOf(2,
            // 3)) gives "[1, [2, 3]]".
            if (value is Array<*>) {
                string.append("[")
                for (i in 0 until value.size) {
                    val curValue = value[i]
                    if (curValue !is Field) {
                        string.append(if (i > 0) ", " else "").append(get(curValue))
                    }
                }
                string.append("]")
            } else if (value is IntArray) {
                string.append(Arrays.toString(value))
            } else {
                // A null value appends as "null".
                string.append(value)
            }
            return string.toString()
        }
    }
}
