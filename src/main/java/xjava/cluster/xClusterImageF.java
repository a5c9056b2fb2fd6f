package xjava.cluster;

import java.awt.Color;
import java.util.Arrays;
import java.util.Random;

import xjava.display.xDisplay;

/**
 <p>K-means clustering of the voxel values of an image or image volume, for pre-segmenting it into phases.
 Gray images give one coordinate per voxel, colour images (packed RGB) three: red, green and blue.
 */
public class xClusterImageF {
  /**
   Converts the image values into coordinates for the clustering: returns { float[numDimensions][numVoxels],
   Integer numDimensions }.  dims is {mx,my,mz}, data[0] a float[], double[] or int[] (packed RGB where
   numBands[0] is 3).  With display on, the image is shown as "original".
   gray, range and mask are not used.
  */
  public static Object[] imageVals2Coords ( int[] dims, int[] numBands, Object[] data, Object[] mask, int gray,
                                            double[] range, boolean display, boolean logInfo ) {
    int       n = dims[0]*dims[1]*dims[2];
    float[][] coords;
    // A packed RGB int[] is split into three 8-bit channels and the alpha byte is ignored. An
    // int[] with fewer than 3 bands is read as gray values in the branch below.
    if ( data[0] instanceof int[] && numBands[0]>=3 ) {
      int[] pix = (int[]) data[0];
      coords = new float[3][n];
      for ( int i=0; i<n; i++ ) {
        // Red comes from bits 16-23, green from bits 8-15 and blue from bits 0-7, so every
        // coordinate lies in 0..255.
        coords[0][i] = (pix[i]>>16)&0xFF;
        coords[1][i] = (pix[i]>>8)&0xFF;
        coords[2][i] = pix[i]&0xFF;
      }
      if ( display ) {
        if ( dims[2]==1 )
          xDisplay.DispRgbIma ( dims[0], dims[1], pix, "original", true );
        else
          xDisplay.DispRgbVol ( dims[0], dims[1], dims[2], 1024, 1024, 2, pix, "original", true );
      }
    } else {
      coords = new float[1][n];
      for ( int i=0; i<n; i++ )
        if ( data[0] instanceof float[] )
          coords[0][i] = ((float[])data[0])[i];
        else if ( data[0] instanceof double[] )
          coords[0][i] = (float) ((double[])data[0])[i];
        else
          coords[0][i] = ((int[])data[0])[i];
      if ( display ) {
        if ( dims[2]==1 )
          xDisplay.DispIma ( dims[0], dims[1], coords[0], "original", true, 2 );
        else
          xDisplay.DispVol ( dims[0], dims[1], dims[2], 1024, 1024, 2, coords[0], "original", true, 2 );
      }
    }
    if ( logInfo )
      System.out.println ( n+" voxels of "+coords.length+" dimension(s)" );
    // numDimensions is 3 for packed RGB and 1 otherwise; clustering must be given this same value.
    return new Object[] { coords, coords.length };
  }

