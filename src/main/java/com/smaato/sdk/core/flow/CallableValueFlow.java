/*
 * Turns a Callable into a flow of at most one value. Each subscriber gets a subscription that does
 * nothing until values are requested. A request with a valid count calls the callable on the
 * requesting thread and delivers the outcome.
 */
package com.smaato.sdk.core.flow;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;

class CallableValueFlow<T> extends Flow<T> {

    private final Callable<? extends T> callable;

    CallableValueFlow(Callable<? extends T> callable) {
        this.callable = callable;
    }

    @Override
    void subscribeActual(@NonNull Subscriber<? super T> subscriber) {
        subscriber.onSubscribe(new CallableValueSubscription<>(subscriber, callable));
    }

    private static class CallableValueSubscription<T> implements Subscription {

        private final Subscriber<? super T> downstream;
        private final Callable<? extends T> callable;

        CallableValueSubscription(Subscriber<? super T> downstream, Callable<? extends T> callable) {
            this.downstream = downstream;
            this.callable = callable;
        }

        @Override
        public void request(long n) {
            // A count rejected by Subscriptions.validate returns here, so the callable is not run.
            if (!Subscriptions.validate(downstream, n)) {
                return;
            }

            final T value;
            try {
                value = callable.call();
            } catch (Throwable throwable) {
                Exceptions.throwIfFatal(throwable);
                downstream.onError(throwable);
                return;
            }

            // A null result is not passed on and the subscriber only sees onComplete, so a null
            // result acts as an empty flow.
            if (value != null) {
                downstream.onNext(value);
            }

            downstream.onComplete();
        }

        @Override
        public void cancel() {
        }
    }
}
