/*
 * Runs Runnable tasks on a shared thread pool, with optional delays, and runs tasks that share a
 * dependency id one after another. enqueue submits a task only when no submitted task with the
 * same dependency id is registered; otherwise it parks the task in the shared tasks list. When a
 * task finishes, either after running or when cancelTask cancels it, it unregisters itself. It
 * then pulls the first parked task with its dependency id, shortens that task's delay to what is
 * left of its original deadline, and enqueues it. The tasks list is guarded by the
 * BackgroundExecutor class lock. executeInBackground skips all of this and runs work on one
 * dedicated thread.
 */
package ly.persona.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class BackgroundExecutor {

    // Sized at twice the processor count, so 4 cores give 8 threads. It is a
    // ScheduledExecutorService, so delayed tasks can be scheduled on it.
    private static final Executor scheduledPool = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    // Used only by executeInBackground. Its single thread runs those runnables one at a time, in
    // submission order.
    private static final Executor singlePool = Executors.newSingleThreadExecutor();
    // scheduleTask sends work to whatever this field holds. Its branches for executors that cannot
    // schedule or return futures apply only if this holds something other than scheduledPool.
    private static Executor executor = scheduledPool;

    // Holds every tracked task, both submitted and parked, that has a task id or a dependency id.
    // It is read and changed only while the class lock is held, through the synchronized static
    // methods or the synchronized block in finish.
    private static final List<Task> tasks = new ArrayList<Task>();

    // Set to the running task's dependency id on its worker thread, and cleared in finish.
    private static final ThreadLocal<String> currentTaskId = new ThreadLocal<String>();

    private BackgroundExecutor() {
    }

    // Removes and returns the first registered task whose dependency id matches, or null if there
    // is none. It returns right after the removal, so the index shift does not matter. The caller
    // must hold the class lock.
    private static Task findAndRemoveTask(String dependencyId) {
        for (int i = 0, size = tasks.size(); i < size; i++) {
            if (dependencyId.equals(tasks.get(i).dependencyId)) {
                return tasks.remove(i);
            }
        }

        return null;
    }

    // A positive delay needs a ScheduledExecutorService, or the call throws
    // IllegalArgumentException. Without a delay the task is submitted for a Future, or passed to
    // execute with a null future, which leaves cancelTask unable to cancel it.
    private static Future<?> scheduleTask(Runnable runnable, int delay) {
        Future<?> future = null;

        if (delay > 0) {
            if (executor instanceof ScheduledExecutorService) {
                future = ((ScheduledExecutorService) executor).schedule(runnable, delay, TimeUnit.MILLISECONDS);
            } else {
                throw new IllegalArgumentException("The executor set does not support scheduling");
            }
        } else {
            if (executor instanceof ExecutorService) {
                future = ((ExecutorService) executor).submit(runnable);
            } else {
                executor.execute(runnable);
            }
        }

        return future;
    }

    public static void executeInBackground(Runnable runnable) {
        singlePool.execute(runnable);
    }

    public static synchronized void enqueue(Task task) {
        Future<?> future = null;

        // Example: A (dependency "x") is submitted. B (dependency "x") is then enqueued, finds A,
        // stays unsubmitted, and is stored with a null future until A finishes.
        if (task.dependencyId == null || !hasRunningTask(task.dependencyId)) {
            task.submitted = true;
            future = scheduleTask(task, task.delayMs);
        }

        // Tasks with neither id are not registered, so cancelTask cannot find them and finish does
        // nothing for them.
        if (task.taskId != null || task.dependencyId != null) {
            task.future = future;
            tasks.add(task);
        }
    }

    // Walks the list backwards so that remove(i) does not skip the next element. A cancelled task
    // that has not started yet is finished here, so its dependents are still released. The
    // executed flag makes sure that only one of run and cancelTask ever calls finish. Tasks
    // submitted without a future only log a warning. Parked, unsubmitted tasks are simply dropped.
    public static synchronized void cancelTask(String taskId, boolean canInterrupt) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            Task task = tasks.get(i);
            if (taskId.equals(task.taskId)) {
                if (task.future != null) {
                    task.future.cancel(canInterrupt);

                    if (!task.executed.getAndSet(true)) {
                        task.finish();
                    }
                } else if (task.submitted) {
                    Log.w("BackgroundExecutor", "A task with id " + task.taskId + " cannot be cancelled (the executor set does not support it)");
                } else {
                    tasks.remove(i);
                }
            }
        }
    }

    // True if a submitted task with this dependency id is still registered. finish removes tasks,
    // so this means the task is scheduled or running.
    private static boolean hasRunningTask(String dependencyId) {
        boolean found = false;

        for (Task task : tasks) {
            if (task.submitted && dependencyId.equals(task.dependencyId)) {
                found = true;
                break;
            }
        }

        return found;
    }

    public static abstract class Task implements Runnable {

        private String taskId;
        private int delayMs;
        /**
         * The absolute wall-clock time at which the original delay expires. finish uses it to give
         * a parked dependent only its remaining delay.
         */
        private long deadlineMillis;
        private String dependencyId;
        private Future<?> future;
        private boolean submitted;
        /**
         * Flips to true exactly once. Whichever of run and cancelTask flips it first does the
         * work, and the other path returns without doing anything.
         */
        private AtomicBoolean executed = new AtomicBoolean();

        /**
         * Empty ids are treated like null. A delay of zero or less leaves delayMs at 0, so the
         * task runs without scheduling.
         */
        public Task(String taskId, int delayMs, String dependencyId) {
            if (!"".equals(taskId))
                this.taskId = taskId;

            if (delayMs > 0) {
                this.delayMs = delayMs;
                this.deadlineMillis = System.currentTimeMillis() + delayMs;
            }

            if (!"".equals(dependencyId))
                this.dependencyId = dependencyId;
        }

        public abstract void doWork();

        /**
         * Unregisters this task and releases the next parked task with the same dependency id, all
         * under the class lock.
         */
        private void finish() {
            if (taskId != null || dependencyId != null) {
                currentTaskId.set(null);

                synchronized (BackgroundExecutor.class) {
                    tasks.remove(this);

                    if (dependencyId != null) {
                        Task dependent = findAndRemoveTask(dependencyId);
                        if (dependent != null) {
                            // Example: a 5000 ms delay set at t=1000 gives a deadline of 6000. If
                            // the predecessor finishes at 4000, the delay becomes 2000. If it
                            // finishes at 7000, max(0, -1000) gives 0. A delay of 0 stays 0.
                            if (dependent.delayMs != 0)
                                dependent.delayMs = Math.max(0, (int) (dependent.deadlineMillis - System.currentTimeMillis()));
                            // The class lock is re-entered here. This task has already been
                            // removed, so the dependent is submitted right away and is not parked
                            // again.
                            BackgroundExecutor.enqueue(dependent);
                        }
                    }
                }
            }
        }

        @Override
        public void run() {
            // Skips work if cancelTask already finished this task, or if it is run a second time.
            if (executed.getAndSet(true)) {
                return;
            }

            try {
                currentTaskId.set(dependencyId);
                doWork();
            } finally {
                // In finally, so dependents are released even when doWork throws.
                finish();
            }
        }
    }
}
