/*
 * Fits y = A·e^(kx) + c in stages, without iterative search. Finite differences give a first rate
 * k from how consecutive slopes grow, and an amplitude A from each step's rise. The leftover
 * average gives the shift c, which is then pushed to the edge of the data range. A
 * LinearRegression on ln|y − c| refines k and A, while c keeps its estimated value, and rmse
 * compares predict with every point.
 */
package org.dornenor.simphy.lab.regression.custom;

import org.dornenor.simphy.lab.regression.Regression;

public class ExponentialShiftRegression extends Regression {

    private double amplitude, offset, rate, spare, rmse;

    public ExponentialShiftRegression(double[] x, double[] y) {
        super (x, y);

        int n = x.length;
        double[] dx = new double[n - 1];
        double[] dy = new double[n - 1];
        double[] xi = new double[n - 1];
        double[] yi = new double[n - 1];
        // dy/dx between neighbours is a slope sample placed at the interval midpoint xi; for an
        // exponential it equals A·k·e^(kx) at that point.
        for (int i = 1; i < n; i++) {
            dx[i - 1] = x[i] - x[i - 1];
            dy[i - 1] = y[i] - y[i - 1];
            xi[i - 1] = (x[i] + x[i - 1]) / 2;
            yi[i - 1] = dy[i - 1] / dx[i - 1];
        }

        //  estimate the exponential constant
        double rate = 0;
        int rateCount = 0;
        for (int i = 1; i < n - 1; i++) {
            if (Double.isFinite(yi[i - 1]) && Double.isFinite(yi[i])) {
                // Neighbouring slopes differ by a factor of e^(k·Δmidpoint), so the log of their
                // ratio divided by the midpoint gap gives k. For y = e^x at x = 0, 1, 2, the
                // slopes 1.718 and 4.671 give ln(2.718)/1 = 1. Non-finite slopes, such as those
                // from equal x, are skipped.
                rate += Math.log(yi[i] / yi[i - 1]) / (xi[i] - xi[i - 1]);
                rateCount++;
            }
        }
        rate /= rateCount;
        double intensityEstimate, rateX;
        rateX = rate;

        double intensity = 0;
        int intensityCount = 0;
        for (int i = 1; i < n - 1; i++) {
            // Over one step the exponential term rises by A·(e^(kx_i) − e^(kx_{i−1})), so dividing
            // the observed rise by that bracket estimates A.
            intensityEstimate = dy[i - 1] / (Math.exp(rateX * x[i]) - Math.exp(rateX * x[i - 1]));
            if (Double.isFinite(intensityEstimate)) {
                intensity += intensityEstimate;
                intensityCount++;
            }
        }
        intensity /= intensityCount;

        //  estimate the shift
        double shift = 0;
        int shiftCount = 0;
        double shiftEstimate, maxTest = Float.NEGATIVE_INFINITY, minTest = Float.POSITIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            // Whatever is left after removing the exponential part is averaged as the shift;
            // points with an empty (NaN) y are skipped.
            shiftEstimate = y[i] - intensity * Math.exp(rateX * x[i]);
            if (!Double.isFinite(shiftEstimate)) continue;
            shift += shiftEstimate;
            shiftCount++;
            if (y[i] > maxTest) maxTest = y[i];
            if (y[i] < minTest) minTest = y[i];
        }
        shift /= shiftCount;
        boolean isNeg = intensity < 0;
        // The sign of intensity decides whether the shift is placed at the data minimum or
        // maximum.
        if (intensity > 0) {
            // With positive A the curve lies above c, so c is moved to at most the data minimum;
            // with negative A it is moved to at least the maximum. Either way y − c keeps one sign
            // for the log below.
            if (shift > minTest) shift = minTest - Double.MIN_VALUE;
        } else {
            if (shift < maxTest) shift = maxTest + Double.MIN_VALUE;
        }

        for (int i = 0; i < n - 1; i++) {
            xi[i] = x[i];
            // ln|y − c| = ln|A| + kx, so a straight-line fit through these values recovers k as
            // the slope and |A| from the intercept.
            yi[i] = Math.log(Math.abs(y[i] - shift));
        }

        //   perform linear regression to refine estimates
        LinearRegression reg = new LinearRegression(xi, yi);
        rateX = reg.getSlope();
        intensity = Math.exp(reg.getIntercept());
        // The absolute value dropped the sign, so it is restored from the first-stage estimate
        // saved in isNeg.
        if (isNeg) intensity *= -1;
        this.offset = shift;
        this.amplitude=intensity;
        this.rate=rateX;

        //  compute rmse
        double residual = 0;
        for (int i = 0; i < y.length; i++) {
            residual += (predict(x[i]) - y[i]) * (predict(x[i]) - y[i]);
        }
        // Squared residuals are summed over all n points and divided by n.
        rmse = Math.sqrt(residual / n);
    }

    @Override
    public String getEquation() {
        return String.format("%.3fe^%.3fx+%.3f", amplitude, rate, offset);
    }

    @Override
    public double predict(double x) {
        return amplitude * Math.exp(rate * x) + offset;
    }

}
