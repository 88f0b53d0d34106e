/*
 * Checks that HeadingCalculator gives headings clockwise from north, measured from the previous
 * fix, and starts at 0 when there is no earlier fix.
 */
package milator.tracker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HeadingCalculatorTest {

    @Test
    public void headingIsFromThePreviousFixClockwiseFromNorth() {
        HeadingCalculator calc = new HeadingCalculator();
        assertEquals(0.0f, calc.getHeading(45.0f, -93.0f), 0.0f);
        assertEquals(270.0f, calc.getHeading(45.0f, -93.01f), 0.01f);
        // no movement keeps the last heading
        assertEquals(270.0f, calc.getHeading(45.0f, -93.01f), 0.01f);
        // Moving south from the last fix gives 180.
        assertEquals(180.0f, calc.getHeading(44.99f, -93.01f), 0.01f);
    }
}
