/*
 * The start: runs the console (MainActivity under Robolectric, the Dart side on standard input),
 * or with the argument "library" the library example.
 */
package examples;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public final class Start {

    public static void main(String[] args) {
        Class<?> session = args.length > 0 && args[0].equals("library") ? LibraryExample.class : Console.class;
        Result result = new JUnitCore().run(session);
        result.getFailures().forEach(failure -> System.out.println("! " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
