/*
 * Enum singleton offering a reusable Rx threading setup, applied with Observable.compose.
 */
package helpers;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public enum Transformers {
    INSTANCE;

    /**
     * Subscribes on the io scheduler and observes on the main thread.
     */
    public <T> Observable.Transformer<T, T> applySchedulers() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                // Source work such as a fromCallable runs on the io pool; emissions are delivered
                // on the Android main thread.
                return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
