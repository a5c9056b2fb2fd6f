package xjava.file;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 <p>Reads and writes images and image stacks with javax.imageio (PNG, TIFF, BMP, JPEG).  A stack is a folder
 whose image files, in name order, are the slices; its voxel size is kept in the text file
 <code>voxsiz.txt</code> of that folder.  Pixel index: x + y*mx + z*mx*my.
 */
public class xImageVolIO {
  private static final String VOXSIZ = "voxsiz.txt";

  /**
   Reads an image file, or the slices of a stack folder (other files in it are skipped).
   Returns { pixels, int[]{mx,my,numSlices}, int[]{numBits,numBands} }: 8-bit and 16-bit gray give int[],
   32-bit float gray gives float[], colour gives packed RGB int[] with 3 bands.  Element [0] is null where the
   path holds no readable image.
  */
  public static Object[] readVolX ( String path ) {
    File   p = new File ( path );
    // listFiles returns null on an I/O error; that case is treated as an empty folder.
    File[] files = p.isDirectory() ? p.listFiles() : new File[] { p };
    if ( files==null )
      files = new File[0];
    // Files sort by path name, so slice names need zero padding: "s10" sorts before "s2". writeVol
    // pads to four digits.
    Arrays.sort ( files );
    ArrayList<Object> slices = new ArrayList<Object> ();
    int mx=0, my=0, numBits=0, numBands=0;
    for ( File f : files ) {
      BufferedImage bi;
      try {
        // Folders, and files for which ImageIO has no reader, give null and are skipped.
        bi = f.isFile() ? ImageIO.read(f) : null;
      } catch ( IOException e ) {
        bi = null;
      }
      if ( bi==null )
        continue;
      // The first readable image fixes mx and my, and every later slice must match them.
      if ( slices.isEmpty() ) {
        mx = bi.getWidth();
        my = bi.getHeight();
      } else if ( bi.getWidth()!=mx || bi.getHeight()!=my )
        throw new IllegalArgumentException ( "******** Error slice "+f+" differs in size from the first slice!" );
      ColorModel cm = bi.getColorModel();
      Raster     r = bi.getRaster();
      int        type = r.getDataBuffer().getDataType();
      // numBands and numBits come from the last slice read. Every colour space that is not gray,
      // indexed included, counts as 3 bands.
      numBands = (cm.getColorSpace().getType()==ColorSpace.TYPE_GRAY) ? 1 : 3;
      if ( numBands==3 ) {
        // getRGB converts to packed ARGB in sRGB, keeping alpha in the top byte.
        slices.add ( bi.getRGB(0,0,mx,my,null,0,mx) );
        numBits = 8;
      } else if ( type==DataBuffer.TYPE_FLOAT || type==DataBuffer.TYPE_DOUBLE ) {
        slices.add ( r.getSamples(0,0,mx,my,0,(float[])null) );
        numBits = 32;
      } else {
        slices.add ( r.getSamples(0,0,mx,my,0,(int[])null) );
        // Every integer type other than byte (ushort, short, int) is reported as 16 bits.
        numBits = (type==DataBuffer.TYPE_BYTE) ? 8 : 16;
      }
    }
    if ( slices.isEmpty() )
      return new Object[] { null, null, null };

    int    numSlcPix = mx*my;
    // The array type follows the first slice. All slices must share that sample type, or arraycopy
    // throws ArrayStoreException.
    Object pix = (slices.get(0) instanceof float[]) ? new float[numSlcPix*slices.size()] :
                                                      new int[numSlcPix*slices.size()];
    for ( int z=0; z<slices.size(); z++ )
      System.arraycopy ( slices.get(z), 0, pix, z*numSlcPix, numSlcPix );
    return new Object[] { pix, new int[]{mx,my,slices.size()}, new int[]{numBits,numBands} };
  }

  /**
   Reads a mask image or mask stack: returns { Integer mx, Integer my, Integer numSlices, int[] pixels }, with
   colour pixels as RGB without alpha.
  */
  public static Object[] readVol ( String path ) {
    Object[] ima = readVolX ( path );
    if ( ima[0]==null )
      throw new IllegalArgumentException ( "******** Error no image found in "+path+"!" );
    int[] dims = (int[]) ima[1];
    int[] pix;
    if ( ima[0] instanceof float[] ) {
      float[] f = (float[]) ima[0];
      pix = new int [ f.length ];
      for ( int i=0; i<f.length; i++ )
        pix[i] = Math.round ( f[i] );
    } else {
      pix = (int[]) ima[0];
      // Clearing alpha makes colour mask values plain RGB, for example 0xFFFF0000 becomes
      // 0xFF0000.
      if ( ((int[])ima[2])[1]>1 )
        for ( int i=0; i<pix.length; i++ )
          pix[i] &= 0xFFFFFF;
    }
    return new Object[] { dims[0], dims[1], dims[2], pix };
  }

