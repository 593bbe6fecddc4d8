/*
 * Base for moves tied to the player who makes them in a match.
 */
package de.fenravex.clic.gui.match

import de.fenravex.clic.Player

abstract class PlayerMove(val player: Player, match: Match) : Match.Move(match)
