// Part of the Android host stand-in: runs a start example inside Robolectric, the Android host
// of this project, by handing its body class (a one-test Robolectric class) to JUnit. The body runs
// in Robolectric's sandbox class loader, so the command line reaches it as the system property
// "standin.args" (one argument a line).
package standin;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class RobolectricMain {
    private RobolectricMain() {
    }

    public static void run(Class<?> body, String[] args) {
        System.setProperty("standin.args", String.join("\n", args));
        Result result = new JUnitCore().run(body);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static String[] args() {
        String args = System.getProperty("standin.args", "");
        return args.isEmpty() ? new String[0] : args.split("\n");
    }
}
