package com.km.inpainteraser.gradient;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Holds finite-difference gradients of a 2-D int array. Each compute call replaces gradX and gradY
 * with new i-by-i2 arrays.
 */
public class GradientMatrix {
    public double[][] gradX;
    public double[][] gradY;

    int blue, green, red;

    /**
     * iArr needs at least i rows of at least i2 entries. gradY differentiates along the first
     * index and gradX along the second.
     */
    public void computeGradients(int[][] iArr, int i, int i2) {
        double[][] dArr = (double[][]) Array.newInstance(Double.TYPE, new int[]{i, i2});
        this.gradX = dArr;
        this.gradY = (double[][]) Array.newInstance(Double.TYPE, new int[]{i, i2});
        Vector vector = new Vector();
        // Coordinates run 1..n with unit spacing. Edge one-sided differences therefore divide by
        // 1, and interior central differences divide by 2.
        int[] iArr2 = new int[i];
        int[] iArr3 = new int[i2];
        for (int i3 = 0; i3 < i; i3++) {
            iArr2[i3] = i3 + 1;
        }
        for (int i4 = 0; i4 < i2; i4++) {
            iArr3[i4] = i4 + 1;
        }
        // With a single row, gradY stays all zero. The same holds for gradX with a single column.
        if (i > 1) {
            for (int i5 = 0; i5 < i2; i5++) {
                this.gradY[0][i5] = (((double) (iArr[1][i5] - iArr[0][i5])) * 1.0d) / ((double) (iArr2[1] - iArr2[0]));
                double[] dArr2 = this.gradY[i - 1];
                int i6 = i5;
                dArr2[i6] = (((double) (iArr[i - 1][i6] - iArr[i - 2][i6])) * 1.0d) / ((double) (iArr2[i - 1] - iArr2[i - 2]));
            }
        }
        if (i > 2) {
            // Example: first-index values 10, 20, 40 give gradY values 10, 15 and 20.
            for (int i7 = 1; i7 < i - 1; i7++) {
                for (int i8 = 0; i8 < i2; i8++) {
                    this.gradY[i7][i8] = (((double) (iArr[i7 + 1][i8] - iArr[i7 - 1][i8])) * 1.0d) / ((double) (iArr2[i7 + 1] - iArr2[i7 - 1]));
                }
            }
        }
        if (i2 > 1) {
            for (int i9 = 0; i9 < i; i9++) {
                this.gradX[i9][0] = (((double) (iArr[i9][1] - iArr[i9][0])) * 1.0d) / ((double) (iArr3[1] - iArr3[0]));
                this.gradX[i9][i2 - 1] = (((double) (iArr[i9][i2 - 1] - iArr[i9][i2 - 2])) * 1.0d) / ((double) (iArr3[i2 - 1] - iArr3[i2 - 2]));
            }
        }
        if (i2 > 2) {
            for (int i10 = 0; i10 < i; i10++) {
                for (int i11 = 1; i11 < i2 - 1; i11++) {
                    this.gradX[i10][i11] = (((double) (iArr[i10][i11 + 1] - iArr[i10][i11 - 1])) * 1.0d) / ((double) (iArr3[i11 + 1] - iArr3[i11 - 1]));
                }
            }
        }
    }

