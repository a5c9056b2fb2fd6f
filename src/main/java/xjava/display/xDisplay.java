package xjava.display;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 <p>Shows images and image volumes in Swing windows, a volume one slice at a time with a slider to choose the
 slice.  Gray values are stretched from their min..max to black..white.  The windows open without holding up
 the caller; the program ends once the last window is closed.  The boolean and trailing int parameters are not
 used.
 */
public class xDisplay {
  /** Shows a gray image. */
  public static void DispIma ( int mx, int my, float[] pix, String title, boolean b, int k ) {
    // The Integer.MAX_VALUE limits leave the window at its packed size.
    DispVol ( mx, my, 1, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, pix, title, b, k );
  }

  /** Shows a colour image of packed RGB pixels. */
  public static void DispRgbIma ( int mx, int my, int[] pix, String title, boolean b ) {
    DispRgbVol ( mx, my, 1, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, pix, title, b );
  }

  /** Shows a gray volume in a window no larger than maxWidth x maxHeight. */
  public static void DispVol ( int mx, int my, int mz, int maxWidth, int maxHeight, int j, float[] pix,
                               String title, boolean b, int k ) {
    float min=Float.MAX_VALUE, max=-Float.MAX_VALUE;
    for ( float v : pix ) {
      min = Math.min ( min, v );
      max = Math.max ( max, v );
    }
    // A constant image gets scale 0 and shows black, with no division by zero. Example: values
    // 10..20 give scale 25.5, so 15 maps to round(127.5) = 128.
    float scale = (max>min) ? 255F/(max-min) : 0F;
    int[] rgb = new int [ pix.length ];
    for ( int i=0; i<pix.length; i++ ) {
      int g = Math.round ( (pix[i]-min)*scale );
      // The same gray value goes into red, green and blue.
      rgb[i] = (g<<16)|(g<<8)|g;
    }
    DispRgbVol ( mx, my, mz, maxWidth, maxHeight, j, rgb, title, b );
  }

  /** Shows a colour volume of packed RGB pixels in a window no larger than maxWidth x maxHeight. */
  public static void DispRgbVol ( int mx, int my, int mz, int maxWidth, int maxHeight, int j, int[] pix,
                                  String title, boolean b ) {
    // The slices are built on the calling thread, so pix must hold at least mx*my*mz values and is
    // read before this method returns.
    BufferedImage[] slices = new BufferedImage [ mz ];
    for ( int z=0; z<mz; z++ ) {
      slices[z] = new BufferedImage ( mx, my, BufferedImage.TYPE_INT_RGB );
      slices[z].setRGB ( 0, 0, mx, my, pix, z*mx*my, mx );
    }
    // Swing components are created on the event dispatch thread, and the caller is not held up.
    SwingUtilities.invokeLater ( () -> {
      JFrame frame = new JFrame ( title );
      // DISPOSE_ON_CLOSE lets the JVM exit once every window is disposed, unless other non-daemon
      // threads still run.
      frame.setDefaultCloseOperation ( WindowConstants.DISPOSE_ON_CLOSE );
      frame.setLocationByPlatform ( true );
      JLabel label = new JLabel ( new ImageIcon(slices[0]) );
      frame.add ( new JScrollPane(label), BorderLayout.CENTER );
      if ( mz>1 ) {
        JSlider slider = new JSlider ( 0, mz-1, 0 );
        slider.addChangeListener ( e -> label.setIcon(new ImageIcon(slices[slider.getValue()])) );
        frame.add ( slider, BorderLayout.SOUTH );
      }
      frame.pack ();
      // The window is packed, then shrunk to the limits; the scroll pane covers the rest of the
      // image.
      frame.setSize ( Math.min(frame.getWidth(),maxWidth), Math.min(frame.getHeight(),maxHeight) );
      frame.setVisible ( true );
    } );
  }
}
