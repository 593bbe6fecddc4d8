/*
 * Three menu kinds as a plain enum carrying no data.
 */
package de.fenravex.clic.gui

enum class MenuType {
    Match, MatchConfig, CellsConfig
}
