/*
 * Fits y = c + A·e^(kx) in two steps. A LinearRegression on ln(y − min + 1) gives k and A. A
 * ConstantRegression on what remains after removing A·e^(kx) then gives the offset c, and the rmse
 * against the original points is computed with predict.
 */
package org.dornenor.simphy.lab.regression.custom;

import org.dornenor.simphy.lab.regression.Regression;

public class OffsetExponentialRegression extends Regression {

    private final double rate;
    private final double offset;
    private final double amplitude;
    private final double rmse;

    public OffsetExponentialRegression(double[] x, double[] y) {
        super(x, y);

        double[] z = new double[y.length];
        int length = x.length;
        double min=y[0];
        for (int i = 0; i < length; i++) {
            if(y[i]<min) min=y[i];
        }
        // Placing the base 1 below the smallest y keeps every y − yInitial ≥ 1, so each log is
        // finite and non-negative. For y = {3, 5, 9}, yInitial is 2 and the logs are ln 1, ln 3
        // and ln 7.
        double yInitial = min - 1.0D;
        for (int i = 0; i < length; i++)
            z[i] = Math.log(y[i] - yInitial);
        LinearRegression reg = new LinearRegression(x, z);
        double k=reg.getSlope();
        double a=reg.getIntercept();
        for (int i = 0; i < length; i++) {
            // z holds the data minus the exponential part at each point, and its mean becomes the
            // offset.
            z[i] = y[i] - Math.exp(a) * Math.exp(k * x[i]);
        }
        // ConstantRegression ignores points where x or z is not finite, so such points do not
        // shift the offset.
        ConstantRegression regC = new ConstantRegression(x, z);
        double c = regC.getMean();
        this.offset=c;
        this.amplitude=Math.exp(a);
        this.rate=k;

        double rse = 0;
        for(int i= 0; i<y.length; i++)
        {
            // predict reads offset, amplitude and rate, so this loop must come after all three are
            // set.
            rse+= (predict(x[i])-y[i])*(predict(x[i])-y[i]);
        }
        this.rmse=Math.sqrt(rse/length);
    }

    public double getOffset() {
        return offset;
    }

    public double getAmplitude() {
        return amplitude;
    }

    public double getRate() {
        return rate;
    }

    @Override
    public String getEquation() {
        return String.format("%.2f  + %.2fe^%.2fx", offset, amplitude, rate);
    }

    @Override
    public double predict(double x) {
        return offset + (amplitude * Math.exp(rate * x));
    }

}
