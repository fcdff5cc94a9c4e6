package com.valvotec.main;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import java.io.IOException;
import java.io.UncheckedIOException;

import backend.BackendServer;

/** The backend stand-in as a test's rule: started before the test's set-up and stopped after its tear-down. */
public final class Backend extends BackendServer implements TestRule {

    private Backend() throws IOException {
        super(0);
    }

    /** A stand-in on a free port. */
    public static Backend create() {
        try {
            return new Backend();
        } catch (IOException e) {
            // The checked exception is rewrapped so create can serve as a field initializer.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Statement apply(Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                start();
                try {
                    test.evaluate();
                } finally {
                    // Because this runs in finally, the server stops even when the test fails.
                    stop();
                }
            }
        };
    }
}
