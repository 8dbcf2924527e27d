/*
 * Fits a horizontal line y = mean to the points whose x and y are both finite, and also keeps
 * their population standard deviation; predict ignores x and returns that mean, and getEndpoints
 * draws that level across the data's x range.
 */
package org.dornenor.simphy.lab.regression.custom;

import org.dornenor.simphy.lab.regression.Regression;

public class ConstantRegression extends Regression {

    private final double mean;
    private final double stdDev;

    public ConstantRegression(double[] x, double[] y) {
        super (x, y);

        double avg = 0;
        int n = 0;
        for (int i = 0; i < y.length; i++) {
            // Points are kept only when both their x and y values are finite.
            if (Double.isFinite(x[i]) && Double.isFinite(y[i])) {
                n++;
                avg += (y[i]);
            }
        }
        // If no point is finite, n stays 0 and the mean becomes 0/0 = NaN. For y = {2, 4, NaN}
        // with finite x, n = 2 and the mean is 3.
        avg /= n;
        this.mean = avg;

        double std = 0;
        for (int i = 0; i < y.length; i++) {
            if (Double.isFinite(x[i]) && Double.isFinite(y[i])) {
                std += (avg - y[i]) * (avg - y[i]);
            }
        }
        // Dividing by n rather than n - 1 gives the population deviation: for {2, 4} about 3 it is
        // sqrt((1 + 1)/2) = 1.
        std = Math.sqrt(std / n);
        this.stdDev = std;
    }

    public double getMean() {
        return mean;
    }

    public double getStdDev() {
        return stdDev;
    }

    @Override
    public String getEquation() {
        return "y="+String.format("%.2f", mean);
    }

    @Override
    public double predict(double x) {
        return mean;
    }

    @Override
    public double[][] getEndpoints(double[] x) {
        double xmax = Double.NEGATIVE_INFINITY;
        double xmin = Double.POSITIVE_INFINITY;
        // NaN entries are passed over because every comparison with NaN is false; an empty array
        // leaves xmin = +∞ and xmax = -∞.
        for (double xi : x) {
            if (xi > xmax) xmax = xi;
            if (xi < xmin) xmin = xi;
        }
        return new double[][] {{xmin, xmax}, {predict(xmin), predict(xmax)}};
    }

}
