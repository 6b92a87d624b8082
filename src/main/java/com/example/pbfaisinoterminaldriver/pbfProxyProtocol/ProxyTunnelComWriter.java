package com.example.pbfaisinoterminaldriver.pbfProxyProtocol;

import com.example.pbfaisinoterminaldriver.logs.LoggingUtil;
import com.example.pbfaisinoterminaldriver.misc.Environment;
import com.example.pbfaisinoterminaldriver.pbfSocketManager.PBFClientSocketManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Writes tunnel DATA payloads to COM on a dedicated thread.
 * Chunks arriving while host-to-COM is paused are held back and promoted later in order.
 */
final class ProxyTunnelComWriter {

    private static final String TAG = "ProxyTunnelComWriter";
    private static final AtomicInteger WORKER_SEQ = new AtomicInteger();
    private static final AtomicLong TASK_SEQ = new AtomicLong();

    private final BlockingQueue<TunnelWriteTask> queue;
    // Ordered by arrival, so a chunk put back is taken again before the ones that came after it.
    private final PriorityBlockingQueue<TunnelWriteTask> deferredPaused =
            new PriorityBlockingQueue<>(11, (a, b) -> Long.compare(a.seq, b.seq));
    private final Thread worker;
    private final ChunkWriter chunkWriter;
    private volatile boolean running = true;

    ProxyTunnelComWriter(ChunkWriter chunkWriter) {
        this.chunkWriter = chunkWriter;
        // Capacity 4 bounds the chunks waiting for COM. Once 4 are waiting, enqueue blocks the
        // caller in put().
        this.queue = new ArrayBlockingQueue<>(Environment.PROXY_TUNNEL_QUEUE_DEPTH);
        // The sequence number gives each instance's worker thread a distinct name.
        this.worker = new Thread(this::runWorker, "ProxyTunnel-COM-" + WORKER_SEQ.incrementAndGet());
        // Daemon, so a writer that is never shut down does not keep the process alive.
        this.worker.setDaemon(true);
        this.worker.start();
    }

