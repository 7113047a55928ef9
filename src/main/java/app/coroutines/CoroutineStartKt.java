package app.coroutines;

import kotlin.coroutines.experimental.Continuation;
import kotlin.coroutines.experimental.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class CoroutineStartKt {
    /**
     * Runs the block directly in the caller's thread and resumes the completion
     * with its result or exception, unless the block suspended.
     */
    public static final <R, T> void startCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> receiver, R r, Continuation<? super T> completion) {
        Object result;
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(completion, "completion");
        // An exception thrown while the block runs synchronously goes to the completion, never to
        // this caller.
        try {
            result = receiver.invoke(r, completion);
        } catch (Throwable e) {
            completion.resumeWithException(e);
            return;
        }
        // The suspended sentinel means the block will resume the completion itself later; resuming
        // here as well would complete it twice.
        if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            completion.resume((T) result);
        }
    }
}
