/*
 * Turns a 2-D grid into two same-sized arrays of finite differences, with one-sided differences on
 * the borders, central differences inside, and grid spacing fixed at one. computeGradients works
 * on plain ints, and computeColorGradients on packed RGB pixels, using unpackRgb to split each
 * neighbor into channels. unpackRgb hands back its result through the red, green and blue fields,
 * so each caller copies them into locals before the next unpack. Both compute methods replace
 * gradX and gradY, so readers see only the latest call's result.
 */
package com.km.inpainteraser.gradient;

/**
 * Holds finite-difference gradients of a 2-D int array. Each compute call replaces gradX and gradY
 * with new rows-by-columns arrays.
 */
public class GradientMatrix {
    public double[][] gradX;
    public double[][] gradY;

    /**
     * Scratch output of unpackRgb, overwritten on every call; calls on one instance must not
     * overlap, or channels from different pixels get mixed.
     */
    int blue, green, red;

    /**
     * values needs at least rows rows of at least columns entries. gradY differentiates along the
     * first index and gradX along the second.
     */
    public void computeGradients(int[][] values, int rows, int columns) {
        this.gradX = new double[rows][columns];
        this.gradY = new double[rows][columns];
        // Coordinates are 1-based and evenly spaced, so edge divisors are 1 and central divisors
        // are 2; for a column holding 3, 7, 15 down the rows, gradY becomes 4, 6 and 8.
        int[] rowCoords = new int[rows];
        int[] columnCoords = new int[columns];
        for (int row = 0; row < rows; row++) {
            rowCoords[row] = row + 1;
        }
        for (int column = 0; column < columns; column++) {
            columnCoords[column] = column + 1;
        }
        // Edge differences need a neighbor at index 1; with a single row, gradY keeps the zeros
        // from array creation.
        if (rows > 1) {
            for (int column = 0; column < columns; column++) {
                this.gradY[0][column] = (double) (values[1][column] - values[0][column]) / (rowCoords[1] - rowCoords[0]);
                this.gradY[rows - 1][column] = (double) (values[rows - 1][column] - values[rows - 2][column]) / (rowCoords[rows - 1] - rowCoords[rows - 2]);
            }
        }
        // Interior rows exist only when there are at least three, since rows 0 and rows - 1 are
        // already filled above.
        if (rows > 2) {
            for (int row = 1; row < rows - 1; row++) {
                for (int column = 0; column < columns; column++) {
                    this.gradY[row][column] = (double) (values[row + 1][column] - values[row - 1][column]) / (rowCoords[row + 1] - rowCoords[row - 1]);
                }
            }
        }
        // Same scheme along the second index; with a single column, gradX stays all zeros.
        if (columns > 1) {
            for (int row = 0; row < rows; row++) {
                this.gradX[row][0] = (double) (values[row][1] - values[row][0]) / (columnCoords[1] - columnCoords[0]);
                this.gradX[row][columns - 1] = (double) (values[row][columns - 1] - values[row][columns - 2]) / (columnCoords[columns - 1] - columnCoords[columns - 2]);
            }
        }
        if (columns > 2) {
            for (int row = 0; row < rows; row++) {
                for (int column = 1; column < columns - 1; column++) {
                    this.gradX[row][column] = (double) (values[row][column + 1] - values[row][column - 1]) / (columnCoords[column + 1] - columnCoords[column - 1]);
                }
            }
        }
    }

