/*
 * Recovers from the source's first error. The error is passed to the mapper, which returns a
 * publisher to continue with, and this same subscriber then subscribes to that publisher. The
 * downstream sees one subscription across both publishers, with the demand kept in requested and
 * the active upstream held in an atomic reference. A later error, from the fallback, is passed
 * downstream as is.
 */
package com.smaato.sdk.core.flow;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class OnErrorResumeFlow<T> extends Flow<T> {

    private final Function1<? super Throwable, ? extends Publisher<? extends T>> errorMapper;
    private final Publisher<T> source;

    OnErrorResumeFlow(Publisher<T> source,
                      Function1<? super Throwable, ? extends Publisher<? extends T>> errorMapper) {
        this.source = source;
        this.errorMapper = errorMapper;
    }

    @Override
    void subscribeActual(@NonNull Subscriber<? super T> subscriber) {
        source.subscribe(new OnErrorResumeSubscriber<>(subscriber, errorMapper));
    }

    private static class OnErrorResumeSubscriber<T> implements Subscriber<T>, Subscription {

        private final Subscriber<? super T> downstream;
        private final Function1<? super Throwable, ? extends Publisher<? extends T>> resumeMapper;
        /**
         * The EMPTY_SUB starting value tells onSubscribe whether it is receiving the source's
         * subscription or the fallback's.
         */
        private final AtomicReference<Subscription> upstream = new AtomicReference<>(Subscriptions.EMPTY_SUB);
        private final AtomicLong requested = new AtomicLong();

        private volatile boolean cancelled;
        private volatile boolean done;
        /**
         * Remembers that the switch has happened; this error itself is never delivered downstream.
         */
        private volatile Throwable firstError;

        OnErrorResumeSubscriber(Subscriber<? super T> downstream, Function1<? super Throwable, ? extends Publisher<? extends T>> errorMapper) {
            this.downstream = downstream;
            this.resumeMapper = errorMapper;
        }

        @Override
        public void onSubscribe(@NonNull Subscription sub) {
            final Subscription currentSubscription = upstream.get();
            final Subscription emptySub = Subscriptions.EMPTY_SUB;

            if (emptySub != currentSubscription) {
                currentSubscription.cancel();
            }

            // On the first subscription the downstream gets this object. After the switch, the
            // demand recorded in requested is forwarded to the fallback, so values the downstream
            // already asked for can still arrive without a new request.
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

            downstream.onNext(value);
            Subscriptions.produced(requested, 1);
        }

        @Override
        public void onError(@NonNull Throwable error) {
            if (cancelled || done) {
                FlowPlugins.onError(error);
                return;
            }

            // Only one recovery is attempted, so an error after the switch ends the flow.
            if (firstError != null) {
                downstream.onError(error);
                done = true;
                return;
            }

            firstError = error;

            Publisher<? extends T> next;
            try {
                next = resumeMapper.apply(error);
            } catch (Throwable throwable) {
                Exceptions.throwIfFatal(throwable);
                Subscriptions.cancel(upstream);
                downstream.onError(throwable);
                return;
            }

            // Subscribing this object again routes the fallback's subscription through
            // onSubscribe, which swaps it in as upstream.
            next.subscribe(this);
        }

        @Override
        public void onComplete() {
            if (cancelled || done) {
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
