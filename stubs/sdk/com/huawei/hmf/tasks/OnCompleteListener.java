// Stand-in for com.huawei.hmf.tasks.OnCompleteListener of Huawei's HMS Core SDK (com.huawei.hmf:tasks).
package com.huawei.hmf.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
