/*
 * Runs tracking tasks one at a time. enqueue makes the queue each task's listener and starts the
 * task only when none is running. onTaskFinished, called from the finishing task's onPostExecute,
 * starts the next one. The executor has one thread and an unbounded queue, but it gets a task only
 * after the previous one has reported back.
 */
package com.sdk.core.tracking;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs queued tasks one after another on a single thread
 */
public class TaskQueue implements BaseAsyncTask.TaskListener {
    private final ArrayDeque<BaseAsyncTask> tasks = new ArrayDeque<BaseAsyncTask>();
    private final BlockingQueue<Runnable> internalQueue;
    private final ThreadPoolExecutor executor;
    /**
     * Null while idle, and enqueue checks it to decide whether to start a task; it and tasks are
     * read and written without locking.
     */
    private BaseAsyncTask current = null;

    public TaskQueue() {
        this.internalQueue = new LinkedBlockingQueue<Runnable>();
        this.executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, this.internalQueue);
    }

    private void runNext() {
        current = tasks.poll();
        if (current != null) {
            current.executeOn(executor);
        }
    }

    @Override
    public void onTaskFinished(BaseAsyncTask task) {
        current = null;
        runNext();
    }

    public void enqueue(BaseAsyncTask event) {
        event.setListener(this);

        tasks.add(event);

        if (current == null) {
            runNext();
        }
    }
}
