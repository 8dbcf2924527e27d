/*
 * Ordinary least-squares line y = slope·x + intercept over the points whose x and y are both
 * finite, computed in three passes. The first pass sums values for the means, the second forms
 * centred sums of squares and products for slope and intercept, and the third forms residual and
 * regression sums for R² and the standard errors. All results are fixed in the constructor; the
 * getters and predict only read them.
 */
package org.dornenor.simphy.lab.regression.custom;

import org.dornenor.simphy.lab.regression.Regression;

public class LinearFit extends Regression {

    private double intercept;
    private double slope;
    private double rSquared;
    private double interceptVariance;
    private double slopeVariance;

    public LinearFit(double[] x, double[] y) {
        super(x,y);
        int n = x.length;

        // first pass
        double sum_x = 0.0, sum_y = 0.0, sum_x2 = 0.0;
        int np=0;
        for (int i = 0; i < n; i++) {
            if(Double.isFinite(x[i]) && Double.isFinite(y[i]))
            {
                np++;
                sum_x += x[i];
                sum_x2 += x[i] * x[i];
                sum_y += y[i];
            }
        }
        // With no finite point np is 0, both means are NaN, and that NaN spreads to every result.
        double xbar = sum_x / np;
        double ybar = sum_y / np;

        // second pass: compute slope, intercept, r2
        double xxbar = 0, yybar = 0, xybar = 0;
        for (int i = 0; i < n; i++) {
            if(Double.isFinite(x[i]) && Double.isFinite(y[i])) {
                xxbar += (x[i] - xbar) * (x[i] - xbar);
                yybar += (y[i] - ybar) * (y[i] - ybar);
                xybar += (x[i] - xbar) * (y[i] - ybar);
            }
        }
        // Slope is Sxy/Sxx, and the line passes through (xbar, ybar). For (0,1), (1,3), (2,5):
        // xbar = 1, ybar = 3, Sxx = 2 and Sxy = 4, so slope is 2 and intercept is 1. If every x is
        // equal, Sxx is 0 and the slope is not finite.
        this.slope     = xybar / xxbar;
        this.intercept = ybar - slope * xbar;

        // more statistical analysis
        double rss = 0.0;      // residual sum of squares
        double ssr = 0.0;      // regression sum of squares
        for (int i = 0; i < n; i++) {
            if(Double.isFinite(x[i]) && Double.isFinite(y[i])) {
                double fit = slope * x[i] + intercept;
                rss += (fit - y[i]) * (fit - y[i]);
                ssr += (fit - ybar) * (fit - ybar);
            }

        }

        // The two fitted parameters use up two degrees of freedom; with only two finite points dof
        // is 0, and the variances come out NaN or infinite.
        int dof      = np - 2;
        // R² is the explained share SSR/SST; the example above fits exactly, which gives rss 0 and
        // R² = 1.
        rSquared      = ssr / yybar;
        double svar   = rss / dof;
        slopeVariance =  svar /xxbar;
        // Var(intercept) = s²/n + xbar²·Var(slope), which is the spread of the line at x = 0.
        interceptVariance = svar / np + xbar * xbar * slopeVariance;
    }

    /**
     * Returns the endpoints of this regression line: {xmin, xmax}, {y(xmin), y(xmax)}
     */
    @Override
    public double[][] getEndpoints(double[] x) {
        double xmax = Double.NEGATIVE_INFINITY;
        double xmin = Double.POSITIVE_INFINITY;
        // NaN entries are skipped because comparisons with NaN are false; an empty array yields
        // {+∞, −∞}.
        for (double ai : x) {
            if (ai > xmax) xmax = ai;
            if (ai < xmin) xmin = ai;
        }
        return new double[][] {{xmin, xmax}, {predict(xmin), predict(xmax)}};
    }

    public double getIntercept() {
        return intercept;
    }

    public double getSlope() {
        return slope;
    }

    public double getRSquared() {
        return rSquared;
    }

    public double getInterceptStdError() {
        return Math.sqrt(interceptVariance);
    }

    public double getSlopeStdError() {
        return Math.sqrt(slopeVariance);
    }

    @Override
    public double predict(double x) {
        return slope * x + intercept;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(String.format("%.2f n + %.2f", getSlope(), getIntercept()));
        s.append("  (R^2 = " + String.format("%.3f", getRSquared())+")");
        return s.toString();
    }


    @Override
    public String getEquation() {
        return String.format("%.2f x + %.2f", getSlope(), getIntercept());
    }


}
