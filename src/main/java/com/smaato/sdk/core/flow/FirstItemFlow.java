/*
 * Passes on only the first value of the source and then completes, cancelling the source so it
 * produces no more. An empty or failing source completes or fails just as it does. The done flag
 * turns later signals into no-ops.
 */
package com.smaato.sdk.core.flow;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicReference;

class FirstItemFlow<T> extends Flow<T> {

    private final Publisher<T> source;

    FirstItemFlow(Publisher<T> source) {
        this.source = source;
    }

    @Override
    void subscribeActual(@NonNull Subscriber<? super T> subscriber) {
        source.subscribe(new FirstItemSubscriber<>(subscriber));
    }

    private static class FirstItemSubscriber<T> implements Subscriber<T>, Subscription {

        private final Subscriber<? super T> downstream;
        private final AtomicReference<Subscription> upstream = new AtomicReference<>();

        private volatile boolean done;

        FirstItemSubscriber(Subscriber<? super T> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onSubscribe(@NonNull Subscription sub) {
            if (Subscriptions.setOnce(upstream, sub)) {
                // The downstream receives the source's own subscription, so its requests and
                // cancellation go straight to the source.
                downstream.onSubscribe(sub);
            }
        }

        @Override
        public void onNext(@NonNull T value) {
            if (done) {
                return;
            }

            // The value is followed at once by onComplete, so the downstream sees a single value.
            // The source is cancelled afterwards, and done blocks anything it sends later.
            downstream.onNext(value);
            downstream.onComplete();
            cancel();
            done = true;
        }

        @Override
        public void onError(@NonNull Throwable error) {
            if (done) {
                return;
            }

            downstream.onError(error);
            done = true;
        }

        @Override
        public void onComplete() {
            if (done) {
                return;
            }

            downstream.onComplete();
            done = true;
        }

        @Override
        public void request(long n) {
            if (Subscriptions.validate(downstream, n)) {
                upstream.get().request(n);
            }
        }

        @Override
        public void cancel() {
            Subscriptions.cancel(upstream);
        }
    }
}
