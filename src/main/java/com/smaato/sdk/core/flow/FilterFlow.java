/*
 * Wraps a source so that only values accepted by the predicate reach the subscriber. The filtering
 * subscriber sits between the source and the downstream, and each value is tested on the thread
 * that delivers it. A predicate that throws ends the flow: the source is cancelled and the
 * throwable goes downstream as the error.
 */
package com.smaato.sdk.core.flow;

import androidx.annotation.NonNull;

class FilterFlow<T> extends Flow<T> {

    private final Predicate1<? super T> predicate;
    private final Publisher<T> source;

    FilterFlow(Publisher<T> source, Predicate1<? super T> predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    @Override
    void subscribeActual(@NonNull Subscriber<? super T> subscriber) {
        source.subscribe(new FilterSubscriber<>(subscriber, predicate));
    }

    /**
     * Passes the source's own subscription downstream, so requests reach the source unchanged.
     * Values the predicate rejects are dropped and one more value is requested in their place.
     */
    private static class FilterSubscriber<T, K> implements Subscriber<T> {

        private final Predicate1<? super T> predicate;
        private final Subscriber<? super T> downstream;
        private Subscription upstream;
        /**
         * Set by the first terminal event or by a predicate failure, after which further signals
         * from the source are ignored.
         */
        private boolean done;

        FilterSubscriber(Subscriber<? super T> downstream, Predicate1<? super T> predicate) {
            this.downstream = downstream;
            this.predicate = predicate;
        }

        @Override
        public void onSubscribe(@NonNull Subscription sub) {
            this.upstream = sub;
            downstream.onSubscribe(sub);
        }

        @Override
        public void onNext(@NonNull T value) {
            if (done) {
                return;
            }
            final boolean passed;
            try {
                passed = predicate.test(value);
            } catch (Throwable throwable) {
                Exceptions.throwIfFatal(throwable);
                // Set before cancelling so that a value or terminal signal the source still sends
                // during cancel is dropped.
                done = true;
                upstream.cancel();
                downstream.onError(throwable);
                return;
            }

            if (passed) {
                downstream.onNext(value);
            } else {
                // Keeps demand balanced: with a request of 3 and the second value rejected, this
                // extra request of 1 lets a third accepted value still arrive.
                upstream.request(1);
            }
        }

        @Override
        public void onError(@NonNull Throwable error) {
            if (done) {
                return;
            }
            done = true;
            downstream.onError(error);
        }

        @Override
        public void onComplete() {
            if (done) {
                return;
            }
            done = true;
            downstream.onComplete();
        }
    }
}
