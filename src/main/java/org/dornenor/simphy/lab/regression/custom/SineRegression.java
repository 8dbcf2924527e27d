package org.dornenor.simphy.lab.regression.custom;

import org.dornenor.simphy.lab.regression.Regression;

/**
 * Fits y = offset + amplitude·sin(frequency·x + phase): the period is estimated from the data,
 * then offset, amplitude and phase are found by linear least squares.
 */
public class SineRegression extends Regression {

    private double amplitude, offset, frequency, phase, spare, rmse;

    public SineRegression(double[] x, double[] y) {
        super (x, y);

        int n = x.length;
        double avg = 0D, ymax = Float.NEGATIVE_INFINITY;
        double ymin = Float.POSITIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            avg += y[i];
            if (y[i] > ymax) ymax = y[i];
            if (y[i] < ymin) ymin = y[i];
        }
        avg /= n;

        // x is taken as sorted ascending, since its range comes from the first and last entries.
        double xmin = x[0], xmax = x[n - 1];
        // The band is one tenth of (ymax − avg) on each side of the mean; for example, avg 2 and
        // ymax 7 give top 2.5 and bot 1.5.
        double top = avg + (ymax - avg) / 10D;
        double bot = avg - (ymax - avg) / 10D;

        //  estimate the period from the spacing of upward crossings of the band around the mean
        int previousHalf = 0, half = 0, index = 0, lastCrossing = 0, cycleCount = -1;
        double period = 0D, error = 0D, periodSquares = 0D, xi, yi;
        for (int i = 0; i < n; i++) {
            yi = y[i];
            previousHalf = half;
            if (yi < bot) half = 1;
            else if (yi > top) half = 2;
            if (half == 2 && previousHalf == 1) {
                int cycleLength = index - lastCrossing;
                lastCrossing = index;
                // Crossings closer than 10 samples are not counted, but lastCrossing still moves to
                // them.
                if (cycleLength < 10) {
                    index++;
                    continue;
                }
                // cycleCount starts at −1, so the first accepted crossing only sets the reference;
                // afterwards cycleCount equals the number of lengths summed.
                if (cycleCount >= 0) {
                    period += cycleLength;
                    periodSquares += cycleLength * cycleLength;
                }
                cycleCount++;
            }
            index++;
        }
        if (cycleCount < 1) throw new IllegalArgumentException("Data must cover at least two full periods");
        period /= cycleCount;
        error = Math.sqrt(periodSquares / cycleCount - period * period);
        // The period in samples is turned into x units by the mean spacing (xmax − xmin)/(n − 1). With n
        // = 70 over 0..6.9 and a 21-sample period this gives 2.1, so frequency ≈ 2.99.
        double cycleFreq = xi = 1.0 / (period * (xmax - xmin) / (n - 1));
        cycleFreq = 2 * Math.PI * xi;
        frequency = cycleFreq;

        double[]  ones = new double[n];
        double[]  sins = new double[n];
        double[]  coss = new double[n];
        for (int i = 0; i < n; i++) {
            ones[i] = 1;
            sins[i] = Math.sin(cycleFreq * x[i]);
            coss[i] = Math.cos(cycleFreq * x[i]);
        }
        // With the frequency fixed, the model offset + b1·sin + b2·cos is linear in its
        // coefficients.
        double [] beta = new MultipleRegression(y, ones, sins, coss).getCoefficients();

        offset = beta[0];
        // b1·sin + b2·cos equals A·sin(wx + φ) with A = hypot(b1, b2) and φ = atan2(b2, b1); b1 =
        // 3, b2 = 4 gives A = 5, φ ≈ 0.927.
        amplitude = Math.hypot(beta[1], beta[2]);
        phase = Math.atan2(beta[2], beta[1]);

        //  compute errors
        double residual = 0;
        for (int i = 0; i < y.length; i++) {
            residual += (predict(x[i]) - y[i]) * (predict(x[i]) - y[i]);
        }
        rmse = Math.sqrt(residual / n);
    }

    @Override
    public String getEquation() {
        return String.format("%.3f+%.3fsin(%.3fx+%.3f)",offset,amplitude, frequency, phase);
    }

    public double[] getParams() {
        return new double[] { offset, amplitude, frequency, phase };
    }

    @Override
    public double predict(double x) {
        return offset + amplitude * Math.sin(frequency * x + phase);
    }

    /**
     * Demo on noise-free 2 + 5·sin(3x) data, so the printed equation should come out near those
     * numbers.
     */
    public static void main(String[] args) {
        int n=70;
        double a = 0.23, b = 2.97, delta = .1, epsilon = 0.05;

        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i]=(i)*delta;
            y[i] = 2 + 5 * Math.sin(3 * x[i]);

        }

        SineRegression sineRegression=new SineRegression(x,y);
        System.out.println(sineRegression.getEquation());
    }

}
