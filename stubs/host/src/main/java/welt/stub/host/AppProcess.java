/*
 * Stands in for the head unit's app_process (Android 6): `app_process <dir> <Class> <args...>`
 * runs <Class>.main, loaded from $CLASSPATH, inside a Robolectric sandbox (see Launch).
 */
package welt.stub.host;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.RobolectricTestRunner;

public final class AppProcess {
    private AppProcess() {}

    /** The runner's constructor prints SDK notices to stderr; this keeps the target's stderr clean. */
    static RobolectricTestRunner runner(Class<?> test) throws Exception {
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            return new RobolectricTestRunner(test);
        } finally {
            System.setErr(err);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: app_process <dir> <class> [args...]");
            System.exit(1);
        }
        // Statics are not shared with the sandbox; system properties are.
        System.getProperties().put(Launch.CLASS, args[1]);
        System.getProperties().put(Launch.ARGS, Arrays.copyOfRange(args, 2, args.length));

        RobolectricTestRunner runner = runner(Launch.class);
        List<Failure> failures = new ArrayList<>();
        RunNotifier notifier = new RunNotifier();
        notifier.addListener(new RunListener() {
            @Override
            public void testFailure(Failure failure) {
                failures.add(failure);
            }
        });
        runner.run(notifier);
        // Launch ends the JVM itself; getting here means the sandbox failed.
        for (Failure failure : failures) failure.getException().printStackTrace();
        System.exit(1);
    }
}
