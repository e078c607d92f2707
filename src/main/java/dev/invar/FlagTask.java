/*
 * Runnable that hands one boolean to a static method chosen by class id. Host posts ids 0, 2, 3
 * and 4 (sideways, dark bars, turnable, overDone), and any id above 3 reaches lambda$overDone$20.
 */
package dev.invar;

public final class FlagTask implements Runnable {
    public final int classId;
    public final boolean flag;

    public FlagTask(int classId, boolean flag) {
        this.classId = classId;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (classId) {
            case 0 -> Host.lambda$setSideways$5(flag);
            case 2 -> Host.lambda$setDark$4(flag);
            case 3 -> Host.lambda$setTurnable$6(flag);
            default -> Host.lambda$overDone$20(flag);
        }
    }
}
