/*
 * Runs a deferred request for a task unless a stored post result says to skip it. Results are
 * looked up in the manager's postResults under key_id_post, both without and with the task prefix.
 * Each entry found is removed, so a stored result applies only once.
 */
package ad.load.task;

final class PostRequestTask implements Runnable {
    final TaskParams task;

    PostRequestTask(TaskParams taskParams) {
        this.task = taskParams;
    }

    public final void run() {
        boolean z = false;
        // A stored post result (plain or prefixed key) is consumed; a true result skips the request
        if (!(this.task.manager.postResults == null || this.task.manager.postResults.isEmpty())) {
            if (this.task.manager.postResults.containsKey(this.task.key + "_" + this.task.id + "_post")) {
                z = ((Boolean) this.task.manager.postResults.get(this.task.key + "_" + this.task.id + "_post")).booleanValue();
                this.task.manager.postResults.remove(this.task.key + "_" + this.task.id + "_post");
            }
            // The prefixed entry is read second, so its value wins when both exist, e.g. plain
            // true and prefixed false still sends the request.
            if (this.task.manager.postResults.containsKey(this.task.prefix + this.task.key + "_" + this.task.id + "_post")) {
                z = ((Boolean) this.task.manager.postResults.get(this.task.prefix + this.task.key + "_" + this.task.id + "_post")).booleanValue();
                this.task.manager.postResults.remove(this.task.prefix + this.task.key + "_" + this.task.id + "_post");
            }
        }
        // A false or missing result sends the request with all of the task's stored values.
        if (!z) {
            this.task.manager.request(this.task.type, this.task.time, this.task.retry, this.task.key, this.task.params, this.task.id, this.task.callback);
        }
    }
}
