package com.smaato.sdk.core.flow;

import androidx.annotation.NonNull;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The buffer and terminal state belong to the flow and are shared by every subscriber. Each
 * subscription also subscribes to the source again; only the first subscription's run fills the
 * buffer and sets the terminal state, and a subscription made before that run has ended takes its
 * values from its own run.
 */
class ReplayFlow<T> extends Flow<T> {

    private final Queue<T> buffer;
    private final long capacity;
    private final Publisher<T> source;
    private final AtomicBoolean subscribed = new AtomicBoolean();

    private volatile boolean done;
    private volatile Throwable error;

    ReplayFlow(Publisher<T> source, long capacity) {
        this.source = source;
        this.capacity = capacity;
        buffer = new ConcurrentLinkedQueue<>();
    }

    @Override
    void subscribeActual(@NonNull Subscriber<? super T> subscriber) {
        source.subscribe(new ReplaySubscriber(subscriber, !subscribed.getAndSet(true)));
    }

    private class ReplaySubscriber implements Subscriber<T> {

        private final Subscriber<? super T> downstream;
        private final boolean recording;
        private boolean finished;

        ReplaySubscriber(Subscriber<? super T> downstream, boolean recording) {
            this.downstream = downstream;
            this.recording = recording;
        }

        @Override
        public void onSubscribe(@NonNull Subscription sub) {
            // Read before onSubscribe, since a request made there can already run the source.
            final boolean replay = done;
            finished = replay;
            downstream.onSubscribe(sub);

            // Once the first run has ended, its buffered values are replayed right after
            // onSubscribe, then its terminal signal, and this subscription's own run is ignored.
            if (replay) {
                for (T value: buffer) {
                    downstream.onNext(value);
                }
                if (error != null) {
                    downstream.onError(error);
                } else {
                    downstream.onComplete();
                }
            }
        }

        @Override
        public void onNext(@NonNull T value) {
            if (finished) {
                return;
            }
            if (!recording) {
                downstream.onNext(value);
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
            if (finished) {
                return;
            }

            finished = true;
            downstream.onError(error);
            if (recording) {
                // Stored on the flow before done, so that later subscribers receive this error
                // after the replay.
                ReplayFlow.this.error = error;
                done = true;
            }
        }

        @Override
        public void onComplete() {
            if (finished) {
                return;
            }

            finished = true;
            downstream.onComplete();
            if (recording) {
                done = true;
            }
        }
    }
}
