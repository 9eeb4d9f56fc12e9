package j2;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Every method forwards its arguments to the matching cancellation function of kotlinx.coroutines'
 * JobKt. Where a mask is passed, a set bit means the caller left the cause to its default, null.
 */
public final class JobFunctions {
    public static final void cancel(CoroutineContext context, CancellationException cause) {
        JobKt.cancel(context, cause);
    }

    public static void cancel(CoroutineContext context, CancellationException cause, int mask, Object marker) {
        JobKt.cancel(context, (mask & 1) != 0 ? null : cause);
    }

    public static final void ensureActive(Job job) {
        JobKt.ensureActive(job);
    }

    public static final void ensureActive(CoroutineContext context) {
        JobKt.ensureActive(context);
    }
}
