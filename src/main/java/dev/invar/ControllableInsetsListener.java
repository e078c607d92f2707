/*
 * Forwards each controllable-insets change to Host.controllableInsetsChanged, which retries an owed
 * keyboard show; Host adds one per watched view.
 */
package dev.invar;

import android.view.WindowInsetsController;

public final class ControllableInsetsListener implements WindowInsetsController.OnControllableInsetsChangedListener {
    @Override
    public void onControllableInsetsChanged(WindowInsetsController controller, int typeMask) {
        Host.controllableInsetsChanged(controller, typeMask);
    }
}
