package dev.invar;

import java.io.Serializable;

/**
 * Runs one of several tasks taking two ints and a value (a String, or an int[] for the last
 * kind), chosen by kind.
 */
public final class MBView$29 implements Runnable {
    public final int k;
    public final int a;
    public final int b;
    public final Serializable c;

    /**
     * c must be a String for kinds 0 to 5 and an int[] for any other kind, or run() throws
     * ClassCastException.
     */
    public MBView$29(int a, int b, Serializable c, int k) { this.k = k; this.a = a; this.b = b; this.c = c; }

    @Override public final void run() {
        switch (k) {
            case 0 -> MBView.$r8$lambda$b5hGhYTVDIvKaM_M3NzJ7VraSQY(a, b, (String) c);
            case 1 -> MBView.CatchInput.$r8$lambda$R4ehBLkey5idz2avbDZLux1LIKQ(a, b, (String) c);
            case 2 -> MBView.CatchInput.$r8$lambda$Stt1xJ5AwjBFSAO8y_q8EpZ4WlA(a, b, (String) c);
            case 3 -> MBView.CatchInput.$r8$lambda$tQcMhJYlQj9S0E_jfcKcZfa3oy0(a, b, (String) c);
            case 4 -> MBView.$r8$lambda$XBuQIFGqhrwT8I7aXDMR9TqWtPE(a, b, (String) c);
            case 5 -> MBView.$r8$lambda$A8e9Si_TpJpdumUVXr7HpZ16RXU(a, b, (String) c);
            // Any kind above 5 or below 0 runs this task.
            default -> MBView.$r8$lambda$vXqkZ4_V_noq5mdENwok2tM9u2M(a, b, (int[]) c);
        }
    }
}
