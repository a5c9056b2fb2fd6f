/*
 * Builds a synthetic striped image whose brightness falls from top to bottom, runs
 * xPhaseImageAdjust on it in many forms, and measures how far each phase's mean still differs
 * between the top and bottom rows. The forms are: from the command line, at 8-, 16- and 32-bit
 * depth, as a stack, as RGB, under a mask, without overwriting, and in memory. Other tests reuse
 * phantom, isLow and unevenness, so MX, MY and the stripe layout are shared. The static log stream
 * ps is swapped and restored around one test, and the background fit is checked against a known
 * polynomial and plane.
 */
package xjava.matrix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;
import xjava.utilities.xArgsTest;

public class xPhaseImageAdjustTest {
  public static final int MX=64, MY=64;

  @TempDir
  Path dir;

  /** Stripes of the low phase lo in the high phase hi, brightness falling by 40% from top to bottom, noise. */
  public static float[] phantom ( int mz, float lo, float hi ) {
    Random  rnd = new Random ( 1 );
    float[] f = new float [ MX*MY*mz ];
    for ( int i=0; i<f.length; i++ )
      f[i] = (isLow(i) ? lo : hi)*(1F-0.4F*((i/MX)%MY)/(MY-1)) + (float)rnd.nextGaussian();
    return f;
  }

  public static boolean isLow ( int i ) {
    // The column x=i%MX repeats in 16-column periods whose first 6 columns are low phase: x=5 is
    // low, x=6 is high and x=16 is low again, giving four stripes per row.
    return i%MX%16<6;
  }

  /** The larger difference, of the two phases, between the phase's mean in the top and in the bottom rows;
      int[] pixels are read as 8-bit values at bit offset shift. */
  public static double unevenness ( Object pix, int shift ) {
    // s[0..3] hold the sums and s[4..7] the counts for low-top, low-bottom, high-top and
    // high-bottom; only the top 4 and bottom 4 rows of each slice are counted.
    double[] s = new double [ 8 ];
    int n = (pix instanceof float[]) ? ((float[])pix).length : ((int[])pix).length;
    for ( int i=0; i<n; i++ ) {
      int y = (i/MX)%MY;
      if ( y>=4 && y<MY-4 )
        continue;
      int k = (isLow(i) ? 0 : 2)+(y<4 ? 0 : 1);
      // For packed int pixels, (v>>shift)&0xFF takes one 8-bit channel; with the packing used in
      // adjustsRgbPerChannel, shift 0, 8 and 16 give blue, green and red.
      s[k] += (pix instanceof float[]) ? ((float[])pix)[i] : (((int[])pix)[i]>>shift)&0xFF;
      s[k+4]++;
    }
    // Worked example for phantom(1,60,200): the low phase is about 59.4 at the top and 36.6 at the
    // bottom, a difference of 22.9. The high phase is about 198.1 and 121.9, a difference of 76.2,
    // so the result is about 76.
    return Math.max ( Math.abs(s[0]/s[4]-s[1]/s[5]), Math.abs(s[2]/s[6]-s[3]/s[7]) );
  }

  private String path ( String name ) {
    return dir.resolve(name).toString();
  }

  private static Object adjust ( String in, String out, String mask, boolean overwrite, double[] threshold,
                                 boolean volumetric ) {
    // Passes overwrite, threshold and volumetric through at their positions and fixes every other
    // argument to the same values for all tests; the result is cast by callers to the pixel array
    // type they expect.
    return xPhaseImageAdjust.adjustPhases ( in, out, mask, "adj", 1, overwrite, 2, 0, threshold, 1, volumetric,
      false, false );
  }

  @Test
  void adjustsEightBitImageFromCommandLine () throws Exception {
    float[] in = phantom ( 1, 60, 200 );
    xImageVolIO.writeIma ( path("in.png"), in, MX, MY, false );
    // Runs the program in a separate JVM with dir as its working directory, so the relative names
    // in.png and out.png resolve inside the temporary directory.
    xArgsTest.run ( 0, dir.toFile(), "-i", "in.png", "-o", "out.png" );
    Object[] out = xImageVolIO.readVolX ( path("out.png") );
    assertEquals ( 8, ((int[])out[2])[0] );
    // About 76 by the worked example in unevenness; the output must fall below 3.
    assertTrue ( unevenness(in,0)>50 );
    assertTrue ( unevenness(out[0],0)<3, "unevenness "+unevenness(out[0],0) );
  }

