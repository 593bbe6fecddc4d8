/*
 * Checks that the KI1 adviser, given the Test horizon, recommends winning and blocking moves for
 * yellow, and that GapsKI ranks more own gaps first when all else is equal. Boards are written top
 * row first, with '1' marking yellow coins.
 */
package de.fenravex.clic.ki;

import static de.fenravex.clic.Player.YELLOW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenravex.clic.gui.MatchType;
import de.fenravex.clic.gui.Participant;

import org.junit.jupiter.api.Test;

class AdviserTest {

    private static Advice.Column advice(String board) {
        Adviser<?> adviser = Participant.KI1.INSTANCE.newAdviser(YELLOW);
        adviser.setHorizon(MatchType.Test.getHorizon());
        // Only the first recommended column is looked at.
        return adviser.recommend(Field.fromString(board, (byte) 4), YELLOW).columns.get(0);
    }

    @Test
    void theAdviserTakesAnImmediateWin() {
        Advice.Column column = advice(
              "| | | | | | | |\n"
            + "| | | | | | | |\n"
            + "| | | | | | | |\n"
            + "| | | | | | | |\n"
            + "| |2|2|2| | | |\n"
            + "|2|1|1|1| |2| |");
        // Column 4 is empty, so a coin there lands in the bottom row next to yellow's three in
        // columns 1 to 3.
        assertEquals(4, column.column);
        assertEquals(YELLOW, column.winner);
    }

    @Test
    void gapsKIPrefersMoreOwnPotentialGapsWhenAllElseTies() {
        int[][][] more = new int[2][3][3], fewer = new int[2][3][3];
        more[YELLOW.index][2][0] = 2;
        // A negative result means the first array, which has one nonzero count for yellow, is
        // preferred over the all-zero one.
        assertTrue(new GapsKI(YELLOW).compare(more, fewer, null, 0, YELLOW) < 0);
    }

    @Test
    void theAdviserBlocksAnImmediateLoss() {
        Advice.Column column = advice(
              "| | | | | | | |\n"
            + "| | | | | | | |\n"
            + "| | | | | | | |\n"
            + "| | | | | | | |\n"
            + "|1| |1| | | | |\n"
            + "|2|2|2| |1| | |");
        // Red has three in columns 0 to 2 of the bottom row, so yellow is forced into column 3.
        assertEquals(3, column.column);
        assertEquals(true, column.forced());
    }
}
