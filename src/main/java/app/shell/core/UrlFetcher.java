/*
 * Only keeps the splash activity; it has no behavior of its own.
 */
package app.shell.core;

import com.ab.zl48c.SplashActivity;

public class UrlFetcher {
    public SplashActivity activity;

    public UrlFetcher(SplashActivity activity) {
        this.activity = activity;
    }
}
