/*
 * Signals an error to each subscriber right after onSubscribe, without waiting for a request. The
 * error comes from calling the supplier, or is whatever the supplier throws.
 */
package com.smaato.sdk.core.flow;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;

class ErrorCallableFlow<T> extends Flow<T> {

    private final Callable<? extends Throwable> errorSupplier;

    ErrorCallableFlow(Callable<? extends Throwable> errorSupplier) {
        this.errorSupplier = errorSupplier;
    }

    @Override
    void subscribeActual(@NonNull Subscriber<? super T> subscriber) {
        // The subscription ignores requests and cancellation, since the error is delivered
        // regardless.
        subscriber.onSubscribe(new Subscription() {
            @Override
            public void request(long n) {
            }

            @Override
            public void cancel() {
            }
        });

        try {
            subscriber.onError(errorSupplier.call());
        } catch (Throwable throwable) {
            Exceptions.throwIfFatal(throwable);
            subscriber.onError(throwable);
        }
    }
}
