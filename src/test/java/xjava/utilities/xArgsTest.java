/*
 * Tests the command-line handling of xPhaseImageAdjust. The run helper starts the program in a
 * child JVM, collects everything it prints and asserts its exit status; other test classes reuse
 * this helper. The tests check the usage text printed with no arguments, the typed values
 * xArgs.getArgs returns, and the error message and exit status for a bad option value.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class xArgsTest {
  /** Runs the program in a child JVM in dir, asserts its exit status and returns what it printed. */
  public static String run ( int status, File dir, String... args ) throws Exception {
    // Uses the running JVM's own java executable. The classpath is made absolute first, because
    // the child runs in dir, where target/classes would not resolve.
    List<String> cmd = new ArrayList<String> ( List.of(Path.of(System.getProperty("java.home"),"bin","java").toString(),
      "-cp", Path.of("target/classes").toAbsolutePath().toString(), "xjava.matrix.xPhaseImageAdjust") );
    cmd.addAll ( List.of(args) );
    // Merging stderr into stdout captures usage and error messages in one stream.
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    // Reading all output before waitFor keeps the child from blocking on a full pipe.
    String out = new String ( p.getInputStream().readAllBytes() );
    assertEquals ( status, p.waitFor(), out );
    return out;
  }

  @Test
  void noArgumentsPrintsUsage () throws Exception {
    String out = run ( 0, new File("."));
    assertTrue ( out.startsWith("Usage: java xjava.matrix.xPhaseImageAdjust"), out );
    assertTrue ( out.contains("(fl - ml) * (mh - ml) / (ph - ml) + ml"), out );
    assertTrue ( out.contains("-t  <lthr hthr>\n        Lower and higher threshold"), out );
  }

  @Test
  void parsesEachType () {
    // getArgs returns one value per option in the order the options were put: a String for 's', an
    // Integer for 'i', a double[] for 't', non-null for a given 'b' flag, and null for an absent
    // option such as -o.
    Object[] args = xArgs.getArgs ( new String[] { "-d", "-t", "40", "180", "-i", "a.png", "-g", "3" }, "C", "",
      new xArgs ()
        .put ( "-i  <inPath>", 's', "in" )
        .put ( "-o  <outPath>", 's', "out" )
        .put ( "-g  <degree>", 'i', "degree" )
        .put ( "-t  <lthr hthr>", 'd', "thresholds", 0 )
        .put ( "-d", 'b', "display" ) );
    assertEquals ( "a.png", args[0] );
    assertNull ( args[1] );
    assertEquals ( 3, args[2] );
    assertArrayEquals ( new double[] { 40, 180 }, (double[]) args[3] );
    assertNotNull ( args[4] );
  }

  @Test
  void badValueIsRefused () throws Exception {
    // An unparsable integer for -g must make the program exit with status 1 and name both the
    // value and the option.
    String out = run ( 1, new File("."), "-g", "x" );
    assertTrue ( out.contains("bad value 'x' for option -g"), out );
  }
}
