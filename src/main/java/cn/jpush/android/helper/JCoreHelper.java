/*
 * Runs tasks on one shared cached thread pool and ignores the context. submit keeps a task's
 * exception in the returned Future, which is dropped.
 */
package cn.jpush.android.helper;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JCoreHelper {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    // 在后台线程中执行任务
    public static void futureExecutor(Context context, Runnable task) {
        executor.submit(task);
    }
}
