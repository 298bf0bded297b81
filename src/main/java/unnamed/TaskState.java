/*
 * Holds a task's status and boolean result. The status setter, the waiting check and the result
 * getter each lock this object, so threads see each other's updates.
 */
package unnamed;

public class TaskState {
    enum TaskStatus {
        READY,
        WAITING,
        FINISHED,
    }

    TaskStatus status = TaskStatus.READY;
    boolean result;

    public TaskState() {
    }

    public final boolean isWaiting() {
        synchronized (this) {
            return status == TaskStatus.WAITING;
        }
    }

    public final boolean getResult() {
        synchronized (this) {
            return result;
        }
    }

    final void setStatus(TaskStatus status) {
        synchronized (this) {
            this.status = status;
        }
    }

}
