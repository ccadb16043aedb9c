/*
 * Lifecycle observer that launches the block when the start event arrives, cancels that launch on
 * the cancel event, and resumes the waiting continuation on ON_DESTROY. Launches share the job
 * reference and the mutex, so overlapping launches run the block one after another.
 */
package androidx.lifecycle

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class RepeatOnLifecycleObserver(
    private val startEvent: Lifecycle.Event,
    private val job: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val cancelEvent: Lifecycle.Event,
    private val continuation: CancellableContinuation<Unit>,
    private val mutex: Mutex,
    private val block: suspend CoroutineScope.() -> Unit
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == startEvent) {
            // Runs the block one at a time, guarded by the shared mutex
            job.element = scope.launch {
                mutex.withLock {
                    coroutineScope(block)
                }
            }
            return
        } else if (event == cancelEvent) {
            // Clearing the shared reference after cancelling lets the next start event store a
            // fresh job.
            job.element?.cancel()
            job.element = null
        }

        if (event == Lifecycle.Event.ON_DESTROY) {
            continuation.resumeWith(Result.success(Unit))
        }
    }
}
