/*
 * Fits y as a linear combination of the given predictor columns, with no implicit constant term,
 * by solving the normal equations (XᵀX)β = Xᵀy. The constructor builds XᵀX and Xᵀy, inverts XᵀX in
 * place with invertMatrix, and multiplies out the coefficients. It then computes R², the F
 * statistic and the residual standard error. Finally it scales the inverse into the coefficient
 * covariance, whose diagonal square roots are the coefficient errors.
 */
package org.dornenor.simphy.lab.regression.custom;

import org.dornenor.simphy.utilities.MathUtils;

public class MultipleRegression {

    public double[] coefficients;
    public double[] coefficientErrors;
    double rSquared;
    double stdError;
    double fStatistic;
    double[][] xtxInverse;

    /**
     * Each xs[i] is one predictor column read at indexes 0..N-1, so it needs at least y.length
     * entries; a column of ones supplies an intercept.
     */
    public MultipleRegression(double[] y, double[]... xs) {
        int N = y.length;
        int column_count = xs.length;
        // row_count is the residual degrees of freedom N − p; with N = 10 and three columns it is
        // 7.
        int row_count = N - column_count;
        double[] yhat = new double[N];
        double[] errors = new double[N];
        // With too few rows the constructor returns before allocating anything, so coefficients
        // stays null, getEquation returns null and predict returns NaN.
        if (row_count < 1) return;
        this.xtxInverse = new double[column_count][column_count];
        this.coefficients = new double[column_count];
        this.coefficientErrors = new double[column_count];
        double[] xty = new double[column_count];
        for (int i = 0; i < column_count; i++) {
            for (int j = 0; j < column_count; j++) {
                xtxInverse[i][j] = 0D;
            }
        }
        for (int i = 0; i < column_count; i++) {
            for (int j = 0; j < column_count; j++) {
                xtxInverse[i][j] = 0;
                for (int row = 0; row < N; row++) {
                    // Entry (i, j) of XᵀX is the dot product of columns i and j; the result is
                    // symmetric, which invertMatrix relies on.
                    xtxInverse[i][j] += xs[i][row] * xs[j][row];
                }
            }
            xty[i] = 0;
            for (int row = 0; row < y.length; row++) {
                xty[i] += xs[i][row] * y[row];
            }
        }
        // If inversion fails, coefficients is already allocated but left all zero, so predict then
        // returns 0 rather than NaN, and the statistics keep their default of 0.
        if (!invertMatrix(xtxInverse)) return;
        for (int i = 0; i < column_count; i++) {
            coefficients[i] = 0;
            // β = (XᵀX)⁻¹Xᵀy, computed as one row of the inverse times Xᵀy for each coefficient.
            for (int j = 0; j < column_count; j++) coefficients[i] += xtxInverse[i][j] * xty[j];
        }

        double sst = 0D, sse = 0D;
        double mean = 0;

        double sum = 0D;
        double cnt = 0D;
        for (int i = 0; i < y.length; i++) {
            sum += y[i];
            cnt++;
        }
        mean = sum / cnt;

        for (int i = 0; i < y.length; i++) {
            yhat[i] = 0;
            for (int j = 0; j < column_count; j++) yhat[i] += coefficients[j] * xs[j][i];
            errors[i] = yhat[i] - y[i];
            // Here sst is the total sum of squares about the mean of y.
            sst += (y[i] - mean) * (y[i] - mean);
            sse += errors[i] * errors[i];
        }

        double residualVariance = sse / row_count;
        // R² = 1 − SSE/SST compares the fit with a flat line at the mean of y.
        rSquared = 1 - sse / sst;
        // A near-perfect fit would make 1 − R² almost zero, so a fixed large value stands in for
        // the ratio in that case.
        fStatistic = 9999999;
        // F = (R²/(1 − R²))·(N − p)/(p − 1); for R² = 0.9, N = 10 and p = 3 this is 9·7/2 = 31.5.
        if (rSquared < 0.9999999) fStatistic = rSquared / (1 - rSquared) * row_count / (column_count - 1);
        stdError = Math.sqrt(residualVariance);
        for (int i = 0; i < column_count; i++) {
            // Scaling by the residual variance turns xtxInverse into the covariance matrix of the
            // coefficients, so after this it no longer holds the plain inverse.
            for (int j = 0; j < column_count; j++) xtxInverse[i][j] *= residualVariance;
            coefficientErrors[i] = Math.sqrt(xtxInverse[i][i]);
        }
    }

