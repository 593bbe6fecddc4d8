/*
 * Tests Field's basic rules: coins stacking in columns and undo, win detection in each
 * orientation, a vertical win of five on four columns, the full board, and the text format read by
 * fromString and written by toString. Boards are written top row first with cells between bars,
 * and '1' marks yellow, as the last test checks.
 */
package de.fenravex.clic.ki;

import static de.fenravex.clic.Player.RED;
import static de.fenravex.clic.Player.YELLOW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FieldTest {

    /** Plays yellow into col of the board, which must win, and returns the win. */
    private static Field.Win.Orientation winningPlay(String board, int col) {
        Field field = Field.fromString(board, (byte) 4);
        assertEquals(Field.Played.WON, field.play(YELLOW, col));
        // The win is looked up at row level - 1, the cell of the coin just played.
        return field.win(field.allocation(YELLOW), col, field.level(col) - 1).orientation;
    }

    @Test
    void coinsStackInAColumnAndUndoTakesTheTopOne() {
        Field field = new Field();
        assertEquals(Field.Played.NONE, field.play(YELLOW, 2));
        field.play(RED, 2);
        assertEquals(2, field.level(2));
        assertEquals(RED, field.getLastPlayer(2));
        field.undo(2);
        // Undo on empty column 5 leaves the rest unchanged, so one coin remains in all.
        field.undo(5);
        assertEquals(1, field.level(2));
        assertEquals(YELLOW, field.getPlayer(2, 0));
        assertEquals(1, field.progress());
    }

    @Test
    void fourInALineWinInEveryOrientation() {
        assertEquals(Field.Win.Orientation.HORIZONTAL, winningPlay(
              "| | | | | | | |\n"
            + "|2|2|2| | | | |\n"
            + "|1|1|1| | | | |", 3));
        assertEquals(Field.Win.Orientation.VERTICAL, winningPlay(
              "| | | | | | | |\n"
            + "|1| | | | | | |\n"
            + "|1|2| | | | | |\n"
            + "|1|2|2| | | | |", 0));
        // The coin lands at row 3 of column 3 and completes the rising line (0,0), (1,1), (2,2),
        // (3,3).
        assertEquals(Field.Win.Orientation.DIAGONAL, winningPlay(
              "| | | | | | | |\n"
            + "| | |1|2| | | |\n"
            + "| |1|2|2| | | |\n"
            + "|1|2|1|2| | | |", 3));
        // The coin lands at row 0 of column 3 and completes the falling line through (2,1), (1,2)
        // and (0,3), which is also reported as DIAGONAL.
        assertEquals(Field.Win.Orientation.DIAGONAL, winningPlay(
              "|1| | | | | | |\n"
            + "|2|1| | | | | |\n"
            + "|2|2|1| | | | |\n"
            + "|2|2|2| | | | |", 3));
    }

    @Test
    void onFourColumnsFiveInAColumnWinVertically() {
        for (byte rows : new byte[] {5, 7}) {
            // The arguments are rows, columns and win count, so this field has four columns and
            // needs five in a line.
            Field field = new Field(rows, (byte) 4, (byte) 5);
            for (int i = 0; i < 4; i++) {
                assertEquals(Field.Played.NONE, field.play(YELLOW, 1));
            }
            assertEquals(Field.Played.WON, field.play(YELLOW, 1));
            // The fifth coin sits at row 4. With 5 rows it also fills the column.
            assertEquals(Field.Win.Orientation.VERTICAL, field.win(field.allocation(YELLOW), 1, 4).orientation);
        }
    }

    @Test
    void theLastFreeCellFillsTheBoardAndAFullColumnTakesNoCoin() {
        // Five rows of four columns, with the only free cell at the top of column 3.
        String board = "|1|2|1| |\n"
                     + "|1|2|1|2|\n"
                     + "|2|1|2|1|\n"
                     + "|2|1|2|1|\n"
                     + "|1|2|1|2|";
        Field field = Field.fromString(board, (byte) 4);
        assertFalse(field.isFull());
        assertEquals(Field.Played.NONE, field.play(RED, 3));
        assertTrue(field.isFull());
        // Column 0 is already full, so it takes no coin.
        assertEquals(Field.Played.NOT_POSSIBLE, field.play(YELLOW, 0));
    }

    @Test
    void fromStringReadsWhatToStringWrites() {
        String board = "| | | |\n| |2| |\n|1|2|1|";
        Field field = Field.fromString(board, (byte) 3);
        assertEquals(3, field.rows);
        assertEquals(3, field.columns);
        assertEquals(YELLOW, field.getPlayer(2, 0));
        assertEquals(board, field.toString());
        // An empty string parses to null.
        assertNull(Field.fromString("", (byte) 3));
    }
}
