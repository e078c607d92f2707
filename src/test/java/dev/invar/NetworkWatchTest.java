/*
 * Feeds default-network callbacks straight into the activity's NetworkWatch. It checks the
 * postBytes system lines that reach the engine and the metered value cached by Updates' queue. The
 * watch counts its holders, and releasing the last one unregisters the callback from
 * ConnectivityManager.
 */
package dev.invar;

import static dev.invar.StartTest.seen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Changes of the default network, as the activity's watch reports them. */
@RunWith(RobolectricTestRunner.class)
public class NetworkWatchTest {

    /**
     * Counts exact matches in the whole log, so lines from earlier actions count too.
     */
    static long said(String line) {
        return StartTest.log().stream().filter(line::equals).count();
    }

    static NetworkCapabilities caps(int transport, boolean unmetered) {
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        shadowOf(c).addTransportType(transport);
        if (unmetered) shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        return c;
    }

    /**
     * Reads, by reflection, the private cachedMetered field of the object held in Updates' static
     * queue field.
     */
    static Object metered() throws ReflectiveOperationException {
        Field queue = Updates.class.getDeclaredField("queue");
        queue.setAccessible(true);
        Object q = queue.get(null);
        Field m = q.getClass().getDeclaredField("cachedMetered");
        m.setAccessible(true);
        return m.get(q);
    }

    @Test
    public void defaultNetworkChangesReachTheEngine() throws Exception {
        // Activities of earlier tests in this process still hold the watch; let it go.
        Field holders = NetworkWatch.class.getDeclaredField("holders");
        holders.setAccessible(true);
        while ((int) holders.get(null) > 0) NetworkWatch.release();
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before launch, since the watch is registered during it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Start.launch();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Picks the watch out of the callbacks the shadow ConnectivityManager holds.
        NetworkWatch watch = (NetworkWatch) shadowOf(cm).getNetworkCallbacks().stream()
                .filter(c -> c instanceof NetworkWatch).findFirst().get();
        Network first = ShadowNetwork.newInstance(1), second = ShadowNetwork.newInstance(2);
        watch.onAvailable(first);
        // The first network, reported twice, posts nothing; the change to a second network posts
        // network true.
        watch.onAvailable(first);
        assertEquals(0, said("engine: postBytes system {\"network\":true}"));
        watch.onAvailable(second);
        seen(0, "engine: postBytes system {\"network\":true}");

        // A cellular network without NOT_METERED posts cellular true and sets the cached metered
        // value to TRUE.
        watch.onCapabilitiesChanged(second, caps(NetworkCapabilities.TRANSPORT_CELLULAR, false));
        seen(0, "engine: postBytes system {\"cellular\":true}");
        assertEquals(Boolean.TRUE, metered());
        // Another network's news is not the default's.
        watch.onCapabilitiesChanged(first, caps(NetworkCapabilities.TRANSPORT_WIFI, true));
        assertEquals(Boolean.TRUE, metered());
        // The default network turning into unmetered Wi-Fi posts cellular false and sets metered
        // to FALSE.
        watch.onCapabilitiesChanged(second, caps(NetworkCapabilities.TRANSPORT_WIFI, true));
        seen(0, "engine: postBytes system {\"cellular\":false}");
        assertEquals(Boolean.FALSE, metered());

        // Once the last holder is released, the callback is no longer registered.
        NetworkWatch.release();
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(watch));
    }
}
