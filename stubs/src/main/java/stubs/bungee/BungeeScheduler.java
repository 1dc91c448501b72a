// Stand-in for BungeeCord's TaskScheduler: tasks wait in a queue until the proxy lets time pass (runTasks); a
// delay is not counted, repeating tasks are not offered.
package stubs.bungee;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

class BungeeScheduler implements TaskScheduler {
    private final Queue<QueuedTask> tasks = new ArrayDeque<>();
    private int nextId;

    void runTasks() {
        QueuedTask task;
        while ((task = tasks.poll()) != null) {
            // A task that throws is printed and the queue keeps draining.
            try {
                task.getTask().run();
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void cancel(int id) {
        tasks.removeIf(task -> task.getId() == id);
    }

    @Override
    public void cancel(ScheduledTask task) {
        tasks.remove(task);
    }

    @Override
    public int cancel(Plugin plugin) {
        int before = tasks.size();
        tasks.removeIf(task -> task.getOwner() == plugin);
        return before - tasks.size();
    }

    /**
     * Queued tasks later run on the thread that calls runTasks, not on a pool thread as in
     * BungeeCord.
     */
    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        QueuedTask queued = new QueuedTask(nextId++, owner, task);
        tasks.add(queued);
        return queued;
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        return runAsync(owner, task);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }

    private final class QueuedTask implements ScheduledTask {
        private final int id;
        private final Plugin owner;
        private final Runnable task;

        QueuedTask(int id, Plugin owner, Runnable task) {
            this.id = id;
            this.owner = owner;
            this.task = task;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public Runnable getTask() {
            return task;
        }

        @Override
        public void cancel() {
            BungeeScheduler.this.cancel(this);
        }
    }
}
