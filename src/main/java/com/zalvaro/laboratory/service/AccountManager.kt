/*
 * Process-wide account state: a volatile notice string, which errorMessage aliases, and a one-way
 * anonymous flag. initFromCache hands the restore of the bound account to HuaweiAccountService.
 * await bridges an HMS Task into a suspending call by resuming the coroutine from the task's
 * completion listener.
 */
package com.zalvaro.laboratory.service

import android.content.Context
import com.huawei.hmf.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Account state at startup, and the one notice for the user that MainRunnable shows once.
 */
object AccountManager {

    /** The notice for the user; null when there is none. */
    @JvmField @Volatile var noticeMessage: String? = null

    /** Writes the notice (ResourceLoader reports its errors here). */
    var errorMessage: String?
        get() = noticeMessage
        set(value) { noticeMessage = value }

    /** True once startup fell back to the anonymous account. */
    @Volatile var isAnonymous = false
        /**
         * With a private setter, outside code changes the flag only through markAnonymous, which
         * never sets it back to false.
         */
        private set

    /** Restores the bound account from secure storage at startup. */
    fun initFromCache(context: Context) {
        HuaweiAccountService.instance.loadBoundAccount()
    }

    fun markAnonymous() {
        isAnonymous = true
    }

    /** Waits for an HMS task; a failed task throws its exception. */
    suspend fun <T> await(task: Task<T>): T = suspendCancellableCoroutine { cont ->
        task.addOnCompleteListener { t ->
            if (t.isSuccessful) cont.resume(t.result) else cont.resumeWithException(t.exception ?: IllegalStateException("task failed"))
        }
    }
}
