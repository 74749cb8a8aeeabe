/*
 * Runs the subscription to the source on the given executor, while the downstream gets its
 * subscription at once on the calling thread. Requests made before the source has subscribed are
 * recorded in requested and passed on when the source's subscription arrives; later requests go
 * straight to it. Values and terminal signals reach the downstream on whatever thread the source
 * uses.
 */
package com.smaato.sdk.core.flow;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class SubscribeOnFlow<T> extends Flow<T> {

    private final Publisher<T> source;
    private final Executor executor;

    SubscribeOnFlow(Publisher<T> source, Executor executor) {
        this.source = source;
        this.executor = executor;
    }

    private void subscribeSource(SubscribeOnSubscriber<T> subscriber) {
        source.subscribe(subscriber);
    }

    @Override
    void subscribeActual(@NonNull Subscriber<? super T> subscriber) {
        final SubscribeOnSubscriber<T> subscription = new SubscribeOnSubscriber<>(subscriber);
        // The downstream is given the subscription before the source is subscribed, so it can
        // request or cancel at once.
        subscriber.onSubscribe(subscription);
        try {
            executor.execute(() -> subscribeSource(subscription));

        } catch (Throwable throwable) {
            // If the executor refuses the task, the source is never subscribed and the downstream
            // gets the throwable as its error.
            Exceptions.throwIfFatal(throwable);
            subscriber.onError(throwable);
        }
    }

    private static class SubscribeOnSubscriber<T> implements Subscriber<T>, Subscription {

        private final Subscriber<? super T> downstream;
        private final AtomicReference<Subscription> upstream = new AtomicReference<>();
        private final AtomicLong requested = new AtomicLong();

        SubscribeOnSubscriber(Subscriber<? super T> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onSubscribe(@NonNull Subscription sub) {
            if (Subscriptions.setOnce(upstream, sub)) {
                // Replays the demand recorded in requested before the source's subscription
                // arrived.
                final long n = requested.get();
                if (n > 0) {
                    sub.request(n);
                }
            }
        }

        @Override
        public void onNext(@NonNull T value) {
            downstream.onNext(value);
            Subscriptions.produced(requested, 1);
        }

        @Override
        public void onError(@NonNull Throwable error) {
            downstream.onError(error);
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void request(long n) {
            if (Subscriptions.validate(downstream, n)) {
                Subscriptions.requested(requested, n);
                final Subscription subscription = upstream.get();
                // Null means the source has not subscribed yet, so the demand is only recorded
                // here and sent later from onSubscribe.
                if (subscription != null) {
                    subscription.request(n);
                }
            }
        }

        @Override
        public void cancel() {
            Subscriptions.cancel(upstream);
        }
    }
}
