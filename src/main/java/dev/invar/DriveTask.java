/*
 * Runnable carrying an op code and text; class id 0 runs Host.driveNow and any other id
 * runs nothing.
 */
package dev.invar;

public final class DriveTask implements Runnable {
    public final int classId;
    public final int code;
    public final String text;

    /**
     * The code comes first and the class id second.
     */
    public DriveTask(int code, int classId, String text) {
        this.classId = classId;
        this.code = code;
        this.text = text;
    }

    @Override
    public void run() {
        switch (classId) {
            case 0 -> Host.driveNow(code, text);
        }
    }
}
