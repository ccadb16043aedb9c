// Stand-in for com.huawei.hmf.tasks.Task of Huawei's HMS Core SDK (com.huawei.hmf:tasks), which is
// served only from Huawei's own repository. Only the members the app calls; every task here is
// already complete when it is handed out (see Tasks).
package com.huawei.hmf.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    /** The result; a failed task throws, as the real SDK does. */
    public TResult getResult() {
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    /** The task is complete, so the listener runs at once. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
