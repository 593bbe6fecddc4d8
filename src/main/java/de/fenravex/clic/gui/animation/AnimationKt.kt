@file:JvmName("AnimationKt")

package de.fenravex.clic.gui.animation

/**
 * Shared by the timer callback and state listeners; access it only inside doSynchronized.
 */
internal val animations = mutableListOf<Animation>()
