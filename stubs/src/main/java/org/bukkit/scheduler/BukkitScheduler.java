// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** The server's one main thread; a tick is 50 ms (20 a second). */
public final class BukkitScheduler {

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        return t;
    });
    private volatile Thread mainThread;

    public BukkitScheduler() {
        callOnMain(() -> mainThread = Thread.currentThread());
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        ScheduledFuture<?> f = main.schedule(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Task of " + plugin.getName() + " threw an exception", e);
            }
        }, Math.max(0L, delayTicks) * 50L, TimeUnit.MILLISECONDS);
        return () -> f.cancel(false);
    }

    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs the job on the main thread after every task already due, and waits for it. */
    public void callOnMain(Runnable job) {
        if (isMainThread()) {
            job.run();
            return;
        }
        try {
            main.submit(job).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        }
    }

    /** Drops every task not yet run and ends the main thread. */
    public void shutdown() {
        main.shutdownNow();
    }
}
