/*
 * Runs compute through a FutureTask and delivers its outcome to onResult on the main thread,
 * giving up after a fixed wait. future and watcher are two separate runnables: future runs
 * compute, while watcher blocks on future.get and posts what it gets. Both must be submitted, for
 * example to the shared executor, before any result reaches onResult.
 */
package jp.valroto.sdk.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * タイムアウト付きで結果を受け取るタスク
 */
public abstract class TimedTask<P, R> {

    public P[] params;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by every TimedTask; its two threads let one task's future and its watcher run at the
     * same time.
     */
    public static ExecutorService executor = Executors.newFixedThreadPool(2);
    public FutureTask<R> future = new FutureTask<R>(new Callable<R>(){
        @Override
        public final R call() {
            return compute();
        }
    });

    public Runnable watcher;

    protected abstract R compute();

    protected void onResult(R result){}

    /**
     * The watcher captures timeout and unit; with (5, SECONDS), it waits at most five seconds from
     * when the watcher starts, not from when compute starts.
     */
    public TimedTask(final int timeout, final TimeUnit unit) {
        this.watcher = new Runnable() {
            @Override
            public final void run() {
                try {
                    // This blocks the watcher's thread; if compute itself returns null, onResult
                    // receives the same null that a timeout produces, so the two cases cannot be
                    // told apart.
                    final R result = future.get(timeout, unit);
                    mainHandler.post(new Runnable(){
                        @Override
                        public final void run() {
                            onResult(result);
                        }
                    });

                } catch(Exception e) {
                    // On timeout, interruption or a failure in compute, the future is cancelled and
                    // onResult gets null on the main thread, as a result does.
                    future.cancel(true);
                    mainHandler.post(new Runnable(){
                        @Override
                        public final void run() {
                            onResult(null);
                        }
                    });
                    return;
                }
            }
        };
    }

}
