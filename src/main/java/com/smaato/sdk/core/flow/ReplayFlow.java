package com.smaato.sdk.core.flow;

import androidx.annotation.NonNull;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The buffer and terminal state belong to the flow and are shared by every subscriber. Each
 * subscription also subscribes to the source again.
 */
class ReplayFlow<T> extends Flow<T> {

    private final Queue<T> buffer;
    private final long capacity;
    private final Publisher<T> source;

    private volatile boolean done;
    private volatile Throwable error;

    ReplayFlow(Publisher<T> source, long capacity) {
        this.source = source;
        this.capacity = capacity;
        buffer = new ConcurrentLinkedQueue<>();
    }

    @Override
    void subscribeActual(@NonNull Subscriber<? super T> subscriber) {
        source.subscribe(new ReplaySubscriber(subscriber));
    }

    private class ReplaySubscriber implements Subscriber<T> {

        private final Subscriber<? super T> downstream;

        ReplaySubscriber(Subscriber<? super T> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onSubscribe(@NonNull Subscription sub) {
            downstream.onSubscribe(sub);

            // Buffered values are replayed right after onSubscribe, then the stored terminal
            // signal if there is one.
            for (T value: buffer) {
                downstream.onNext(value);
            }

            if (done) {
                if (error != null) {
                    downstream.onError(error);
                } else {
                    downstream.onComplete();
                }
            }
        }

        @Override
        public void onNext(@NonNull T value) {
            if (done) {
                return;
            }

            final boolean offered;
            try {
                // When full, the oldest value is evicted. With capacity 2 and buffer [a, b],
                // receiving c leaves [b, c].
                if (buffer.size() >= capacity) {
                    buffer.remove();
                }
                offered = buffer.offer(value);
            } catch (Throwable throwable) {
                Exceptions.throwIfFatal(throwable);
                downstream.onError(throwable);
                return;
            }

            if (offered) {
                downstream.onNext(value);
            }
        }

        @Override
        public void onError(@NonNull Throwable error) {
            if (done) {
                return;
            }

            downstream.onError(error);
            done = true;
            // Stored on the flow so that later subscribers receive this error after the replay.
            ReplayFlow.this.error = error;
        }

        @Override
        public void onComplete() {
            if (done) {
                return;
            }

            downstream.onComplete();
            done = true;
        }
    }
}
