package com.bririrex.app.sdk.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's shared thread pool. {@link #init(int, int, int)} sets its sizes at start (the splash
 * does); before that a default pool is made on first use. A task that finds the pool and its
 * queue full runs on its own new thread, so nothing handed to the pool is dropped (a pool that
 * init replaced refuses new tasks with RejectedExecutionException).
 */
public class VThreadPool {
    private static final String TAG = "VThreadPool";
    private static final long KEEP_ALIVE_SECONDS = 30L;

    private static VThreadPool instance;
    private final ThreadPoolExecutor threadPool;

    private VThreadPool(int corePoolSize, int maximumPoolSize, int waitQueueSize) {
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "VThreadPool-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
        RejectedExecutionHandler overflow = new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                if (executor.isShutdown()) {
                    throw new RejectedExecutionException("VThreadPool is shut down");
                }
                VLog.w(TAG, "pool full, run on a new thread: " + r);
                new Thread(r, "VThreadPool-overflow").start();
            }
        };
        threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(Math.max(1, waitQueueSize)), factory, overflow);
    }

    /** Creates the pool with these sizes; a pool made earlier is shut down after its tasks end. */
    public static synchronized void init(int corePoolSize, int maximumPoolSize, int waitQueueSize) {
        VThreadPool old = instance;
        instance = new VThreadPool(corePoolSize, Math.max(corePoolSize, maximumPoolSize), waitQueueSize);
        if (old != null) {
            old.threadPool.shutdown();
        }
    }

    public static synchronized VThreadPool getInstance() {
        if (instance == null) {
            int cpu = Runtime.getRuntime().availableProcessors();
            instance = new VThreadPool(Math.max(4, cpu * 2), 45, 4);
        }
        return instance;
    }

    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }

    /** Runs the task on the pool. */
    public static void start(VRunnable task) {
        getInstance().threadPool.execute(task);
    }

    /** Runs any runnable on the pool. */
    public static void execute(Runnable task) {
        getInstance().threadPool.execute(task);
    }
}
