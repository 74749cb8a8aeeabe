/*
 * Moves delivery of values and of the terminal signal onto the given executor. The source's thread
 * only enqueues values or records the end, then schedules a drain task, and the drain loop run by
 * the executor hands queued values to the downstream. A work-in-progress counter keeps a single
 * drain loop running at a time. Downstream demand is both kept in requested and passed straight to
 * the source.
 */
package com.smaato.sdk.core.flow;

import androidx.annotation.NonNull;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class ObserveOnFlow<T> extends Flow<T> {

    private final Publisher<T> source;
    private final Executor executor;

    ObserveOnFlow(Publisher<T> source, Executor executor) {
        this.source = source;
        this.executor = executor;
    }

    @Override
    void subscribeActual(@NonNull Subscriber<? super T> subscriber) {
        source.subscribe(new ObserveOnSubscriber<>(subscriber, executor));
    }

    private static class ObserveOnSubscriber<T> implements Subscriber<T>, Subscription {

        private final Subscriber<? super T> downstream;
        private final AtomicReference<Subscription> upstream = new AtomicReference<>();
        private final Queue<T> queue = new ConcurrentLinkedQueue<>();
        private final AtomicInteger wip = new AtomicInteger();
        private final AtomicLong requested = new AtomicLong();
        /**
         * Counts terminal signals; only the call that sees 0 records the outcome and schedules a
         * drain.
         */
        private final AtomicInteger pendingTerminal = new AtomicInteger();
        private final Executor executor;

        /**
         * Holds the error of the terminal signal, and stays null when the source completed
         * normally.
         */
        private volatile Throwable error;

        ObserveOnSubscriber(Subscriber<? super T> downstream, Executor executor) {
            this.downstream = downstream;
            this.executor = executor;
        }

        @Override
        public void onSubscribe(@NonNull Subscription sub) {
            if (Subscriptions.setOnce(upstream, sub)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onNext(@NonNull T value) {
            if (queue.offer(value)) {
                scheduleDrain();
            }
        }

        @Override
        public void onError(@NonNull Throwable error) {
            if (pendingTerminal.getAndIncrement() == 0) {
                this.error = error;
                scheduleDrain();
            }
        }

        @Override
        public void onComplete() {
            if (pendingTerminal.getAndIncrement() == 0) {
                scheduleDrain();
            }
        }

        @Override
        public void request(long n) {
            if (Subscriptions.validate(downstream, n)) {
                Subscriptions.requested(requested, n);
                upstream.get().request(n);
            }
        }

        @Override
        public void cancel() {
            Subscriptions.cancel(upstream);
        }

        private void scheduleDrain() {
            executor.execute(this::drain);
        }

        private void drain() {
            // Only the caller that moves wip from 0 runs the loop; other callers just raise the
            // count, which makes the running loop go round again.
            if (wip.getAndIncrement() != 0) {
                return;
            }

            int missed = 1;
            do {
                long emission = 0;
                long r = requested.get();
                synchronized (queue) {
                    // Example: with 3 queued values and r = 2, two values are sent and one stays
                    // queued for a later pass.
                    while (emission != r && !queue.isEmpty()) {
                        final T o = queue.poll();
                        downstream.onNext(o);
                        emission++;
                    }

                    // The terminal signal is sent only when the queue is empty, so it follows the
                    // values queued before it, and decrementing back to 0 stops later passes from
                    // sending it again.
                    if (pendingTerminal.get() == 1 && queue.isEmpty()) {
                        if (pendingTerminal.decrementAndGet() == 0) {
                            if (error != null) {
                                downstream.onError(error);
                            } else {
                                downstream.onComplete();
                            }
                        }
                    }
                }

                // Subtracts the passes handled; a non-zero result means another drain was
                // scheduled meanwhile, so the loop repeats.
                missed = wip.addAndGet(-missed);
            } while (missed != 0);
        }
    }
}
