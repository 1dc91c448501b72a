// Stand-in for Paper's scheduler: a main-thread queue run by StandInServer between lines, async tasks on a thread pool, ticks of 50 ms that pass only in `wait`.
package stubs.paper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> pending = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger running = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask, Runnable {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.nextTick = currentTick + Math.max(0, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelTask(id); }

        @Override
        public void run() {
            try {
                body.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Plugin " + owner.getName() + " generated an exception while executing task " + id, t);
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        // A disabled plugin gets an IllegalStateException here, while Bukkit's scheduler throws
        // IllegalPluginAccessException in that case. Bukkit also rejects a null plugin or task,
        // which this stub does not check.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, sync, delay, period);
        if (!sync && delay <= 0) {
            submit(task);
            if (period <= 0) return task;
            task.nextTick = currentTick + period;
        }
        pending.add(task);
        return task;
    }

    private void submit(Task task) {
        runAsyncWork(() -> {
            if (!task.cancelled) task.run();
        });
    }

    /** Work of the server itself off the main thread (chat), counted like async tasks. */
    void runAsyncWork(Runnable work) {
        running.incrementAndGet();
        pool.execute(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Exception off the main thread", t);
            } finally {
                running.decrementAndGet();
            }
        });
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, -1); }
    /**
     * A period below 1 becomes 1 here and in the async timer, so a negative period repeats every
     * tick. Bukkit runs a task with a negative period once and raises only a period of 0 to 1.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, -1); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, -1); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, Math.max(1, period)); }

    @Override
    public void cancelTask(int taskId) {
        for (Task t : pending) {
            if (t.id == taskId) {
                t.cancelled = true;
                pending.remove(t);
            }
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : pending) if (t.owner == plugin) cancelTask(t.id);
    }

    /** Runs (main-thread tasks) or starts (async ones) every task due by the current tick; true if any was due. */
    boolean runDue() {
        List<Task> due = new ArrayList<>();
        for (Task t : pending) if (t.nextTick <= currentTick && !t.cancelled) due.add(t);
        due.sort(Comparator.comparingLong((Task t) -> t.nextTick).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.period > 0) t.nextTick = currentTick + t.period;
            else pending.remove(t);
            if (t.sync) t.run();
            else submit(t);
        }
        return !due.isEmpty();
    }

    /** No async task is running or waiting to run. */
    boolean asyncIdle() {
        return running.get() == 0;
    }

    /** Lets the given ticks pass at 50 ms each, running what falls due on the way (called on the main thread). */
    void advance(long ticks) throws InterruptedException {
        long start = System.nanoTime();
        for (long i = 1; i <= ticks; i++) {
            long sleep = start + i * 50_000_000L - System.nanoTime();
            if (sleep > 0) TimeUnit.NANOSECONDS.sleep(sleep);
            currentTick++;
            runDue();
        }
    }

    void shutdown() {
        for (Task t : pending) t.cancelled = true;
        pending.clear();
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }
}
