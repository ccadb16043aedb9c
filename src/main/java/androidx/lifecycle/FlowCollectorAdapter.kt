/*
 * Routes each emitted value by the integer mode chosen at construction: it is sent into a producer
 * channel, the target is passed to CoordinateMapper.fail, the value is added to a collection, or a
 * counter is incremented.
 */
package androidx.lifecycle

import util.CoordinateMapper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class FlowCollectorAdapter(
    private val type: Int,
    private val target: Any
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (type) {
            0 -> {
                (target as ProducerScope<Any?>).send(value)
            }
            1 -> {
                CoordinateMapper.fail(target)
            }
            3 -> {
                target as MutableCollection<Any?>
                target.add(value)
            }
            else -> {
                // Any mode other than 0, 1 or 3 lands here, counts emissions and ignores the
                // value.
                target as Ref.IntRef
                target.element++
            }
        }
    }
}
