/*
 * Schedules special moves in a match. Random progress markers are drawn once. createForProgress
 * fires on a marker and picks an enabled move type, preferring the least recently used one.
 * createFromClass builds an enabled move of a given class and clears markers just ahead.
 */
package de.fenravex.clic.gui.match

import java.util.TreeSet

import javafx.beans.property.ReadOnlyBooleanProperty

import kotlin.random.Random

class InsertionFactory(private val match: Match) {

    private val factoryMethods = arrayOf<Pair<(match: Match) -> Match.Move, ReadOnlyBooleanProperty>>(
        ::PlungerMove to match.steerage.plunger,
        ::ExchangeMove to match.steerage.exchange,
        ::TrapdoorMove to match.steerage.trapdoor)
    private val footprint: MutableList<(match: Match) -> Match.Move> = mutableListOf()

    private val insertionMarkers: TreeSet<Int> = run {
        val steerage = match.steerage
        // Ten markers per block early on or in demo matches, otherwise two.
        val rhythm = if (match.type.isDemoMatch || steerage.cellWinCount.get() < 4) 10 else 2
        val spread = 15
        var offset = steerage.cellWinCount.get()
        TreeSet<Int>().apply {
            // Each pass fills one block of 15 values starting at offset, until the board's cell
            // count is passed; duplicate picks collapse.
            do {
                for (i in 1..rhythm) {
                    generateSequence { Random.nextInt(offset, offset + spread) }
                        // accept an existing marker or a value with no other marker within two steps
                        .filter { rnd -> contains(rnd) || subSet(rnd - 2, rnd + 3).isEmpty() }
                        .first()
                        .also { add(it) }
                }
                offset += spread
            } while (offset < steerage.cellColumnCount.get() * steerage.cellRowCount.get())
        }
    }
    fun createForProgress(): Match.Move? {
        val progress = match.getMoveChain().firstOrNull()?.descendant?.progress ?: 0
        if (progress !in insertionMarkers) {
            return null
        }
        insertionMarkers.remove(progress)
        val candidates = factoryMethods
            .filter { (_, available) -> available.get() }
            .map { (method, _) -> method }
        // Keeping fewer entries than candidates leaves at least one candidate unlisted.
        while (footprint.isNotEmpty() && footprint.size >= candidates.size) {
            footprint.removeAt(0)
        }
        if (candidates.isEmpty()) {
            return null
        } else {
            // Unlisted candidates have index -1 and win, otherwise the least recently used one
            // does; ties keep factoryMethods order. For example, footprint [Plunger, Exchange]
            // yields Trapdoor.
            val insert = candidates
                .map { it to footprint.indexOf(it) }
                .sortedBy { (method, idx) ->
                    idx
                }
                .first().first
            footprint.add(insert)
            return insert(match)
        }
    }

    fun createFromClass(forClass: Class<out Any>): Match.Move? {
        val progress = match.getMoveChain().firstOrNull()?.progress ?: 0
        // Drops every marker below progress + 3, so none fires in the next few steps.
        insertionMarkers.removeAll { it < progress + 3 }
        val candidates = factoryMethods
            .filter { (_, available) -> available.get() }
            .map { (method, _) -> method }
            .map { it(match) }
        // Requires an exact class match, so subclasses do not qualify.
        return candidates.firstOrNull { forClass == it::class.java }
    }

}
