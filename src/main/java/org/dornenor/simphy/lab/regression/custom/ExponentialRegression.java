/*
 * Fits y = A·e^(kx) by taking ln y and passing the transformed points to LinearRegression: its
 * slope becomes the rate k and e^intercept becomes the amplitude A. The root-mean-square error is
 * then measured against the original y values.
 */
package org.dornenor.simphy.lab.regression.custom;

import org.dornenor.simphy.lab.regression.Regression;

public class ExponentialRegression extends Regression {

    private final double amplitude;
    private final double rate;
    private final double rmse;

    public ExponentialRegression(double[] x, double[] y) {
        super(x, y);

        double[] z = new double[y.length];
        int length = x.length;
        // Zero or negative y give -∞ or NaN here, and LinearRegression drops such points because
        // it keeps only finite pairs.
        for (int i = 0; i < length; i++)
            z[i] = Math.log(y[i]);
        LinearRegression reg = new LinearRegression(x, z);
        double k=reg.getSlope();
        double a=reg.getIntercept();
        // For y = 2e^(0.5x), ln y = 0.693 + 0.5x, so the intercept 0.693 gives amplitude 2 and the
        // slope gives rate 0.5.
        this.amplitude=Math.exp(a);
        this.rate=k;
        // predict reads amplitude and rate, so this error loop must run after both are assigned.
        double rse = 0;
        for(int i= 0; i<y.length; i++)
        {
            rse+= (predict(x[i])-y[i])*(predict(x[i])-y[i]);
        }
        this.rmse=Math.sqrt(rse/length);
    }

    public double getAmplitude() {
        return amplitude;
    }

    public double getRate() {
        return rate;
    }

    @Override
    public String getEquation() {
        return String.format("%.2fe^%.2fx", amplitude, rate);
    }

    @Override
    public double predict(double x) {
        return amplitude * Math.exp(rate * x);
    }

}
