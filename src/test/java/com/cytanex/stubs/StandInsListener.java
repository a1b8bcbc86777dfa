package com.cytanex.stubs;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire run listener (pom.xml: surefire property "listener"): starts the stand-in servers once
 * before any test runs, so every test that reaches a server finds it.
 */
public class StandInsListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StandInsProcess.ensureRunning();
    }
}
