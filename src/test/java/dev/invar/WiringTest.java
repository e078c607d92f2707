package dev.invar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's wiring: the manifest, the resources and both stand-in libraries. */
@RunWith(RobolectricTestRunner.class)
public class WiringTest {
    @Test
    public void seesPackageResourcesAndStandIns() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("fail.still.android", app.getPackageName());
        assertEquals("Stillfail", app.getString(R.string.app_name));
        assertTrue(app.getColor(R.color.invar_notice) != 0);
        System.loadLibrary("invar_android");
        System.loadLibrary("");
    }
}
