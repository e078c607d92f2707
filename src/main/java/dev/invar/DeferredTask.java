package dev.invar;

/**
 * Runs one of the view's tasks, chosen by kind.
 */
public final class DeferredTask implements Runnable {
    /**
     * Picks the task that run() calls; set once at construction and never changed.
     */
    public final int k;
    public final MBView v;

    public DeferredTask(MBView v, int k) { this.k = k; this.v = v; }

    @Override public final void run() {
        MBView v = this.v;
        switch (k) {
            case 0  -> MBView.$r8$lambda$rCIKnUIr9thkoSqtEkLpIre1c0A(v);
            case 1  -> Autofills.$r8$lambda$2qguMbhyV3EN60jAmMtdf4M5qEI(v);
            case 2  -> MBView.$r8$lambda$KaIxhlSv1_W0Ag13R_3DXoX40A8(v);
            case 3  -> MBView.$r8$lambda$ehG96KzNjnbPf_sBF4XgWAsZK_A(v);
            case 4  -> MBView.$r8$lambda$D8MA1Mx8ctwf8MQqM_XgnMkK4i8(v);
            case 5  -> MBView.$r8$lambda$z6xrXibxdZmwgQW_r9J92SnLiZ0(v);
            case 6  -> MBView.$r8$lambda$WzHszeky6ntG_wKRXna5rxeBD_U(v);
            case 7  -> MBView.$r8$lambda$JhNJYi8_JSsl1InOBaH6EPeDP4o(v);
            case 8  -> MBView.$r8$lambda$HfiM24ghs4c8dmRSBmZpSEq3_DA(v);
            case 9  -> MBView.$r8$lambda$f1WPVaOx8V47H9Cwz4V7WzyE99s(v);
            case 10 -> MBView.$r8$lambda$eSWceVW7J6hW3MKGJcWop87Km48(v);
            case 11 -> MBView.$r8$lambda$wocQL43795muigNE5YGGXbKOQE4(v);
            case 12 -> MBView.$r8$lambda$2aAHojdquXYm276vrELDdXuDR7M(v);
            case 13 -> MBView.$r8$lambda$i38L_7NzPwlZFTnqQ3oT7i0qEtQ(v);
            case 14 -> MBView.$r8$lambda$usNWsoB99sf0JFFC6TUQAATZK_A(v);
            // Every kind not listed lands here, negative ones included, so a new kind needs its
            // own case above or it silently runs this task.
            default -> MBView.$r8$lambda$nMY88Y_9P4xATaDL_9phFg_6sq8(v);
        }
    }
}
