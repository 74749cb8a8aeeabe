/*
 * Subscribes to the source and, only if the source completes without having emitted a value,
 * builds a second publisher from the supplier and continues with it, so the supplier is called
 * lazily as a fallback for an empty source. One subscriber object serves both publishers. It is
 * itself the subscription the downstream sees, it keeps the downstream's demand in requested, and
 * it swaps the current upstream in an atomic reference so requests and cancellation reach
 * whichever publisher is active.
 */
package com.smaato.sdk.core.flow;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class ConcatDeferredFlow<T> extends Flow<T> {

    private final Callable<? extends Publisher<? extends T>> nextSupplier;
    private final Publisher<T> source;

    ConcatDeferredFlow(Publisher<T> source,
                              Callable<? extends Publisher<? extends T>> nextSupplier) {
        this.source = source;
        this.nextSupplier = nextSupplier;
    }

    @Override
    void subscribeActual(@NonNull Subscriber<? super T> subscriber) {
        source.subscribe(new ConcatDeferredSubscriber<>(subscriber, nextSupplier));
    }

    private static class ConcatDeferredSubscriber<T> implements Subscriber<T>, Subscription {

        private final Subscriber<? super T> downstream;
        /**
         * Starts at Subscriptions.EMPTY_SUB, which marks that no upstream has arrived yet and lets
         * onSubscribe tell the first source from the supplied one.
         */
        private final AtomicReference<Subscription> upstream = new AtomicReference<>(Subscriptions.EMPTY_SUB);
        private final AtomicLong requested = new AtomicLong();
        private final Callable<? extends Publisher<? extends T>> nextSupplier;

        private volatile boolean cancelled;
        private volatile boolean done;
        /**
         * Set once the switch has happened, so a second empty completion ends the flow instead of
         * calling the supplier again.
         */
        private volatile boolean switched;
        private volatile boolean emitted;

        ConcatDeferredSubscriber(Subscriber<? super T> downstream,
                                        Callable<? extends Publisher<? extends T>> nextSupplier) {
            this.downstream = downstream;
            this.nextSupplier = nextSupplier;
        }

        @Override
        public void onSubscribe(@NonNull Subscription sub) {
            final Subscription currentSubscription = upstream.get();
            final Subscription emptySub = Subscriptions.EMPTY_SUB;

            if (emptySub != currentSubscription) {
                currentSubscription.cancel();
            }

            // On the first subscription the downstream receives this object. On the switch, any
            // outstanding demand is requested from the new publisher so the downstream need not
            // request again.
            if (upstream.compareAndSet(currentSubscription, sub)) {
                if (emptySub == currentSubscription) {
                    downstream.onSubscribe(this);
                } else {
                    if (requested.get() > 0) {
                        sub.request(requested.get());
                    }
                }
            }
        }

        @Override
        public void onNext(@NonNull T value) {
            if (cancelled || done) {
                return;
            }

            Subscriptions.produced(requested, 1);
            downstream.onNext(value);
            emitted = true;
        }

        @Override
        public void onError(@NonNull Throwable error) {
            if (cancelled || done) {
                FlowPlugins.onError(error);
                return;
            }

            downstream.onError(error);
            done = true;
        }

        @Override
        public void onComplete() {
            if (cancelled || done) {
                return;
            }

            // Example: a source that completes with no values switches to the supplied publisher,
            // while a source that emitted even one value completes downstream directly.
            if (!switched && !emitted) {
                switched = true;
                Publisher<? extends T> next;
                try {
                    next = nextSupplier.call();
                } catch (Throwable throwable) {
                    Exceptions.throwIfFatal(throwable);
                    Subscriptions.cancel(upstream);
                    downstream.onError(throwable);
                    return;
                }
                // This same object subscribes to the next publisher, so its onSubscribe replaces
                // the finished upstream.
                next.subscribe(this);
                return;
            }
            downstream.onComplete();
            done = true;
        }

        @Override
        public void cancel() {
            if (!cancelled && !done) {
                Subscriptions.cancel(upstream);
                cancelled = true;
            }
        }

        @Override
        public void request(long n) {
            if (Subscriptions.validate(downstream, n)) {
                Subscriptions.requested(requested, n);
                upstream.get().request(n);
            }
        }
    }
}
