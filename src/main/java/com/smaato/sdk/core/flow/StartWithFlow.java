/*
 * Puts a fixed value in front of the source's values. Just before the first value from the source,
 * the stored value is sent, and after that values pass through unchanged.
 */
package com.smaato.sdk.core.flow;

import androidx.annotation.NonNull;

class StartWithFlow<T> extends Flow<T> {

    private final Publisher<T> source;
    private final T value;

    StartWithFlow(Publisher<T> source, T value) {
        this.source = source;
        this.value = value;
    }

    @Override
    void subscribeActual(@NonNull Subscriber<? super T> subscriber) {
        source.subscribe(new StartWithSubscriber<>(subscriber, value));
    }

    private static class StartWithSubscriber<T, U> implements Subscriber<T> {

        private final Subscriber<? super T> downstream;
        private final T firstValue;

        private volatile boolean emitted;

        StartWithSubscriber(Subscriber<? super T> downstream, T value) {
            this.downstream = downstream;
            this.firstValue = value;
        }

        @Override
        public void onSubscribe(@NonNull Subscription sub) {
            // The downstream gets the source's subscription directly, so its requests go to the
            // source unchanged.
            downstream.onSubscribe(sub);
        }

        @Override
        public void onNext(@NonNull T value) {
            // The stored value is tied to the first source value, so a source that ends before
            // emitting never delivers it.
            if (!emitted) {
                downstream.onNext(firstValue);
                emitted = true;
            }
            downstream.onNext(value);
        }

        @Override
        public void onError(@NonNull Throwable error) {
            downstream.onError(error);
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }
    }
}
