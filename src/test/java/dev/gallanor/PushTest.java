/*
 * Exercises Push's token logging, its defaults for the cloud and env values, the messaging
 * service's new-token path and its handling of pushed messages. Notices.text(1) holds the last
 * token, and the log shows each core call Push makes.
 */
package dev.gallanor;

import static dev.invar.StartTest.seen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.RemoteMessage;

import dev.invar.Notices;
import dev.invar.StartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push: the token, the configuration, a refreshed token and a pushed notice. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void tokenAndConfiguration() {
        Push.logToken(Tasks.forResult("tok-1"));
        // The token of a successful task becomes Notices.text(1).
        assertEquals("tok-1", Notices.text(1));
        int at = StartTest.log().size();
        // A failed token task leaves the earlier token in place and only logs the cause.
        Push.logToken(Tasks.forException(new Exception("no play services")));
        assertEquals("tok-1", Notices.text(1));
        assertTrue(StartTest.log().subList(at, StartTest.log().size()).contains("push: no token: java.lang.Exception: no play services"));
        // Neither the env nor the manifest names a cloud: the defaults.
        assertEquals("https://app.cloud.example", Push.cloud(StillfailApp.app));
        assertFalse(Push.beta(StillfailApp.app));
        // An env name with no value answers the empty string, not null.
        assertEquals("", Push.env(StillfailApp.app, "MBUI_REPORTS_KEY"));
    }

    @Test
    public void newTokenIsRegisteredWithACoreOfItsOwn() throws Exception {
        // The process's core is stopped first, so onNewToken must start a core of its own, logged
        // as startAlone, and stop it afterwards.
        CoreHost.stopAlone();
        int at = StartTest.log().size();
        Robolectric.setupService(Push.Service.class).onNewToken("tok-2");
        assertEquals("tok-2", Notices.text(1));
        assertEquals("core: startAlone https://app.cloud.example 0", seen(at, "core: startAlone"));
        assertEquals("core: call push.register {\"kind\":\"fcm\",\"token\":\"tok-2\"}", seen(at, "core: call"));
        seen(at, "core: stopAlone");
        // The process's core, started ahead, runs again for the tests after this one.
        CoreHost.startAlone("https://app.cloud.example", false);
    }

    @Test
    public void noticeIsShownWhenTheCoreDoesNotSayAndOtherPushesAreDropped() throws Exception {
        Push.Service service = Robolectric.setupService(Push.Service.class);
        NotificationManager nm = StillfailApp.app.getSystemService(NotificationManager.class);
        // A message whose type is not notice makes no notification.
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("type", "other").addData("tag", "t").addData("url", "u").build());
        assertEquals(0, shadowOf(nm).size());
        int at = StartTest.log().size();
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("type", "notice").addData("tag", "t1")
                .addData("url", "https://x/1").addData("title", "Hi").addData("body", "there")
                .addData("workspace", "w").addData("station", "s").addData("session", "e").addData("seq", "4").build());
        // The stand-in core answers {} without "show": shown, as the app is not in front.
        assertEquals("core: call notice.pushed {\"workspace\":\"w\",\"title\":\"Hi\"}", seen(at, "core: call notice.pushed"));
        seen(at, "push: t1 shown");
        // Workspace and station are joined as w/s, with the slash escaped by the JSON writer, and
        // seq 4 is sent as a number rather than a string.
        assertEquals("core: call notice.bring {\"station\":\"w\\/s\",\"session\":\"e\",\"seq\":4}", seen(at, "core: call notice.bring"));
        // The notification may arrive after onMessageReceived returns, so the test polls until the
        // manager holds one.
        StartTest.until(() -> shadowOf(nm).size() != 0);
        assertEquals(1, shadowOf(nm).size());
    }
}
