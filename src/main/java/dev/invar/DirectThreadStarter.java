/*
 * Default ThreadStarter; it starts the given thread at once with Thread.start.
 */
package dev.invar;

public final class DirectThreadStarter implements UrlLaunchQueue.ThreadStarter {
    @Override
    public void start(Thread t) {
        t.start();
    }
}