    // Gradients of packed RGB pixels: the R, G and B differences are summed and scaled by 3 * 255.
    public void computeColorGradients(int[][] pixels, int rows, int columns) {
        this.gradX = new double[rows][columns];
        this.gradY = new double[rows][columns];
        int[] rowCoords = new int[rows];
        int[] columnCoords = new int[columns];
        for (int row = 0; row < rows; row++) {
            rowCoords[row] = row + 1;
        }
        for (int column = 0; column < columns; column++) {
            columnCoords[column] = column + 1;
        }
        // Here differences along the first index go into gradX, negated, and those along the
        // second index into gradY, the reverse of the pairing in computeGradients.
        if (rows > 1) {
            for (int column = 0; column < columns; column++) {
                // Both neighbors are unpacked into the shared fields, so each set is copied out
                // before the next call overwrites it.
                unpackRgb(pixels, 1, column);
                int nextRed = red;
                int nextGreen = green;
                int nextBlue = blue;

                unpackRgb(pixels, 0, column);
                int prevRed = red;
                int prevGreen = green;
                int prevBlue = blue;

                this.gradX[0][column] = -((double) (nextRed - prevRed) / (rowCoords[1] - rowCoords[0]) + (double) (nextGreen - prevGreen) / (rowCoords[1] - rowCoords[0]) + (double) (nextBlue - prevBlue) / (rowCoords[1] - rowCoords[0]));

                unpackRgb(pixels, rows - 1, column);
                int lastRed = red;
                int lastGreen = green;
                int lastBlue = blue;

                unpackRgb(pixels, rows - 2, column);
                int beforeLastRed = red;
                int beforeLastGreen = green;
                int beforeLastBlue = blue;

                this.gradX[rows - 1][column] = -((double) (lastRed - beforeLastRed) / (rowCoords[rows - 1] - rowCoords[rows - 2]) + (double) (lastGreen - beforeLastGreen) / (rowCoords[rows - 1] - rowCoords[rows - 2]) + (double) (lastBlue - beforeLastBlue) / (rowCoords[rows - 1] - rowCoords[rows - 2]));
            }
            // Row 0 and row rows - 1 are distinct whenever rows > 1, so each edge value is divided
            // exactly once.
            for (int column = 0; column < columns; column++) {
                // Dividing by 765 keeps edge values within [-1, 1]; a step from black to white
                // across the edge sums to 765 / 1, which gives 1 before negation.
                gradX[0][column] /= 3 * 255;
                gradX[rows - 1][column] /= 3 * 255;
            }
        }
        if (rows > 2) {
            for (int row = 1; row < rows - 1; row++) {
                for (int column = 0; column < columns; column++) {
                    unpackRgb(pixels, row + 1, column);
                    int nextRed = red;
                    int nextGreen = green;
                    int nextBlue = blue;

                    unpackRgb(pixels, row - 1, column);
                    int prevRed = red;
                    int prevGreen = green;
                    int prevBlue = blue;
                    // The interior divisor is 2, so these values stay within [-0.5, 0.5]; white in
                    // row + 1 and black in row - 1 gives -(765 / 2) / 765 = -0.5.
                    this.gradX[row][column] = -((double) (nextRed - prevRed) / (rowCoords[row + 1] - rowCoords[row - 1]) + (double) (nextGreen - prevGreen) / (rowCoords[row + 1] - rowCoords[row - 1]) + (double) (nextBlue - prevBlue) / (rowCoords[row + 1] - rowCoords[row - 1])) / (3 * 255);
                }
            }
        }
        if (columns > 1) {
            for (int row = 0; row < rows; row++) {
                unpackRgb(pixels, row, 1);
                int nextRed = red;
                int nextGreen = green;
                int nextBlue = blue;

                unpackRgb(pixels, row, 0);
                int prevRed = red;
                int prevGreen = green;
                int prevBlue = blue;
                // Left unscaled here; the loop below divides both edge columns by 765.
                gradY[row][0] = (double) (nextRed - prevRed) / (columnCoords[1] - columnCoords[0]) + (double) (nextGreen - prevGreen) / (columnCoords[1] - columnCoords[0]) + (double) (nextBlue - prevBlue) / (columnCoords[1] - columnCoords[0]);

                unpackRgb(pixels, row, columns - 1);
                int lastRed = red;
                int lastGreen = green;
                int lastBlue = blue;

                unpackRgb(pixels, row, columns - 2);
                int beforeLastRed = red;
                int beforeLastGreen = green;
                int beforeLastBlue = blue;
                gradY[row][columns - 1] = (double) (lastRed - beforeLastRed) / (columnCoords[columns - 1] - columnCoords[columns - 2]) + (double) (lastGreen - beforeLastGreen) / (columnCoords[columns - 1] - columnCoords[columns - 2]) + (double) (lastBlue - beforeLastBlue) / (columnCoords[columns - 1] - columnCoords[columns - 2]);
            }
            for (int row = 0; row < rows; row++) {
                gradY[row][0] /= 3 * 255;
                gradY[row][columns - 1] /= 3 * 255;
            }
        }
        if (columns > 2) {
            for (int row = 0; row < rows; row++) {
                for (int column = 1; column < columns - 1; column++) {
                    unpackRgb(pixels, row, column + 1);
                    int nextRed = red;
                    int nextGreen = green;
                    int nextBlue = blue;

                    unpackRgb(pixels, row, column - 1);
                    int prevRed = red;
                    int prevGreen = green;
                    int prevBlue = blue;
                    // Scaled inline like the interior of gradX, but without its negation.
                    gradY[row][column] = ((double) (nextRed - prevRed) / (columnCoords[column + 1] - columnCoords[column - 1]) + (double) (nextGreen - prevGreen) / (columnCoords[column + 1] - columnCoords[column - 1]) + (double) (nextBlue - prevBlue) / (columnCoords[column + 1] - columnCoords[column - 1])) / (3 * 255);
                }
            }
        }
    }

    // Splits a packed pixel into its red, green and blue channels.
    void unpackRgb(int[][] pixels, int row, int column) {
        // Shifts bind tighter than &, so each channel is the byte at bit 16, 8 or 0, and the top
        // byte is dropped; 0xFF336699 gives red 0x33, green 0x66 and blue 0x99.
        red = pixels[row][column] >> 16 & 255;
        green = pixels[row][column] >> 8 & 255;
        blue = pixels[row][column] & 255;
    }
}
