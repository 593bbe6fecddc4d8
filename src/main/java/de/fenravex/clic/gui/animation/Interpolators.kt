/*
 * Easing functions that map a fraction from 0 to 1 onto an eased fraction.
 */
package de.fenravex.clic.gui.animation

import kotlin.math.cos

object Interpolators {

    val linear = { x: Float -> x }
    fun accelerate(factor: Float = 1f): (Float) -> Float = { input ->
        if (factor == 1f) {
            input * input
        } else {
            // Raises the input to the power 2*factor, so factor 1 would give the same square as
            // the branch above.
            Math.pow(input.toDouble(), (2 * factor).toDouble()).toFloat()
        }
    }

    /**
     * Traces a cosine S-curve: 0 gives 0, 0.5 gives 0.5 and 1 gives 1.
     */
    val accelerateDecelerate: (Float) -> Float = {
        (cos((it + 1) * Math.PI) / 2.0f)
            .toFloat() + 0.5f
    }
}
