package de.fenravex.clic.gui

import de.fenravex.clic.Player

/**
 * Representing the state of Stone placement for a player.
 */
sealed class HelpType {
    /**
     * Only Win names a player; Warn and Stop are shared singletons.
     */
    class Win(val player: Player) : HelpType()
    object Warn : HelpType()
    object Stop : HelpType()
}