    // Gradients of packed RGB pixels: the R, G and B differences are summed and scaled by 3 * 255.
    public void computeColorGradients(int[][] iArr, int i, int i2) {
        // Unlike computeGradients, the first-index difference goes to gradX with its sign flipped,
        // and the second-index difference goes to gradY.
        double[][] dArr = (double[][]) Array.newInstance(Double.TYPE, new int[]{i, i2});
        this.gradX = dArr;
        this.gradY = (double[][]) Array.newInstance(Double.TYPE, new int[]{i, i2});
        int[] iArr2 = new int[i];
        int[] iArr3 = new int[i2];
        for (int i3 = 0; i3 < i; i3++) {
            iArr2[i3] = i3 + 1;
        }
        for (int i4 = 0; i4 < i2; i4++) {
            iArr3[i4] = i4 + 1;
        }
        if (i > 1) {
            for (int i6 = 0; i6 < i2; i6++) {
                unpackRgb(iArr, 1, i6);
                int i8 = red;
                int i9 = green;
                int i10 = blue;

                unpackRgb(iArr, 0, i6);
                int i11 = red;
                int i12 = green;
                int i13 = blue;

                // Edge values are left unscaled here. The loop below divides them by 765 only
                // after both edges of every column are set.
                this.gradX[0][i6] = -(((double) ((double) (i8 - i11)) / ((double) (iArr2[1] - iArr2[0]))) + ((double) ((double) (i9 - i12)) / ((double) (iArr2[1] - iArr2[0]))) + ((double) ((double) (i10 - i13)) / ((double) (iArr2[1] - iArr2[0]))));
                double[][] dArr2 = this.gradX;
                double[] dArr3 = dArr2[i - 1];
                int i17 = i6;

                unpackRgb(iArr, i - 1, i17);
                int i18 = red;
                int i19 = green;
                int i20 = blue;

                unpackRgb(iArr, i - 2, i17);
                int i21 = red;
                int i22 = green;
                int i23 = blue;

                dArr3[i6] = -(((double) ((double) (i18 - i21)) / ((double) (iArr2[i - 1] - iArr2[i - 2]))) + ((double) ((double) (i19 - i22)) / ((double) (iArr2[i - 1] - iArr2[i - 2]))) + ((double) ((double) (i20 - i23)) / ((double) (iArr2[i - 1] - iArr2[i - 2]))));
            }
            // Row 0 and row i - 1 are distinct whenever i > 1, so each edge value is divided
            // exactly once.
            for (int i9 = 0; i9 < i2; i9++) {
                gradX[0][i9] /= ((255 + 255) + 255);
                gradX[i - 1][i9] /= ((255 + 255) + 255);
            }
        }
        if (i > 2) {
            for (int i10 = 1; i10 < i - 1; i10++) {
                for (int i11 = 0; i11 < i2; i11++) {
                    unpackRgb(iArr, i10 + 1, i11);
                    int i12 = red;
                    int i13 = green;
                    int i14 = blue;

                    unpackRgb(iArr, i10 - 1, i11);
                    int i15 = red;
                    int i16 = green;
                    int i17 = blue;
                    // Example: a 255 rise in every channel gives -(765 / 2) / 765 = -0.5. Interior
                    // values therefore lie in [-0.5, 0.5] and edge values in [-1, 1].
                    this.gradX[i10][i11] = -(((double) ((double) (i12 - i15)) / ((double) (iArr2[i10 + 1] - iArr2[i10 - 1]))) + ((double) ((double) (i13 - i16)) / ((double) (iArr2[i10 + 1] - iArr2[i10 - 1]))) + ((double) ((double) (i14 - i17)) / ((double) (iArr2[i10 + 1] - iArr2[i10 - 1])))) / ((255 + 255) + 255);
                }
            }
        }
        if (i2 > 1) {
            for (int i18 = 0; i18 < i; i18++) {
                unpackRgb(iArr, i18, 1);
                int i19 = red;
                int i20 = green;
                int i21 = blue;

                unpackRgb(iArr, i18, 0);
                int i22 = red;
                int i23 = green;
                int i24 = blue;
                gradY[i18][0] = (((double) ((double) (i19 - i22)) / ((double) (iArr3[1] - iArr3[0]))) + ((double) ((double) (i20 - i23)) / ((double) (iArr3[1] - iArr3[0]))) + ((double) ((double) (i21 - i24)) / ((double) (iArr3[1] - iArr3[0]))));
                double[][] dArr4 = this.gradY;
                int i25 = i2 - 1;
                double[] dArr5 = dArr4[i18];

                unpackRgb(iArr, i18, i25);
                int i26 = red;
                int i27 = green;
                int i28 = blue;

                unpackRgb(iArr, i18, i2 - 2);
                int i29 = red;
                int i30 = green;
                int i31 = blue;
                dArr5[i25] = (((double) ((double) (i26 - i29)) / ((double) (iArr3[i25] - iArr3[i2 - 2]))) + ((double) ((double) (i27 - i30)) / ((double) (iArr3[i25] - iArr3[i2 - 2]))) + ((double) ((double) (i28 - i31)) / ((double) (iArr3[i2 - 1] - iArr3[i2 - 2]))));
            }
            // Edge columns get the same deferred scaling as the edge rows, but gradY is not
            // negated.
            for (int i32 = 0; i32 < i; i32++) {
                gradY[i32][0] /= ((255 + 255) + 255);
                gradY[i32][i2 - 1] /= ((255 + 255) + 255);
            }
        }
        if (i2 > 2) {
            for (int i33 = 0; i33 < i; i33++) {
                for (int i34 = 1; i34 < i2 - 1; i34++) {
                    unpackRgb(iArr, i33, i34 + 1);
                    int i35 = red;
                    int i36 = green;
                    int i37 = blue;

                    unpackRgb(iArr, i33, i34 - 1);
                    int i38 = red;
                    int i39 = green;
                    int i40 = blue;
                    gradY[i33][i34] = (((double) ((double) (i35 - i38)) / ((double) (iArr3[i34 + 1] - iArr3[i34 - 1]))) + ((double) ((double) (i36 - i39)) / ((double) (iArr3[i34 + 1] - iArr3[i34 - 1]))) + ((double) ((double) (i37 - i40)) / ((double) (iArr3[i34 + 1] - iArr3[i34 - 1])))) / ((255 + 255) + 255);
                }
            }
        }
    }

    // Splits a packed pixel into its red, green and blue channels.
    void unpackRgb(int[][] iArr, int i, int i2) {
        // Alpha bits are dropped. Each call overwrites the shared fields, so callers copy them
        // before the next call, and one instance cannot compute on two threads at once.
        red = iArr[i][i2] >> 16 & 255;
        green = iArr[i][i2] >> 8 & 255;
        blue = iArr[i][i2] & 255;
    }
}
