/*
 * Runs blocking work on a shared pool of four threads and posts the result or the exception to the
 * main looper, so both callbacks may touch views. post, postDelayed and remove schedule or cancel
 * plain runnables on the same main handler.
 */
package com.belvalin.tv;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务：在线程池里干活，结果和错误都回到主线程回调。
 */
public final class Bg {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Bg() {}

    public interface Ok<T> { void run(T v); }
    public interface Err { void run(Exception e); }

    public static <T> void run(Callable<T> task, Ok<T> ok, Err fail) {
        POOL.execute(() -> {
            try {
                final T v = task.call();
                MAIN.post(() -> ok.run(v));
            } catch (Exception e) {
                // Any Exception, runtime ones included, reaches fail; a thrown Error is not caught
                // here.
                MAIN.post(() -> fail.run(e));
            }
        });
    }

    /** 把任务抛回主线程执行 */
    public static void post(Runnable r) { MAIN.post(r); }

    public static void postDelayed(Runnable r, long delayMs) {
        MAIN.postDelayed(r, delayMs);
    }

    public static void remove(Runnable r) {
        MAIN.removeCallbacks(r);
    }
}