    void enqueue(byte[] socketPayload, PBFClientSocketManager clientSocketManager) {
        if (!running || socketPayload == null || socketPayload.length == 0
                || clientSocketManager == null) {
            return;
        }

        // Paused chunks, and chunks of a tunnel that still has deferred ones, bypass the bounded
        // queue and stay behind them. deferredPaused has no limit, and this path never blocks the
        // caller.
        synchronized (this) {
            if (clientSocketManager.isHostToComPaused()
                    || hasTaskFor(deferredPaused, clientSocketManager)) {
                deferredPaused.offer(new TunnelWriteTask(socketPayload, clientSocketManager));
                return;
            }
        }

        TunnelWriteTask task = new TunnelWriteTask(socketPayload, clientSocketManager);
        try {
            if (queue.remainingCapacity() == 0) {
                LoggingUtil.partial(TAG, "Tunnel COM queue full, waiting for USB (depth=4)");
            }
            queue.put(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LoggingUtil.warn(TAG, "Tunnel enqueue interrupted");
        }
    }

    void clearQueue() {
        // If enqueue or the worker run at the same time, this count may not match what is actually
        // cleared.
        int dropped = queue.size() + deferredPaused.size();
        queue.clear();
        deferredPaused.clear();
        if (dropped > 0) {
            LoggingUtil.info(TAG, "Tunnel COM queue cleared (" + dropped + " pending chunk(s))");
        }
    }

    /**
     * Moves deferred paused chunks to the main queue in FIFO order after resume.
     * Stops promoting when the host is still paused or the main queue is full.
     */
    synchronized void requeueDeferredPaused() {
        int requeued = 0;
        TunnelWriteTask task;
        while ((task = deferredPaused.poll()) != null) {
            // Chunks whose manager is no longer Ok are dropped, not deferred again.
            if (task.clientSocketManager.getState() != PBFClientSocketManager.EState.Ok) {
                continue;
            }
            if (task.clientSocketManager.isHostToComPaused()) {
                // The chunk is re-offered and, by its arrival order, stays ahead of the deferred
                // chunks that came after it.
                deferredPaused.offer(task);
                break;
            }
            if (queue.offer(task)) {
                requeued++;
            } else {
                deferredPaused.offer(task);
                LoggingUtil.partial(TAG, "requeueDeferredPaused: main queue full, kept in deferred");
                break;
            }
        }
        if (requeued > 0) {
            LoggingUtil.info(TAG, "Requeued " + requeued + " deferred tunnel chunk(s) after pause");
        }
    }

    void shutdown() {
        // running is cleared before the interrupt so the worker's interrupt handler sees false and
        // exits. The join waits at most 3 s.
        running = false;
        queue.clear();
        deferredPaused.clear();
        worker.interrupt();
        try {
            worker.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void runWorker() {
        while (running) {
            try {
                // Deferred chunks are promoted before every poll, so they reach the queue even
                // when requeueDeferredPaused is not called.
                promoteUnpausedDeferred();
                // Poll with a timeout so the loop regularly re-checks running and deferred chunks.
                TunnelWriteTask task = queue.poll(500, TimeUnit.MILLISECONDS);
                if (task == null) {
                    continue;
                }
                if (task.clientSocketManager.getState() != PBFClientSocketManager.EState.Ok) {
                    continue;
                }
                // A pause can start after a chunk was queued. Such chunks, and chunks of a tunnel
                // that still has deferred ones, go to deferredPaused instead of being written.
                synchronized (this) {
                    if (task.clientSocketManager.isHostToComPaused()
                            || hasTaskFor(deferredPaused, task.clientSocketManager)) {
                        deferredPaused.offer(task);
                        continue;
                    }
                }
                chunkWriter.writePayload(task.payload, task.clientSocketManager);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The worker returns only after shutdown has cleared running. An interrupt while
                // running keeps the loop going.
                if (!running) {
                    return;
                }
            } catch (Exception e) {
                LoggingUtil.error(TAG, "Tunnel COM write task failed: " + e.getMessage());
            }
        }
    }

    /** Moves deferred chunks to the main queue in order once host pause is released. */
    private synchronized void promoteUnpausedDeferred() {
        if (deferredPaused.isEmpty()) {
            return;
        }
        List<TunnelWriteTask> stillPaused = new ArrayList<>();
        TunnelWriteTask deferred;
        while ((deferred = deferredPaused.poll()) != null) {
            if (deferred.clientSocketManager.getState() != PBFClientSocketManager.EState.Ok) {
                continue;
            }
            if (deferred.clientSocketManager.isHostToComPaused()
                    || hasTaskFor(stillPaused, deferred.clientSocketManager)) {
                stillPaused.add(deferred);
                continue;
            }
            // A full queue stops promotion. The held chunks go back in their arrival order, ahead
            // of the chunks not yet polled.
            if (!queue.offer(deferred)) {
                stillPaused.add(deferred);
                break;
            }
        }
        for (TunnelWriteTask task : stillPaused) {
            deferredPaused.offer(task);
        }
    }

    private static boolean hasTaskFor(Iterable<TunnelWriteTask> tasks,
                                      PBFClientSocketManager clientSocketManager) {
        for (TunnelWriteTask task : tasks) {
            if (task.clientSocketManager == clientSocketManager) {
                return true;
            }
        }
        return false;
    }

    interface ChunkWriter {
        void writePayload(byte[] payload, PBFClientSocketManager clientSocketManager);
    }

    private static final class TunnelWriteTask {
        final byte[] payload;
        final PBFClientSocketManager clientSocketManager;
        final long seq = TASK_SEQ.incrementAndGet();

        TunnelWriteTask(byte[] payload, PBFClientSocketManager clientSocketManager) {
            this.payload = payload;
            this.clientSocketManager = clientSocketManager;
        }
    }
}
