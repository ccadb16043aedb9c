// Stand-in for com.huawei.hmf.tasks.Tasks of Huawei's HMS Core SDK (com.huawei.hmf:tasks): makes
// completed tasks.
package com.huawei.hmf.tasks;

public final class Tasks {
    private Tasks() {}

    public static <TResult> Task<TResult> fromResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> fromException(Exception e) {
        return new Task<>(null, e);
    }
}
