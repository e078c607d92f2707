package dev.invar;

/**
 * A {@link MainActivity} that reports itself as "over" and closes without an
 * exit transition.
 */
public class OverActivity extends MainActivity {

    @Override public boolean over() { return true; }

    @Override public void finish() {
        // Called right after finish() so the override applies to this exit.
        super.finish();
        // Close without an exit animation.
        overridePendingTransition(0, 0);
    }
}
