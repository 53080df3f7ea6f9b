package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.newCoroutineContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

// This is a cold flow implementation with a separate context
internal abstract class ChannelFlowOperator<S, T>(
    @JvmField protected val flow: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    /**
     * The direct paths below run only when no buffer was requested; any explicit capacity always
     * goes through a channel.
     */
    override suspend fun collect(collector: FlowCollector<T>) {
        // Without a requested buffer, try to collect the upstream directly instead of through a channel
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val collectContext = coroutineContext
            // Combines the collector's context with this operator's context. If the result equals
            // the current one, the upstream can run in place with no coroutine or channel.
            val newContext = collectContext.newCoroutineContext(context) // compute resulting collect context
            // the context does not change: collect the upstream in place
            if (newContext == collectContext) {
                return flowCollect(collector)
            }
            // only the context changes, not the dispatcher: switch it without dispatching
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor]) {
                // Same dispatcher, so only context elements differ and there is no thread hop to
                // dispatch.
                return collectUndispatched(collector, newContext)
            }
        }
        super.collect(collector) // use default implementation
    }

    // Collects the upstream in the given context while the collector keeps emitting in the original context
    public suspend fun collectUndispatched(collector: FlowCollector<T>, context: CoroutineContext) {
        // The collector's context is captured before the switch so downstream emissions still run
        // in the caller's context.
        withContextUndispatched(context, withUndispatchedContextCollector(collector, coroutineContext)) {
            flowCollect(it)
        }
    }

    // Specifies how flowCollect should be invoked on the upstream flow
    protected abstract suspend fun flowCollect(collector: FlowCollector<T>)

    /**
     * Each upstream value is sent into the producer's channel and suspends while that channel is
     * full.
     */
    override suspend fun collectTo(scope: ProducerScope<T>) {
        flowCollect(SendingCollector(scope))
    }

    override fun toString(): String = "$flow -> ${super.toString()}"
}
