package com.example.pbfaisinoterminaldriver;

/** Lets the tests of other packages start the service as the host does. */
public final class TestHostAccess {
    private TestHostAccess() {
    }

    public static void startService() {
        new TestHost();
    }
}
