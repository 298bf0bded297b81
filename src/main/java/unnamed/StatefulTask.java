/*
 * Moves a task from READY to WAITING, spins in awaitResponse until finish stores a result and sets
 * FINISHED, and markReady resets it.
 */
package unnamed;

public class StatefulTask {
    protected TaskState state = new TaskState();

    protected final void startWaiting() {
        if (state.status != TaskState.TaskStatus.READY) {
            // デバッグ用メッセージ（出力はされない）
            new StringBuilder("Invalid State. Current State is not READY. current: ").append(state.status);
        }
        state.setStatus(TaskState.TaskStatus.WAITING);
    }

    protected final void awaitResponse() {
        // 状態が WAITING でなくなるまでビジーウェイト
        while (state.isWaiting()) {
        }
    }

    /**
     * The result is written before the status changes, so a waiter released by FINISHED reads it.
     */
    public final void finish(boolean result) {
        synchronized (state) {
            state.result = result;
        }
        state.setStatus(TaskState.TaskStatus.FINISHED);
    }

    protected final void markReady() {
        state.setStatus(TaskState.TaskStatus.READY);
    }
}
