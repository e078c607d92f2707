/*
 * Runnable that hands one string to the static method chosen by class id; ids 0 to 6 have fixed
 * targets, and any other id goes to MBView.lambda$onApp$10. Host posts ids 0 and 4 to 6.
 */
package dev.invar;

public final class TextTask implements Runnable {
    public final int classId;
    public final String text;

    public TextTask(String text, int classId) {
        this.classId = classId;
        this.text = text;
    }

    @Override
    public void run() {
        switch (classId) {
            case 0 -> Host.lambda$a11yTree$3(text);
            case 1 -> Latency.lambda$link$17(text);
            case 2 -> NativeViews.Picture.lambda$save$4(text);
            case 3 -> WebAuth.lambda$authCustomTabs$7(text);
            case 4 -> Host.lambda$clipboardSecret$14(text);
            case 5 -> Host.lambda$clipboardSet$13(text);
            case 6 -> Host.lambda$textMenuOwn$12(text);
            default -> MBView.lambda$onApp$10(text);
        }
    }
}