  @Test
  void keepsSixteenAndThirtyTwoBitDepth () {
    float[] in = phantom ( 1, 6000, 20000 );
    xImageVolIO.writeIma16 ( path("in16.tif"), in, MX, MY );
    for ( int i=0; i<in.length; i++ )
      in[i] /= 20000F;
    xImageVolIO.writeIma32 ( path("in32.tif"), in, MX, MY );
    adjust ( path("in16.tif"), path("out16.tif"), null, true, null, false );
    adjust ( path("in32.tif"), path("out32.tif"), null, true, null, false );
    Object[] out16 = xImageVolIO.readVolX ( path("out16.tif") );
    Object[] out32 = xImageVolIO.readVolX ( path("out32.tif") );
    assertEquals ( 16, ((int[])out16[2])[0] );
    assertArrayEquals ( new int[] { MX, MY, 1 }, (int[]) out16[1] );
    int[] pix = (int[]) out16[0];
    float[] f = new float [ pix.length ];
    for ( int i=0; i<pix.length; i++ )
      f[i] = pix[i]/100F;
    assertTrue ( unevenness(f,0)<3, "unevenness "+unevenness(f,0) );
    assertEquals ( 32, ((int[])out32[2])[0] );
    assertTrue ( unevenness(out32[0],0)<0.015, "unevenness "+unevenness(out32[0],0) );
  }

  @Test
  void adjustsStackSliceWiseAndVolumetric () throws Exception {
    float[] in = phantom ( 3, 60, 200 );
    xImageVolIO.writeVol ( path("stack"), "s", in, new int[] { MX, MY, 3 }, new double[] { 5, 5, 10 } );
    for ( boolean volumetric : new boolean[] { false, true } ) {
      String out = path("out"+volumetric);
      // Each pass writes to its own directory, outfalse or outtrue, so the slice-wise result
      // cannot satisfy the volumetric assertions.
      adjust ( path("stack"), out, null, true, new double[] { 80, 110 }, volumetric );
      assertTrue ( new File(out,"adj0002.tif").exists() );
      // The voxel sizes 5, 5 and 10 written with the input must be carried through to the output.
      assertArrayEquals ( new double[] { 5, 5, 10 }, xImageVolIO.readVoxSiz(out) );
      Object[] ima = xImageVolIO.readVolX ( out );
      assertEquals ( 3, ((int[])ima[1])[2] );
      assertTrue ( unevenness(ima[0],0)<3, volumetric+": unevenness "+unevenness(ima[0],0) );
    }
  }

  @Test
  void adjustsRgbPerChannel () {
    float[] red = phantom ( 1, 60, 200 );
    float[] blue = phantom ( 1, 40, 150 );
    int[] rgb = new int [ red.length ];
    for ( int i=0; i<rgb.length; i++ )
      rgb[i] = (Math.round(red[i])<<16)|(Math.round(red[i]*0.8F)<<8)|Math.round(blue[i]);
    xImageVolIO.writeRgbIma ( path("rgb.png"), rgb, MX, MY );
    int[] out = (int[]) adjust ( path("rgb.png"), path("out.png"), null, true, new double[] { 65, 95 }, false );
    for ( int shift=0; shift<=16; shift+=8 ) {
      assertTrue ( unevenness(rgb,shift)>30 );
      assertTrue ( unevenness(out,shift)<3, shift+": unevenness "+unevenness(out,shift) );
    }
    assertEquals ( 3, ((int[])xImageVolIO.readVolX(path("out.png"))[2])[1] );
  }

  @Test
  void maskRestrictsAdjustmentAndMustMatchSize () {
    float[] in = phantom ( 1, 60, 200 );
    float[] mask = new float [ in.length ];
    for ( int i=0; i<mask.length; i++ )
      mask[i] = (i%MX<MX/2) ? 255 : 0;
    xImageVolIO.writeIma ( path("in.png"), in, MX, MY, false );
    xImageVolIO.writeIma ( path("mask.png"), mask, MX, MY, false );
    xImageVolIO.writeIma ( path("small.png"), mask, MX/2, MY/2, false );
    float[] out = (float[]) adjust ( path("in.png"), null, path("mask.png"), true, null, false );
    int changed = 0;
    // Right-half pixels must equal the rounded input exactly, while left-half pixels that move by
    // more than 1 are counted.
    for ( int i=0; i<in.length; i++ )
      if ( i%MX>=MX/2 )
        assertEquals ( Math.round(in[i]), out[i] );
      else if ( Math.abs(out[i]-Math.round(in[i]))>1 )
        changed++;
    // in.length/4 is 1024, more than half of the 2048 masked pixels.
    assertTrue ( changed>in.length/4, "changed "+changed );
    IllegalArgumentException e = assertThrows ( IllegalArgumentException.class,
      () -> adjust(path("in.png"),null,path("small.png"),true,null,false) );
    assertTrue ( e.getMessage().contains("mx of mask must agree with mx of volume") );
  }

