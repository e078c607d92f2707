/*
 * Runnable without a payload that calls one static method per class id. Host posts 0 (back
 * handling), 13 (URL failure report, as openUrl's failure callback), 14 (posted) and 15 (clearing
 * the secret clipboard); any id past 20 reaches Notices.lambda$tell$9.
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
            case 0 -> Host.lambda$backEnabled$21();
            case 1 -> BrowserLogin.lambda$login$0();
            case 2 -> Latency.lambda$start$28();
            case 3 -> Latency.lambda$finish$29();
            case 4 -> MBText.drawAhead();
            case 5 -> Script.lambda$start$2();
            case 6 -> Script.lambda$stop$3();
            case 7 -> Script.lambda$scan$4();
            case 8 -> Script.lambda$down$5();
            case 9 -> Script.lambda$up$6();
            case 10 -> Streams.lambda$tx$3();
            case 11 -> Streams.lambda$cancel$4();
            case 12 -> WarmUp.lambda$warm$2();
            // Reaches the main thread through urlLaunchQueue's onFailure op, which posts it there.
            case 13 -> Host.notifyUrlOpenFailed();
            case 14 -> Host.lambda$posted$8();
            case 15 -> Host.lambda$clipboardSecretOff$15();
            case 16 -> Native.start();
            case 17 -> MBView.lambda$requestFrame$13();
            case 18 -> MBView.lambda$requestFrame$14();
            case 19 -> NativeViews.lambda$deliver$10();
            case 20 -> Host.requestFrame();
            default -> Notices.lambda$tell$9();
        }
    }
}
