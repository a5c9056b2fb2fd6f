package xjava.file;

import java.io.File;

/**
 <p>File and folder utilities.
 */
public class xFile {
  /**
   Makes the folder dir, with its parents; returns whether it exists afterwards.
  */
  public static boolean mkdir ( String dir ) {
    File f = new File ( dir );
    // mkdirs returns false for a folder that already exists, so the result is taken from
    // isDirectory instead.
    f.mkdirs ();
    return f.isDirectory ();
  }
}
