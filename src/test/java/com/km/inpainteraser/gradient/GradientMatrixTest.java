/*
 * Runs GradientMatrix on small matrices whose gradients can be worked by hand. gradY holds
 * differences between rows and gradX differences between columns. Each is one-sided at the ends
 * and a halved central difference inside. A single-row input is included, and the colour variant
 * is checked on black, white and red.
 */
package com.km.inpainteraser.gradient;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GradientMatrixTest {

    @Test
    public void gradientsAreOneSidedAtTheEdgesAndCentralInside() {
        GradientMatrix matrix = new GradientMatrix();
        // Column 0 reads 10, 20, 40 down the rows. That gives gradY 20 − 10 = 10 at the top, (40 −
        // 10) / 2 = 15 in the middle and 40 − 20 = 20 at the bottom.
        matrix.computeGradients(new int[][]{{10, 12, 18}, {20, 20, 20}, {40, 30, 20}}, 3, 3);
        assertArrayEquals(new double[]{10, 8, 2}, matrix.gradY[0], 0);
        assertArrayEquals(new double[]{15, 9, 1}, matrix.gradY[1], 0);
        assertArrayEquals(new double[]{20, 10, 0}, matrix.gradY[2], 0);
        assertArrayEquals(new double[]{2, 4, 6}, matrix.gradX[0], 0);
        assertArrayEquals(new double[]{-10, -10, -10}, matrix.gradX[2], 0);

        // With one row there is nothing to difference vertically, so gradY is all zero. Across 1,
        // 5, 2, gradX is 5 − 1 = 4, then (2 − 1) / 2 = 0.5, then 2 − 5 = −3.
        matrix.computeGradients(new int[][]{{1, 5, 2}}, 1, 3);
        assertArrayEquals(new double[]{0, 0, 0}, matrix.gradY[0], 0);
        assertArrayEquals(new double[]{4, 0.5, -3}, matrix.gradX[0], 0);
    }

    @Test
    public void colourGradientsSumTheChannelsScaledTo765() {
        int black = 0xFF000000, white = 0xFFFFFFFF, red = 0xFFFF0000;
        // Channel sums are divided by 3 × 255 = 765. Red sums to 255, black to 0 and white to 765,
        // so a step from red to white is 510 / 765 = 2/3.
        GradientMatrix matrix = new GradientMatrix();
        // Down the rows: black, white, white. Along the columns: red, black, white.
        matrix.computeColorGradients(new int[][]{{red, black, white}, {white, white, white}, {white, white, white}}, 3, 3);
        // The row difference goes to gradX with its sign flipped: -1 at an edge, -0.5 inside.
        assertArrayEquals(new double[]{-2 / 3.0, -1, 0}, matrix.gradX[0], 1e-9);
        // Column 0 is red, white, white. In the middle row the central difference is (765 − 255) /
        // 2 / 765 = 1/3, and with the sign flipped it becomes −1/3.
        assertArrayEquals(new double[]{-1 / 3.0, -0.5, 0}, matrix.gradX[1], 1e-9);
        assertArrayEquals(new double[]{0, 0, 0}, matrix.gradX[2], 1e-9);
        // The column difference goes to gradY unchanged.
        assertArrayEquals(new double[]{-1 / 3.0, 1 / 3.0, 1}, matrix.gradY[0], 1e-9);
        // Row 1 is all white, so nothing changes along it.
        assertArrayEquals(new double[]{0, 0, 0}, matrix.gradY[1], 1e-9);
    }
}
