// Stand-in for Velocity's Scheduler: runs plug-in tasks off the event thread.
package com.velocitypowered.api.scheduler;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable runnable);

    interface TaskBuilder {
        ScheduledTask schedule();
    }
}