  /**
   K-means clustering of the masked voxels of coords (as given by imageVals2Coords) into numClusters clusters,
   started by k-means++ seeding from java.util.Random(seed), at most maxIter iterations.
   Returns an Object[15]: [0] the segmented image, each masked voxel set to its cluster's mean (float[] for one
   dimension, packed RGB int[] for three), [4] the cluster means float[mphases][numDimensions] sorted from the
   lowest level to the highest, [14] Integer mphases, the number of clusters found (empty clusters are dropped).
   The other elements are null.  The parameters p2, p4, p7 to p10, p12, p13, p16 and numThreads are not used.
  */
  public static Object[] clustering ( float[][] coords, boolean[] mask, int p2, int numDimensions, int p4,
                                      int numClusters, int maxIter, double p7, double p8, boolean p9,
                                      double p10, long seed, Object p12, boolean p13, boolean logInfo,
                                      int numThreads, Object p16 ) {
    int   i, j, c;
    int   n = coords[0].length;
    int   m = 0;
    // A null mask takes every voxel; idx[0..m-1] then lists the voxels that are clustered, in
    // image order.
    int[] idx = new int [ n ];    // indices of the masked voxels
    for ( i=0; i<n; i++ )
      if ( mask==null || mask[i] )
        idx[m++] = i;

    // k-means++ seeding: each further mean is a voxel drawn with probability proportional to its squared
    // distance from the nearest mean so far
    Random     rnd = new Random ( seed );
    double[][] means = new double[numClusters][];
    double[]   dist = new double [ m ];
    // MAX_VALUE makes the first Math.min take the distance to the first mean.
    Arrays.fill ( dist, Double.MAX_VALUE );
    int        k = 0;
    // The first mean is a uniformly drawn masked voxel. With m = 0 (an empty mask), nextInt throws
    // IllegalArgumentException.
    int        next = idx[rnd.nextInt(m)];
    while ( true ) {
      means[k] = new double [ numDimensions ];
      for ( j=0; j<numDimensions; j++ )
        means[k][j] = coords[j][next];
      k++;
      double sum = 0D;
      for ( i=0; i<m; i++ ) {
        dist[i] = Math.min ( dist[i], distance(coords,idx[i],means[k-1]) );
        sum += dist[i];
      }
      // sum is 0 once every voxel lies on a mean, for example when there are fewer distinct values
      // than clusters. k can then end below numClusters, which is why everything after this point
      // sizes by k.
      if ( k==numClusters || sum==0D )
        break;
      double t = rnd.nextDouble()*sum;
      // Walks the running sums of dist until t falls below zero. Example: dist {1,3}, t = 2.5
      // leaves 1.5 after voxel 0 and picks voxel 1. The bound m-1 keeps i in range if rounding
      // leaves t >= 0 after the last voxel.
      for ( i=0; i<m-1 && (t-=dist[i])>=0D; i++ );
      next = idx[i];
    }

    // Lloyd iterations until no voxel changes its cluster
    int[]    label = new int [ m ];
    int[]    count = new int [ k ];
    // -1 matches no cluster, so the first pass always counts as a change.
    Arrays.fill ( label, -1 );
    int      iter;
    boolean  changed = true;
    for ( iter=0; iter<maxIter && changed; iter++ ) {
      changed = false;
      double[][] sums = new double[k][numDimensions];
      Arrays.fill ( count, 0 );
      for ( i=0; i<m; i++ ) {
        int best = 0;
        double bestDist = Double.MAX_VALUE;
        for ( c=0; c<k; c++ ) {
          double d = distance ( coords, idx[i], means[c] );
          // The strict < gives ties to the lowest cluster index, which keeps runs with the same
          // seed repeatable.
          if ( d<bestDist ) {
            bestDist = d;
            best = c;
          }
        }
        if ( label[i]!=best ) {
          label[i] = best;
          changed = true;
        }
        // count is recomputed on every pass, so after the loop it holds the sizes under the final
        // labels; the dropping of empty clusters relies on this.
        count[best]++;
        for ( j=0; j<numDimensions; j++ )
          sums[best][j] += coords[j][idx[i]];
      }
      // An empty cluster keeps its previous mean; it is dropped after the loop.
      for ( c=0; c<k; c++ )
        if ( count[c]>0 )
          for ( j=0; j<numDimensions; j++ )
            means[c][j] = sums[c][j]/count[c];
    }
    if ( logInfo )
      System.out.println ( "k-means clustering: "+iter+" iterations" );

    // keep the non-empty clusters, sorted by the sum of their mean's components
    Integer[] order = new Integer [ k ];
    for ( c=0; c<k; c++ )
      order[c] = c;
    // The key is the sum of a mean's components: the level itself for gray, r+g+b for colour.
    // Arrays.sort on objects is stable, so equal sums keep cluster order.
    Arrays.sort ( order, (a,b) -> Double.compare(Arrays.stream(means[a]).sum(),Arrays.stream(means[b]).sum()) );
    int       mphases = 0;
    int[]     rank = new int [ k ];
    float[][] startmeans = new float[k][numDimensions];
    for ( c=0; c<k; c++ )
      if ( count[order[c]]>0 ) {
        // rank maps an old cluster index to its row in startmeans. Every label points to a cluster
        // with count > 0, so every label has a rank.
        rank[order[c]] = mphases;
        for ( j=0; j<numDimensions; j++ )
          startmeans[mphases][j] = (float) means[order[c]][j];
        mphases++;
      }
    startmeans = Arrays.copyOf ( startmeans, mphases );

    // segmented image: each masked voxel labelled with its cluster's mean
    Object seg;
    if ( numDimensions==1 ) {
      float[] fseg = new float [ n ];
      for ( i=0; i<m; i++ )
        fseg[idx[i]] = startmeans[rank[label[i]]][0];
      seg = fseg;
    } else {
      int[] iseg = new int [ n ];
      for ( i=0; i<m; i++ ) {
        float[] mean = startmeans[rank[label[i]]];
        // The means are averages of values in 0..255, so the int casts stay within the range that
        // Color accepts. getRGB sets alpha to 0xFF. Voxels outside the mask stay 0.
        iseg[idx[i]] = new Color((int)mean[0],(int)mean[1],(int)mean[2]).getRGB();
      }
      seg = iseg;
    }
    Object[] result = new Object [ 15 ];
    result[0] = seg;
    result[4] = startmeans;
    result[14] = mphases;
    return result;
  }

  // squared distance of voxel i from mean
  private static double distance ( float[][] coords, int i, double[] mean ) {
    // The distance is squared and has no root: nearest-mean choices are unchanged, and k-means++
    // weights by squared distance.
    double d = 0D;
    for ( int j=0; j<mean.length; j++ )
      d += (coords[j][i]-mean[j])*(coords[j][i]-mean[j]);
    return d;
  }
}
