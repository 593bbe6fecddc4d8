/*
 * Abstract kind of Match.Move, built from a match, adding no members.
 */
package de.fenravex.clic.gui.match

abstract class Insertion (
    match: Match): Match.Move(match) {
}
