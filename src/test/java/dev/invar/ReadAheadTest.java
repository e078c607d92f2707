package dev.invar;


import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page-cache warm-up of the APK's directory, started with the activity. */
@RunWith(RobolectricTestRunner.class)
public class ReadAheadTest {

    @Test
    public void activityStartReadsTheApkDirectoryAhead() throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File apk = new File(dir, "base.apk");
        Files.write(apk.toPath(), new byte[4096]);
        new File(dir, "lib").mkdir();
        // A file that cannot be opened is told and skipped.
        Files.createSymbolicLink(new File(dir, "lib/gone.so").toPath(), new File(dir, "none").toPath());
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
        // Once per process: this test's process may have started it already.
        java.lang.reflect.Field started = ReadAhead.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
        Start.launch();
        StartTest.seen(0, "read ahead: gone.so: java.io.FileNotFoundException");
    }
}
