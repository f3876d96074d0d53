/*
 * Checks two support helpers from Java: SuppressedExceptions attaching one exception to another,
 * and the ProgressionUtilsKt arithmetic traced on small progressions.
 */
package support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SupportTest {

    /** The reflective lookup finds Throwable.addSuppressed(Throwable), so the exception is attached. */
    @Test
    public void addSuppressedAttachesException() {
        Throwable cause = new IllegalStateException();
        Throwable exception = new IllegalArgumentException();
        new SuppressedExceptions().addSuppressed(cause, exception);
        assertArrayEquals(new Throwable[]{exception}, cause.getSuppressed());
    }

    @Test
    public void progressionLastElement() {
        // Floor-style remainder: -7 mod 3 gives 2, where Java's % would give -1.
        assertEquals(2, ProgressionUtilsKt.mod(-7, 3));
        // The terms are 1, 4, 7; the next one, 10, passes 9, so 7 is last.
        assertEquals(7, ProgressionUtilsKt.getProgressionLastElement(1, 9, 3));
        // Counting down: 10, 6, 2; the next one, -2, passes 1.
        assertEquals(2, ProgressionUtilsKt.getProgressionLastElement(10, 1, -4));
        // The start lies past the end with a positive step, and the end, 0, comes back.
        assertEquals(0, ProgressionUtilsKt.getProgressionLastElement(5, 0, 2));
        // A zero step is refused.
        assertThrows(IllegalArgumentException.class, () -> ProgressionUtilsKt.getProgressionLastElement(1, 9, 0));
    }
}
