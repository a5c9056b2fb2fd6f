package xjava.utilities;

import java.util.ArrayList;

/**
 <p>Command line options of a program: each option is declared by <code>put</code> with its key (the option
 followed by its value placeholders, e.g. "-t  &lt;lthr hthr&gt;"), its type and its help text, and
 <code>getArgs</code> parses the command line against them.
 Types: 's' String, 'i' Integer, 'd' double[], 'b' switch.
 */
public class xArgs {
  private ArrayList<String>  keys = new ArrayList<String> ();
  private ArrayList<String>  options = new ArrayList<String> ();
  private ArrayList<Character> types = new ArrayList<Character> ();
  private ArrayList<String>  helps = new ArrayList<String> ();
  private ArrayList<Integer> numValues = new ArrayList<Integer> ();

  /**
   Declares an option taking one value (none for a switch).
  */
  public xArgs put ( String key, char type, String help ) {
    return put ( key, type, help, 1 );
  }

  /**
   Declares an option taking n values; n = 0 means all the numbers that follow the option.
  */
  public xArgs put ( String key, char type, String help, int n ) {
    keys.add ( key );
    // Matching uses only the first token of the key, for example "-t" from "-t  <lthr hthr>".
    options.add ( key.trim().split("\\s+")[0] );
    types.add ( type );
    helps.add ( help );
    numValues.add ( n );
    return this;
  }

  /**
   Parses the command line: returns one element per declared option, in declaration order, null for an absent
   option, else its value (String, Integer, double[], or Boolean.TRUE for a switch).
   "-u" prints the usage and ends the program; an unknown option or a value that does not parse prints what is
   wrong and the usage, and ends the program with status 1.
  */
  public static Object[] getArgs ( String argv[], String className, String description, xArgs spec ) {
    Object[] args = new Object [ spec.options.size() ];
    int i=0;
    String arg=null;
    try {
      while ( i<argv.length ) {
        arg = argv[i++];
        if ( arg.equals("-u") ) {
          spec.usage ( className, description );
          System.exit ( 0 );
        }
        // Matching is exact. For duplicate option names, indexOf returns the first one declared.
        int k = spec.options.indexOf ( arg );
        if ( k<0 )
          throw new IllegalArgumentException ( "unknown option '"+arg+"'" );
        char type = spec.types.get(k);
        if ( type=='b' ) {
          // A repeated option overwrites its earlier value.
          args[k] = Boolean.TRUE;
          continue;
        }
        if ( i>=argv.length )
          throw new IllegalArgumentException ( "option "+arg+" needs a value" );
        if ( type=='s' )
          args[k] = argv[i++];
        else if ( type=='i' )
          args[k] = Integer.valueOf ( argv[i++] );
        else {
          // take n numbers, or all the numbers that follow for n = 0
          int n = spec.numValues.get(k);
          ArrayList<Double> values = new ArrayList<Double> ();
          // The first value is always parsed, even for n = 0; a bad value leads to the
          // NumberFormatException handler.
          values.add ( Double.valueOf(argv[i++]) );
          // For n > 0, fewer values at the end of argv are accepted without error. For n = 0,
          // "-1", "NaN" and "Infinity" parse as numbers and are taken as values.
          while ( i<argv.length && (n>0 ? values.size()<n : isNumber(argv[i])) )
            values.add ( Double.valueOf(argv[i++]) );
          double[] d = new double [ values.size() ];
          for ( int j=0; j<d.length; j++ )
            d[j] = values.get(j);
          args[k] = d;
        }
      }
    } catch ( NumberFormatException e ) {
      spec.usage ( className, description );
      // i was advanced before parsing, so argv[i-1] is the token that failed.
      System.err.println ( "******** Error bad value '"+argv[i-1]+"' for option "+arg );
      System.exit ( 1 );
    } catch ( IllegalArgumentException e ) {
      spec.usage ( className, description );
      System.err.println ( "******** Error "+e.getMessage() );
      System.exit ( 1 );
    }
    return args;
  }

  private static boolean isNumber ( String s ) {
    try {
      Double.parseDouble ( s );
      return true;
    } catch ( NumberFormatException e ) {
      return false;
    }
  }

  private void usage ( String className, String description ) {
    System.out.println ( "Usage: java "+className+" [options]\n" );
    System.out.println ( description );
    System.out.println ( "Options:" );
    System.out.println ( "  -u\n        Print this usage." );
    for ( int k=0; k<keys.size(); k++ )
      System.out.println ( "  "+keys.get(k)+"\n        "+helps.get(k) );
  }
}
