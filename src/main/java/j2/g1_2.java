package j2;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Every method forwards its arguments to the matching cancellation function of kotlinx.coroutines'
 * JobKt. Where a mask is passed, a set bit means the caller left the cause to its default, null.
 */
public final class g1_2 {
    public static final void a(CoroutineContext context, CancellationException cause) {
        JobKt.cancel(context, cause);
    }

    public static void b(CoroutineContext context, CancellationException cause, int mask, Object marker) {
        JobKt.cancel(context, (mask & 1) != 0 ? null : cause);
    }

    public static final void c(Job job) {
        JobKt.ensureActive(job);
    }

    public static final void d(CoroutineContext context) {
        JobKt.ensureActive(context);
    }
}
