/*
 * Checks the k-means clustering end to end on one-row images turned into coordinates. The first
 * test clusters gray values that cycle through known levels plus Gaussian noise, and checks the
 * count, the sorted means and each voxel's mean. The second clusters random packed RGB colours
 * twice with one seed, and checks identical output, means rising by channel sum and every pixel
 * carrying one mean's colour.
 */
package xjava.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

public class xClusterImageFTest {
  private static Object[] cluster ( Object data, int n, int numBands, int numPhases, long seed ) {
    Object[] c = xClusterImageF.imageVals2Coords ( new int[] { n, 1, 1 }, new int[] { numBands },
      new Object[] { data }, new Object[] { null }, 0, new double[] { Double.NaN, Double.NaN }, false, false );
    // A null mask clusters every voxel, and 500 caps the iterations.
    return xClusterImageF.clustering ( (float[][]) c[0], null, 6, (Integer) c[1], 0, numPhases, 500, 2.0, 0.0,
      false, 2.0, seed, null, true, false, 1, null );
  }

  @Test
  void segmentsTwoAndThreePhasesIntoRisingMeans () {
    Random rnd = new Random ( 3 );
    for ( float[] level : new float[][] { { 150, 50 }, { 200, 30, 100 } } ) {
      float[] f = new float [ 3000 ];
      // Voxel i gets level i modulo the level count; with {150, 50}, even voxels sit near 150 and
      // odd ones near 50.
      for ( int i=0; i<f.length; i++ )
        f[i] = level[i%level.length]+(float)rnd.nextGaussian()*5F;
      Object[]  r = cluster ( f, f.length, 1, level.length, 0 );
      float[][] means = (float[][]) r[4];
      float[]   seg = (float[]) r[0];
      float[]   sorted = level.clone ();
      Arrays.sort ( sorted );
      assertEquals ( level.length, r[14] );
      for ( int k=0; k<level.length; k++ )
        assertEquals ( sorted[k], means[k][0], 1.0 );
      // binarySearch gives the level's rank among the sorted levels, which is the index of its
      // mean.
      for ( int i=0; i<f.length; i++ )
        assertEquals ( means[Arrays.binarySearch(sorted,level[i%level.length])][0], seg[i] );
    }
  }

  @Test
  void sameSeedRepeatsColourClustering () {
    Random rnd = new Random ( 4 );
    int[]  rgb = new int [ 3000 ];
    for ( int i=0; i<rgb.length; i++ )
      rgb[i] = rnd.nextInt ( 0x1000000 );
    Object[] r1 = cluster ( rgb, rgb.length, 3, 4, 7 );
    Object[] r2 = cluster ( rgb, rgb.length, 3, 4, 7 );
    assertArrayEquals ( (int[]) r1[0], (int[]) r2[0] );
    float[][] means = (float[][]) r1[4];
    assertArrayEquals ( means, (float[][]) r2[4] );
    int[] labels = new int [ means.length ];
    for ( int k=0; k<means.length; k++ ) {
      // Builds each label colour as the clustering does, truncating the means and adding opaque
      // alpha.
      labels[k] = new Color((int)means[k][0],(int)means[k][1],(int)means[k][2]).getRGB();
      if ( k>0 )
        assertTrue ( means[k][0]+means[k][1]+means[k][2]>means[k-1][0]+means[k-1][1]+means[k-1][2] );
    }
    for ( int label : (int[]) r1[0] )
      assertTrue ( Arrays.stream(labels).anyMatch(l -> l==label) );
  }
}
