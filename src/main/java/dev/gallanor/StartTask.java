/*
 * Runnable that calls StillfailApp.startCoreNow with the stored context, cloud and beta flag; the
 * constructor always sets classId to 0, so run takes only that case.
 */
package dev.gallanor;

import android.content.Context;

/**
 * classId picks the job: 0 starts the core through startCoreNow.
 */
public final class StartTask implements Runnable {

  public final int classId;
  /**
   * Held as Object and cast back to String in run.
   */
  public final Object cloud;
  public final boolean beta;
  public final Context context;

  public StartTask(Context context, String cloud, boolean beta) {
    this.classId = 0;
    this.cloud = cloud;
    this.beta = beta;
    this.context = context;
  }

  @Override
  public final void run() {
    switch (this.classId) {
      case 0:
        StillfailApp.startCoreNow(this.context, (String) this.cloud, this.beta);
        return;
    }
  }
}
