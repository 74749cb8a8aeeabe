/*
 * Gives the background tasks a shared frame. run() times a subclass's execute() and logs the
 * duration under a name looked up once from the task id. Subclasses report their outcome through
 * notifySuccess or notifyFailure. Both notify methods do nothing when the listener is null. When
 * NetUtil.isMainThread() returns true they call the listener directly; otherwise they hand the
 * call to AsyncRunner.execute, so the callback can arrive after execute() has returned.
 */
package com.beltanex.sdk.task;

import com.beltanex.base.AsyncRunner;
import com.beltanex.sdk.FYError;
import com.beltanex.sdk.Logger;
import com.beltanex.sdk.engine.NetUtil;

//异步任务基类
public abstract class BaseTask implements Runnable {

    private final TaskListener listener;
    private final int taskId;

    private String taskName;

    BaseTask(int taskId, TaskListener listener) {
        this.taskId = taskId;
        this.listener = listener;
        // The name is resolved once here and reused by every run() for its timing log.
        this.taskName = TaskNames.taskName(taskId);
    }

    @Override
    public void run() {

        long start = System.currentTimeMillis();

        // Nothing catches an exception from execute() at this level, so the duration line is
        // logged only when execute() returns normally.
        execute();

        long end = System.currentTimeMillis();
        Logger.reportInfo(taskName +" doing finish, duration:"+(end - start));
    }

    abstract void execute();

    protected void notifyFailure(final FYError error){
        if(listener != null){

            if(NetUtil.isMainThread()){
                listener.onTaskError(this.taskId, error);
            }else{
                AsyncRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTaskError(taskId, error);
                    }
                });
            }



        }
    }

    protected void notifySuccess(){
        if(listener != null){
            if(NetUtil.isMainThread()){
                listener.onTaskSuccess(taskId, this);
            }else{
                AsyncRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        // BaseTask.this is required here because a bare this would refer to the
                        // anonymous Runnable rather than the task.
                        listener.onTaskSuccess(taskId, BaseTask.this);
                    }
                });
            }


        }
    }
}
