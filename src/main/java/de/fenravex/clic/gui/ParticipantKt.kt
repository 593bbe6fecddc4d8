package de.fenravex.clic.gui

/**
 * Writes a participant into a rank; while null, advanceRank moves no one.
 */
internal var updateRankParticipant: ((Rank, Participant) -> Unit)? = null
