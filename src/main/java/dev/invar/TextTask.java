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
            case 0 -> Host.a11yTreeNow(text);
            case 3 -> WebAuth.launchBrowser(text);
            case 4 -> Host.clipboardSecretNow(text);
            case 5 -> Host.clipboardSetNow(text);
            case 6 -> Host.textMenuOwnNow(text);
        }
    }
}