    /**
     * Inverts a symmetric matrix in place by sweeping each diagonal pivot once, taking the largest
     * remaining |A[j][j]| each round. Only entries with column ≥ row are updated, so the input
     * must be symmetric, and the lower triangle is filled from the upper one at the end. Returns
     * false as soon as no unvisited diagonal entry is non-zero, which leaves A partly swept.
     */
    private static boolean invertMatrix(double A[][]) {

        int n = A.length;
        double[] col = new double[n];
        double[] temp = new double[n];
        double hold, biga;
        boolean[] not_visited = new boolean[n];
        for (int i = 0; i < n; i++) not_visited[i] = true;
        int irow = 0;
        double pivot = 0;

        for (int i = 0; i < n; i++) {
            biga = 0;
            for (int j = 0; j < n; j++) {
                if (Math.abs(A[j][j]) > biga && not_visited[j]) {
                    biga = Math.abs(A[j][j]);
                    irow = j;
                }
            }
            // biga stays 0 only when every unvisited diagonal entry is 0, for example when a
            // predictor column is all zeros, so no pivot remains.
            if (biga == 0) return false;
            not_visited[irow] = false;
            pivot = A[irow][irow];
            temp[irow] = 1 / pivot;
            col[irow] = 1;
            A[irow][irow] = 0;
            // col holds the pivot's row and column entries as read before they are zeroed, and
            // temp holds them scaled by 1/pivot. Their signs depend on whether each index has
            // already been swept, and their outer product below updates the upper triangle.
            for (int j = 0; j < irow; j++) {
                hold = A[j][irow];
                col[j] = hold;
                if (not_visited[j]) temp[j] = -hold * temp[irow];
                else temp[j] = hold * temp[irow];
                A[j][irow] = 0;
            }
            for (int j = irow + 1; j < n; j++) {
                if (not_visited[j]) col[j] = A[irow][j];
                else col[j] = -A[irow][j];
                temp[j] = -A[irow][j] * temp[irow];
                A[irow][j] = 0;
            }
            for (int j = 0; j < n; j++) {
                for (int k = j; k < n; k++) A[j][k] += col[j] * temp[k];
            }
        }

        // mirror the upper triangle into the lower one
        int j = n, k = n - 1;
        // Copies A[l][j] into A[j][l] for every l < j; for n = 3 it fills A[2][0] and A[2][1],
        // then A[1][0].
        for (int i = 1; i < n; i++) {
            j--;
            k--;
            for (int l = 0; l <= k; l++) {
                A[j][l] = A[l][j];
            }
        }
        return true;
    }

    public String getEquation() {
        if (coefficients == null) return null;
        String [] inputNames = new String[coefficients.length];
        // Inputs are labelled x1, x2, … in column order.
        for (int i = 0; i < coefficients.length; i++) inputNames[i] = "x" + (i + 1);
        return "y=" + MathUtils.formatEqn(coefficients, inputNames, false);
    }

    public double predict(double...x) {
        if (coefficients == null) return Double.NaN;
        double out = 0D;
        // x must supply at least as many values as there are coefficients, in the same column
        // order used to build the fit.
        for (int i = 0; i < coefficients.length; i++) out += coefficients[i]*x[i];
        return out;
    }

    public double [] getCoefficients() {
        return coefficients;
    }

    public double [] getCoefficientErrors() {
        return coefficientErrors;
    }

    public double getRSquared() {
        return rSquared;
    }

    public double getStdError() {
        return stdError;
    }

    public double getFStatistic() {
        return fStatistic;
    }

}