  @Test
  void leavesExistingOutputWhenNotOverwriting () throws Exception {
    xImageVolIO.writeIma ( path("in.png"), phantom(1,60,200), MX, MY, false );
    Files.copy ( dir.resolve("in.png"), dir.resolve("out.png") );
    // With overwrite false, the existing out.png must stay byte-identical to the copied input.
    adjust ( path("in.png"), path("out.png"), null, false, null, false );
    assertArrayEquals ( Files.readAllBytes(dir.resolve("in.png")), Files.readAllBytes(dir.resolve("out.png")) );
    adjust ( path("in.png"), path("out.png"), null, true, null, false );
    assertFalse ( java.util.Arrays.equals(Files.readAllBytes(dir.resolve("in.png")),
      Files.readAllBytes(dir.resolve("out.png"))) );
  }

  @Test
  void logsEachIteration () {
    ByteArrayOutputStream log = new ByteArrayOutputStream ();
    // ps is static, so the finally block restores System.out even if adjustPhases throws, keeping
    // later tests' output unaffected.
    xPhaseImageAdjust.ps = new PrintStream ( log, true );
    try {
      xImageVolIO.writeIma ( path("in.png"), phantom(1,60,200), MX, MY, false );
      xPhaseImageAdjust.adjustPhases ( path("in.png"), null, null, "x", 1, true, 3, 0, null, 2, false, true,
        false );
    } finally {
      xPhaseImageAdjust.ps = System.out;
    }
    String s = log.toString ();
    // The split count minus 1 equals the number of occurrences here, because the log ends with
    // other text rather than with this phrase.
    assertEquals ( 2, s.split("k-means clustering into 3 clusters").length-1, s );
    assertTrue ( s.contains("phase 2: ") && s.endsWith("adjustPhases finished\n"), s );
  }

  @Test
  void adjustsDoublePixelsInMemory () {
    float[] f = phantom ( 1, 60, 200 );
    // the second pass has a black lowest phase, of mean 0
    for ( int pass=0; pass<2; pass++ ) {
      double[] d = new double [ f.length ];
      for ( int i=0; i<d.length; i++ )
        d[i] = (pass==1 && isLow(i)) ? 0 : f[i];
      Object out = xPhaseImageAdjust.adjustPhases ( MX, MY, 1, d, null, 1, 1, 2, 0, null, false, false, false );
      float[] g = new float [ d.length ];
      for ( int i=0; i<d.length; i++ )
        g[i] = (float) ((double[])out)[i];
      assertTrue ( unevenness(g,0)<3, pass+": unevenness "+unevenness(g,0) );
    }
  }

  @Test
  void backgroundFitsKnownPolynomial () {
    Random  rnd = new Random ( 2 );
    float[] pix2 = new float [ MX*MY ];
    float[] quadratic = new float [ pix2.length ];
    for ( int i=0; i<pix2.length; i++ ) {
      int x = i%MX, y = i/MX;
      // A quadratic with known coefficients plus noise of sd 1; each fitted pixel must lie within
      // 0.3 of it.
      quadratic[i] = 50F+0.5F*x-0.3F*y+0.01F*x*y-0.02F*y*y;
      pix2[i] = quadratic[i]+(float)rnd.nextGaussian();
    }
    float[][] b2 = xPhaseImageAdjust.background ( MX, MY, pix2, 2 );
    int mz = 4;
    float[]   pix3 = new float [ MX*MY*mz ];
    float[]   plane = new float [ pix3.length ];
    boolean[] mask = new boolean [ pix3.length ];
    for ( int i=0; i<pix3.length; i++ ) {
      plane[i] = 100F+0.2F*(i%MX)-0.4F*(i/MX%MY)+3F*(i/MX/MY);
      // Every third pixel is excluded and set to 0. The plane is at least about 75 everywhere, so
      // the 0.3 tolerance holds only if those zeros stay out of the fit.
      mask[i] = i%3>0;
      pix3[i] = mask[i] ? plane[i]+(float)rnd.nextGaussian() : 0F;
    }
    float[][] b3 = xPhaseImageAdjust.background ( MX, MY, mz, pix3, mask, 1 );
    assertArrayEquals ( quadratic, b2[1], 0.3F );
    assertArrayEquals ( plane, b3[1], 0.3F );
  }
}
