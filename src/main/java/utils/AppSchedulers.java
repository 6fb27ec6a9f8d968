/*
 * Single shared access point to RxJava's Android main-thread scheduler.
 */
package utils;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;

public enum AppSchedulers {
    INSTANCE;

    public Scheduler mainThread() {
        return AndroidSchedulers.mainThread();
    }
}
