package org.dornenor.simphy.circuit;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Vector2;

/**
 * A transformer whose secondary has a centre tap: post 2 (point2), tap post 3 and post 4, each
 * half of the secondary carrying half the turns.
 */
public class TappedTransformerElm extends TransformerElm
{
    public TappedTransformerElm(double xa, double ya)
    {
        super(xa, ya);
    }

    public TappedTransformerElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    @Override
    int getDumpType()
    {
        return 't';
    }

    @Override
    int getPostCount()
    {
        return 5;
    }

    @Override
    int[][] getWindings()
    {
        return new int[][]{{0, 1}, {2, 3}, {3, 4}};
    }

    @Override
    double[] getSelfInductances()
    {
        double half = this.inductance * this.ratio * this.ratio / 4;
        return new double[]{this.inductance, half, half};
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        this.posts = new Vector2[]{this.posts[0], this.posts[1], this.point2, interpPointOffset(this.point1, this.point2, 1, -20), this.posts[3]};
    }
}
