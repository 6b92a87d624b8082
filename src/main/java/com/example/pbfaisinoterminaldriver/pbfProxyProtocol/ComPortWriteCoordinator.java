package com.example.pbfaisinoterminaldriver.pbfProxyProtocol;

/**
 * Serializes proxy control writes with tunnel COM chunk writes.
 * Tunnel chunks wait while any control write is in progress.
 */
final class ComPortWriteCoordinator {

    private final Object lock = new Object();
    private int controlWritesInProgress;

    void beginControlWrite() {
        synchronized (lock) {
            controlWritesInProgress++;
        }
    }

    void endControlWrite() {
        synchronized (lock) {
            // This check stops an unmatched end from pushing the count below zero. Below zero, a
            // later begin would not make tunnel writes wait.
            if (controlWritesInProgress > 0) {
                controlWritesInProgress--;
            }
            if (controlWritesInProgress == 0) {
                lock.notifyAll();
            }
        }
    }

    /** Waits for control write to finish before the next tunnel COM chunk (new chunk may start after). */
    void awaitTunnelWriteSlot() {
        synchronized (lock) {
            while (controlWritesInProgress > 0) {
                try {
                    lock.wait(200L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
