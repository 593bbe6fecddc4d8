/*
 * Match kinds, each carrying a mutable horizon and a score count, with per-kind checks.
 */
package de.fenravex.clic.gui

enum class MatchType(var horizon: Double, val scoreCount: Int) {

    Demo(0.05, 0), Test(0.9, 1), Rank(1.2, 2);

    val isDemoMatch get() = this == Demo

    val isRankMatch get() = this == Rank

    val isTestMatch get() = this == Test
}
