// Starts the backend stand-in once per test JVM, outside Robolectric's sandbox, so that
// `mvn test` and the launcher example need nothing else.
package com.pritatra.mc.backend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class BackendListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        Backend.start();
    }
}