  /**
   Reads the voxel size of a stack folder; {1,1,1} where it has none.
  */
  public static double[] readVoxSiz ( String path ) {
    Path p = Path.of ( path, VOXSIZ );
    if ( !Files.isRegularFile(p) )
      return new double[] { 1, 1, 1 };
    try {
      // The file must hold at least three numbers separated by whitespace, in the form writeVol
      // writes. Fewer numbers throw ArrayIndexOutOfBoundsException, and text that is not a number
      // throws NumberFormatException.
      String[] s = Files.readString(p).trim().split("\\s+");
      return new double[] { Double.parseDouble(s[0]), Double.parseDouble(s[1]), Double.parseDouble(s[2]) };
    } catch ( IOException e ) {
      throw new UncheckedIOException ( e );
    }
  }

  /** Writes an 8-bit gray image, its format from the file name's extension. */
  public static void writeIma ( String path, float[] pix, int mx, int my, boolean b ) {
    write ( image(pix,0,mx,my,8), path );
  }

  /** Writes a 16-bit gray image. */
  public static void writeIma16 ( String path, float[] pix, int mx, int my ) {
    write ( image(pix,0,mx,my,16), path );
  }

  /** Writes a 32-bit float gray image (TIFF). */
  public static void writeIma32 ( String path, float[] pix, int mx, int my ) {
    write ( image(pix,0,mx,my,32), path );
  }

  /** Writes a colour image of packed RGB pixels. */
  public static void writeRgbIma ( String path, int[] pix, int mx, int my ) {
    write ( image(pix,0,mx,my,8), path );
  }

  /** Writes a stack as 8-bit gray TIFF slices preamble0000.tif, preamble0001.tif, ... and its voxel size. */
  public static void writeVol ( String dir, String preamble, float[] pix, int[] dims, double[] voxSiz ) {
    writeVol ( dir, preamble, pix, dims, voxSiz, 8 );
  }

  /** Writes a stack as 16-bit gray TIFF slices and its voxel size. */
  public static void writeVol16 ( String dir, String preamble, float[] pix, int[] dims, double[] voxSiz ) {
    writeVol ( dir, preamble, pix, dims, voxSiz, 16 );
  }

  /** Writes a stack as 32-bit float gray TIFF slices and its voxel size. */
  public static void writeVol32 ( String dir, String preamble, float[] pix, int[] dims, double[] voxSiz ) {
    writeVol ( dir, preamble, pix, dims, voxSiz, 32 );
  }

  /** Writes a stack as colour TIFF slices and its voxel size. */
  public static void writeVolRGB ( String dir, String preamble, int[] pix, int[] dims, double[] voxSiz ) {
    writeVol ( dir, preamble, pix, dims, voxSiz, 8 );
  }

  private static void writeVol ( String dir, String preamble, Object pix, int[] dims, double[] voxSiz,
                                 int numBits ) {
    xFile.mkdir ( dir );
    for ( int z=0; z<dims[2]; z++ )
      write ( image(pix,z*dims[0]*dims[1],dims[0],dims[1],numBits),
        dir+"/"+preamble+String.format("%04d",z)+".tif" );
    try {
      Files.writeString ( Path.of(dir,VOXSIZ), voxSiz[0]+" "+voxSiz[1]+" "+voxSiz[2]+"\n" );
    } catch ( IOException e ) {
      throw new UncheckedIOException ( e );
    }
  }

  // one slice, starting at pixel off, as image: packed RGB for int[], else gray of numBits, rounded and
  // clamped to the range of the bit depth
  private static BufferedImage image ( Object pix, int off, int mx, int my, int numBits ) {
    int n = mx*my;
    if ( pix instanceof int[] ) {
      BufferedImage bi = new BufferedImage ( mx, my, BufferedImage.TYPE_INT_RGB );
      // TYPE_INT_RGB drops the alpha byte, and numBits is not used for int[].
      bi.setRGB ( 0, 0, mx, my, (int[])pix, off, mx );
      return bi;
    }
    float[] f = (float[]) pix;
    if ( numBits==32 ) {
      ComponentColorModel cm = new ComponentColorModel ( ColorSpace.getInstance(ColorSpace.CS_GRAY), false,
        false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT );
      WritableRaster r = cm.createCompatibleWritableRaster ( mx, my );
      // The slice is copied out because setSamples reads from index 0 of its array.
      r.setSamples ( 0, 0, mx, my, 0, Arrays.copyOfRange(f,off,off+n) );
      return new BufferedImage ( cm, r, false, null );
    }
    int   max = (numBits==8) ? 255 : 65535;
    int[] v = new int [ n ];
    for ( int i=0; i<n; i++ )
      v[i] = Math.max ( 0, Math.min(max,Math.round(f[off+i])) );
    BufferedImage bi = new BufferedImage ( mx, my,
      (numBits==8) ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_USHORT_GRAY );
    bi.getRaster().setSamples ( 0, 0, mx, my, 0, v );
    return bi;
  }

  private static void write ( BufferedImage bi, String path ) {
    // A path without '.' uses the whole path as the format name, which normally finds no writer.
    String format = path.substring(path.lastIndexOf('.')+1).toLowerCase();
    try {
      // ImageIO.write returns false when no writer fits the format and image type; that case is
      // turned into an exception.
      if ( !ImageIO.write(bi,format,new File(path)) )
        throw new IllegalArgumentException ( "******** Error no "+format+" writer for this image: "+path );
    } catch ( IOException e ) {
      throw new UncheckedIOException ( e );
    }
  }
}
