/*
 * Checks that startCoroutine runs its block at once on the calling thread and reports the outcome
 * to the completion exactly once. A returned value goes through resume and a thrown exception
 * through resumeWithException. Nothing reaches the completion when the block returns the
 * suspension marker.
 */
package app.coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import kotlin.coroutines.experimental.Continuation;
import kotlin.coroutines.experimental.CoroutineContext;
import kotlin.coroutines.experimental.EmptyCoroutineContext;
import kotlin.coroutines.experimental.intrinsics.IntrinsicsKt;

import org.junit.Test;

public class CoroutineStartKtTest {

    /**
     * Records what the coroutine hands back and counts the calls, so a test can tell one resume
     * from none or two.
     */
    static class Completion implements Continuation<Object> {
        Object value;
        Throwable error;
        int resumed;

        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        public void resume(Object value) {
            this.value = value;
            resumed++;
        }

        public void resumeWithException(Throwable error) {
            this.error = error;
            resumed++;
        }
    }

    @Test
    public void resumesWithResultOrExceptionUnlessSuspended() {
        Thread caller = Thread.currentThread();
        Completion done = new Completion();
        // The block returns "other thread" if it ran anywhere but the caller's thread, so "job
        // done" proves both the result and the thread.
        CoroutineStartKt.<String, Object>startCoroutine((name, continuation) -> Thread.currentThread() == caller ? name + " done" : "other thread", "job", done);
        assertEquals("job done", done.value);
        assertEquals(1, done.resumed);

        IllegalStateException failure = new IllegalStateException("broken");
        Completion failed = new Completion();
        CoroutineStartKt.<String, Object>startCoroutine((name, continuation) -> { throw failure; }, "job", failed);
        assertSame(failure, failed.error);
        assertEquals(1, failed.resumed);

        Completion suspended = new Completion();
        // The suspension marker means the block has taken over resuming the continuation later, so
        // nothing may reach the completion yet.
        CoroutineStartKt.<String, Object>startCoroutine((name, continuation) -> IntrinsicsKt.getCOROUTINE_SUSPENDED(), "job", suspended);
        assertEquals(0, suspended.resumed);
        assertNull(suspended.value);
    }
}
