/*
 * Renames the running thread to threadName, which must be non-null, then runs the subclass's
 * download.
 */
package cn.jpush.android.util;

public abstract class BaseThread implements Runnable {
    public String threadName;

    public abstract void download();

    @Override
    public void run() {
        Thread.currentThread().setName(threadName);
        download();
    }
}
