/*
 * Runnable without a payload that calls one static method per class id. Host posts 0 (back
 * handling), 13 (URL failure report, as openUrl's failure callback), 14 (posted) and 15 (clearing
 * the secret clipboard); an id not listed does nothing.
 */
package dev.invar;

public final class IdTask implements Runnable {
    public final int classId;

    public IdTask(int classId) {
        this.classId = classId;
    }

    @Override
    public void run() {
        switch (classId) {
            case 0 -> Host.backEnabledNow();
            case 1 -> BrowserLogin.doFrontAgain();
            case 4 -> MBText.drawAhead();
            // Reaches the main thread through urlLaunchQueue's onFailure op, which posts it there.
            case 13 -> Host.notifyUrlOpenFailed();
            case 14 -> Host.postedNow();
            case 15 -> Host.clipboardSecretOffNow();
            case 16 -> Native.start();
            case 20 -> Host.requestFrame();
        }
    }
}
