package xjava.matrix;

/**
 <p>Polynomial background removal for colour images and volumes of packed RGB pixels, one channel at a time
 through the gray-value <code>background</code> methods of xPhaseImageAdjust.
 */
public class xRemoveBackground {
  /** Removes a polynomial background of degree r from a 2D RGB image, fitted to the true voxels of mask;
      returns the corrected image and the fitted background, both packed RGB.
  */
  public static int[][] backgroundRGB ( int mx, int my, int[] pix, boolean[] mask, int r ) {
    return backgroundRGB ( mx, my, 1, pix, mask, r, false );
  }

  /** Removes a polynomial background of degree r from an RGB volume, fitted to the true voxels of mask;
      returns the corrected volume and the fitted background, both packed RGB.
  */
  public static int[][] backgroundRGB ( int mx, int my, int numSlices, int[] pix, boolean[] mask, int r ) {
    return backgroundRGB ( mx, my, numSlices, pix, mask, r, true );
  }

  private static int[][] backgroundRGB ( int mx, int my, int numSlices, int[] pix, boolean[] mask, int r,
                                         boolean volumetric ) {
    int[][] result = new int[2][pix.length];
    for ( int c=0; c<3; c++ ) {
      // channel c: 0 red, 1 green, 2 blue
      int shift = 16-8*c;
      float[] channel = new float [ pix.length ];
      for ( int i=0; i<pix.length; i++ )
        channel[i] = (pix[i]>>shift)&0xFF;
      // b[0] and b[1] go to result[0] and result[1], the corrected channel and the background.
      float[][] b = volumetric ?
        xPhaseImageAdjust.background ( mx, my, numSlices, channel, mask, r ) :
        xPhaseImageAdjust.background ( mx, my, channel, mask, r );
      for ( int k=0; k<2; k++ )
        for ( int i=0; i<pix.length; i++ )
          result[k][i] |= Math.max ( 0, Math.min(255,Math.round(b[k][i])) ) << shift;
    }
    for ( int k=0; k<2; k++ )
      for ( int i=0; i<pix.length; i++ )
        result[k][i] |= 0xFF000000;    // opaque, as Color.getRGB()
    return result;
  }
}
