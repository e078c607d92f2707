/*
 * Runnable that hands one boolean to a static method chosen by class id. Host posts ids 0, 2, 3
 * and 4 (sideways, dark bars, turnable, overDone), and any id above 3 reaches overDoneNow.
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
            case 0 -> Host.setSidewaysNow(flag);
            case 2 -> Host.setDarkNow(flag);
            case 3 -> Host.setTurnableNow(flag);
            default -> Host.overDoneNow(flag);
        }
    }
}
