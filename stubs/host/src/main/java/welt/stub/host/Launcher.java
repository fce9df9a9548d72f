/*
 * Stands in for the phone's Android launcher: starts the app's MainActivity inside a Robolectric
 * sandbox (see Screen) and drives it with commands read from stdin.
 */
package welt.stub.host;

import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.RobolectricTestRunner;

public final class Launcher {
    private Launcher() {}

    public static void main(String[] args) throws Exception {
        RobolectricTestRunner runner = AppProcess.runner(Screen.class);
        RunNotifier notifier = new RunNotifier();
        notifier.addListener(new RunListener() {
            @Override public void testFailure(Failure failure) { failure.getException().printStackTrace(); }
        });
        runner.run(notifier);
        System.exit(1);
    }
}
