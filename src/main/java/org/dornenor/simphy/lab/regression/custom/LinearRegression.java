/*
 * Least-squares straight-line fit y = slope·x + intercept that skips any point whose x or y is not
 * finite. This lets the exponential fits in this package pass log-transformed data containing -∞
 * or NaN. The constructor computes the means, then the centred sums, then the residual and
 * regression sums. Slope, intercept, R² and the two variances are stored and only read afterwards.
 */
package org.dornenor.simphy.lab.regression.custom;

import org.dornenor.simphy.lab.regression.Regression;

public class LinearRegression extends Regression {

    private double intercept;
    private double slope;
    private double rSquared;
    private double interceptVariance;
    private double slopeVariance;
    
    public LinearRegression(double[] x, double[] y) {
        super(x,y);
        int n = x.length;

        double sum_x = 0.0;
        double sum_y = 0.0;
        double sum_x2 = 0.0;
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

        // np counts the usable points; if it is 0, both means are 0/0 = NaN.
        double xbar = sum_x / np;
        double ybar = sum_y / np;

        //  second pass:  compute slope, intercept, r2
        double xxbar = 0D, yybar = 0D, xybar = 0D;
        for (int i = 0; i < n; i++) {
            if(Double.isFinite(x[i]) && Double.isFinite(y[i]))
            {
                xxbar += (x[i] - xbar) * (x[i] - xbar);
                yybar += (y[i] - ybar) * (y[i] - ybar);
                xybar += (x[i] - xbar) * (y[i] - ybar);
            }
        }
        // slope = Sxy/Sxx, and the intercept makes the line pass through the means. For (1,2),
        // (2,2), (3,5): xbar = 2, ybar = 3, Sxx = 2 and Sxy = 3, so slope is 1.5 and intercept is
        // 0. Equal x values make Sxx 0 and the slope non-finite.
        this.slope = xybar / xxbar;
        this.intercept = ybar - slope * xbar;

        //  more statistical analysis
        double rss = 0.0;      // residual sum of squares
        double ssr = 0.0;      // regression sum of squares
        for (int i = 0; i < n; i++) {
            if(Double.isFinite(x[i]) && Double.isFinite(y[i]))
            {
                double fit = slope * x[i] + intercept;
                rss += (fit - y[i]) * (fit - y[i]);
                ssr += (fit - ybar) * (fit - ybar);
            }
        }

        // Residual variance uses np − 2 degrees of freedom, so finite standard errors need at
        // least three finite points.
        int dof = np - 2;
        // ssr/yybar is the share of the spread of y explained by the line. In the example, the
        // fits (1.5, 3, 4.5) give ssr 4.5 out of yybar 6, so R² = 0.75.
        rSquared      = ssr / yybar;
        double svar   = rss / dof;
        slopeVariance =  svar /xxbar;
        // The intercept variance adds the slope's uncertainty, carried back from xbar to x = 0.
        interceptVariance = svar / np + xbar * xbar * slopeVariance;
    }

    @Override
    public double[][] getEndpoints(double[] x) {
        double xmax = Double.NEGATIVE_INFINITY;
        double xmin = Double.POSITIVE_INFINITY;
        // Only the smallest and largest x are needed to draw the line; NaN entries are passed over
        // because comparisons with NaN are false.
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
