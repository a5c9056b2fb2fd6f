package xjava.matrix;

import java.util.ArrayList;
import java.util.Arrays;

/**
 <p>Least-squares fit of the full polynomial of total degree r in x and y (and z) to values on a grid,
 f[ix + iy*nx (+ iz*nx*ny)].  The fit is solved in double, with each coordinate axis scaled to [-1,1], so that
 the coefficients refer to the scaled coordinates; <code>poly</code> evaluates them on the same grid.
 */
public class xPolyFitF {
  /** Coefficients of the 2D polynomial of degree r fitted to all grid points. */
  public static float[] polyfit ( float[] x, float[] y, float[] f, int r ) {
    return polyfit ( x, y, null, f, null, r );
  }

  /** Coefficients of the 2D polynomial of degree r fitted to the grid points where mask is true. */
  public static float[] polyfit ( float[] x, float[] y, float[] f, boolean[] mask, int r ) {
    return polyfit ( x, y, null, f, mask, r );
  }

  /** Coefficients of the 3D polynomial of degree r fitted to all grid points. */
  public static float[] polyfit ( float[] x, float[] y, float[] z, float[] f, int r ) {
    return polyfit ( x, y, z, f, null, r );
  }

  /**
   Coefficients of the polynomial of degree r in x, y and, where z is not null, z, fitted to the grid points
   where mask is true (all points for a null mask).
  */
  public static float[] polyfit ( float[] x, float[] y, float[] z, float[] f, boolean[] mask, int r ) {
    // The number of coefficients is (r+1)(r+2)/2 in 2D (6 for r = 2) and (r+1)(r+2)(r+3)/6 in 3D.
    int[][]  e = exponents ( r, z!=null );
    int      n = e.length;
    double[] xs = scaled ( x );
    // The powers go up to 2r because each normal-matrix entry is a product of two monomials.
    double[][] yp = powers ( scaled(y), 2*r );
    // A null z gives a single row of coordinate 0, so zp.length is 1 and only z^0 = 1 is used.
    double[][] zp = powers ( scaled(z), 2*r );
    double[][] a = new double[n][n+1];
    double[] sx = new double [ 2*r+1 ];
    double[] sf = new double [ r+1 ];
    int      i, j, k, l;
    // the normal equations, summed row by row: per row the sums of x^a and f*x^a, then their y and z powers
    for ( k=0; k<zp.length; k++ )
      for ( j=0; j<y.length; j++ ) {
        Arrays.fill ( sx, 0D );
        Arrays.fill ( sf, 0D );
        // Grid index of the row (j,k): ix + iy*nx + iz*nx*ny.
        int off = (j+k*y.length)*x.length;
        for ( i=0; i<x.length; i++ )
          if ( mask==null || mask[off+i] ) {
            double p = 1D;
            for ( l=0; l<=2*r; l++ ) {
              sx[l] += p;
              if ( l<=r )
                sf[l] += p*f[off+i];
              p *= xs[i];
            }
          }
        for ( int p=0; p<n; p++ ) {
          for ( int q=0; q<n; q++ )
            a[p][q] += sx[e[p][0]+e[q][0]]*yp[j][e[p][1]+e[q][1]]*zp[k][e[p][2]+e[q][2]];
          a[p][n] += sf[e[p][0]]*yp[j][e[p][1]]*zp[k][e[p][2]];
        }
      }
    // Gaussian elimination with partial pivoting
    for ( int p=0; p<n; p++ ) {
      // Partial pivoting keeps the elimination stable. A singular system, such as fewer masked
      // points than coefficients, is not detected and yields NaN or Infinity.
      int max = p;
      for ( int q=p+1; q<n; q++ )
        if ( Math.abs(a[q][p])>Math.abs(a[max][p]) )
          max = q;
      double[] t = a[p];
      a[p] = a[max];
      a[max] = t;
      for ( int q=p+1; q<n; q++ ) {
        double c = a[q][p]/a[p][p];
        for ( l=p; l<=n; l++ )
          a[q][l] -= c*a[p][l];
      }
    }
    double[] c = new double [ n ];
    float[]  coef = new float [ n ];
    for ( int p=n-1; p>=0; p-- ) {
      c[p] = a[p][n];
      for ( int q=p+1; q<n; q++ )
        c[p] -= a[p][q]*c[q];
      c[p] /= a[p][p];
      // Coefficients follow the order of exponents(r, withZ); poly must be called with the same r
      // and dimension.
      coef[p] = (float) c[p];
    }
    return coef;
  }

  /** Evaluates the 2D polynomial of degree r with coefficients p on the whole grid. */
  public static float[] poly ( float[] x, float[] y, int r, float[] p ) {
    return poly ( x, y, null, r, p );
  }

  /** Evaluates the polynomial of degree r with coefficients p on the whole grid, 2D where z is null. */
  public static float[] poly ( float[] x, float[] y, float[] z, int r, float[] p ) {
    int[][]    e = exponents ( r, z!=null );
    double[][] xp = powers ( scaled(x), r );
    double[][] yp = powers ( scaled(y), r );
    double[][] zp = powers ( scaled(z), r );
    // In 2D zp has one row, so f holds nx*ny values.
    float[]    f = new float [ x.length*y.length*zp.length ];
    int        i=0;
    for ( int k=0; k<zp.length; k++ )
      for ( int j=0; j<y.length; j++ )
        for ( int ix=0; ix<x.length; ix++ ) {
          double s = 0D;
          // Evaluation rescales x, y and z from the arrays passed in, so they must be the same
          // arrays as in the fit.
          for ( int q=0; q<e.length; q++ )
            s += p[q]*xp[ix][e[q][0]]*yp[j][e[q][1]]*zp[k][e[q][2]];
          f[i++] = (float) s;
        }
    return f;
  }

  // exponents {i,j,k} of the monomials x^i y^j z^k of total degree up to r (k = 0 without z)
  private static int[][] exponents ( int r, boolean withZ ) {
    ArrayList<int[]> e = new ArrayList<int[]> ();
    // Order: k outermost, then j, then i. Example for r = 1 in 2D: {0,0,0}, {1,0,0}, {0,1,0}.
    for ( int k=0; k<=(withZ ? r : 0); k++ )
      for ( int j=0; j<=r-k; j++ )
        for ( int i=0; i<=r-j-k; i++ )
          e.add ( new int[] { i, j, k } );
    return e.toArray ( new int[0][] );
  }

  // coordinates mapped onto [-1,1]; a null axis is the single coordinate 0
  private static double[] scaled ( float[] c ) {
    if ( c==null )
      return new double[] { 0D };
    float min=c[0], max=c[0];
    for ( float v : c ) {
      min = Math.min ( min, v );
      max = Math.max ( max, v );
    }
    // A constant axis uses h = 1 to avoid dividing by zero, and all its points map to 0.
    double h = (max>min) ? (max-min)/2D : 1D;
    double[] s = new double [ c.length ];
    for ( int i=0; i<c.length; i++ )
      s[i] = (c[i]-(max+min)/2D)/h;
    return s;
  }

  // powers[i][l] = c[i]^l for l = 0..m
  private static double[][] powers ( double[] c, int m ) {
    double[][] p = new double[c.length][m+1];
    for ( int i=0; i<c.length; i++ ) {
      p[i][0] = 1D;
      for ( int l=1; l<=m; l++ )
        p[i][l] = p[i][l-1]*c[i];
    }
    return p;
  }
}
