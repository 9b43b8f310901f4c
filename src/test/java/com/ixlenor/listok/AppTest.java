/*
 * Common base for the app's Robolectric tests: the replacement server is switched on once per
 * class before any test runs, and each test's server data is dropped after it.
 */
package com.ixlenor.listok;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests: the app runs against the replacement server, and the Firebase stand-in,
 * which outlives each test's App as the real server would, starts each test empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Robo.useReplacementServer();
    }

    @After
    public void forgetServerData() {
        // JUnit runs this after a subclass's own @After methods, such as AdsTest stopping its
        // screen, so the data is dropped only once that screen is done.
        Robo.forgetServerData();
    }
}
