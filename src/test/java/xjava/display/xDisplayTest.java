/*
 * Writes a three-slice phantom stack into a temporary directory, runs the phase adjustment on it,
 * and checks that an output slice file was written. It then inspects the Swing frames on the event
 * thread: exactly five titled frames must be visible. Moving the slider in the "adjusted" frame
 * must replace its label's icon. All frames are disposed afterwards so no windows are left over
 * for later tests.
 */
package xjava.display;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;
import xjava.matrix.xPhaseImageAdjust;
import xjava.matrix.xPhaseImageAdjustTest;

/** Needs a screen: run under xvfb-run where there is none. */
public class xDisplayTest {
  @TempDir
  Path dir;

  /**
   * Depth-first search that returns the first descendant that is an instance of type, or null if
   * there is none; c itself is never tested.
   */
  private static Component find ( Container c, Class<?> type ) {
    for ( Component child : c.getComponents() ) {
      // A matching child is returned without searching inside it; a child that neither matches nor
      // is a Container yields null, so the loop moves on.
      Component found = type.isInstance(child) ? child : (child instanceof Container) ? find((Container)child,type) : null;
      if ( found!=null )
        return found;
    }
    return null;
  }

  @Test
  void showsEachStepAndWritesOutput () throws Exception {
    int mx=xPhaseImageAdjustTest.MX, my=xPhaseImageAdjustTest.MY;
    xImageVolIO.writeVol ( dir.resolve("in").toString(), "s", xPhaseImageAdjustTest.phantom(3,60,200),
      new int[] { mx, my, 3 }, new double[] { 1, 1, 1 } );
    xPhaseImageAdjust.adjustPhases ( dir.resolve("in").toString(), dir.resolve("out").toString(), null, "adj", 1,
      true, 2, 0, null, 1, false, false, true );
    assertTrue ( dir.resolve("out/adj0002.tif").toFile().exists() );
    // invokeAndWait runs the checks on the event dispatch thread and rethrows any assertion
    // failure wrapped in an InvocationTargetException, so the test still fails.
    SwingUtilities.invokeAndWait ( () -> {
      Set<String> titles = Arrays.stream(Frame.getFrames()).filter(Frame::isVisible).map(Frame::getTitle)
        .collect(Collectors.toSet());
      // Set equality also fails if any extra frame is visible, not only if one of these is
      // missing.
      assertEquals ( Set.of("original","clustered","background removal low","background fit high","adjusted"), titles );
      JFrame   adjusted = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("adjusted"))
        .findFirst().get();
      JLabel   label = (JLabel) find ( adjusted.getContentPane(), JLabel.class );
      Icon     first = label.getIcon ();
      ((JSlider) find(adjusted.getContentPane(),JSlider.class)).setValue ( 2 );
      assertNotSame ( first, label.getIcon() );
      for ( Frame f : Frame.getFrames() )
        f.dispose ();
    } );
  }
}
