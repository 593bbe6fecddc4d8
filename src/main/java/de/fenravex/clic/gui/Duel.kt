/*
 * Maps players to participants by Player.index: yellow's index holds yellow and every other index
 * holds red, while player() maps back through list position.
 */
package de.fenravex.clic.gui

import de.fenravex.clic.Player

/**
 * Duel encapsulation to hide side connection
 */
class Duel(
    yellow: Participant,
    red: Participant
) {
    val participants = Array(2) {
        when (it) {
            Player.YELLOW.index -> yellow
            else -> red
        }
    }.toList()

    fun participant(player: Player) = participants[player.index]
    fun player(participant: Participant): Player = Player.forIndex(participants.indexOf(participant))
}
