/*
 * Runnable that hands one string to the static method chosen by class id; an id not listed does
 * nothing. Host posts ids 0 and 4 to 6.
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
            case 3 -> WebAuth.launchBrowser(text);
            case 4 -> Host.lambda$clipboardSecret$14(text);
            case 5 -> Host.lambda$clipboardSet$13(text);
            case 6 -> Host.lambda$textMenuOwn$12(text);
        }
    }
}
