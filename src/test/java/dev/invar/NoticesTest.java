/*
 * Robolectric tests of the Notices class and the MainActivity paths it depends on. One set of
 * tests posts a notice, reads it back from the NotificationManager, fires its tap PendingIntent
 * and hands the started intent to the activity, so the engine-facing text queue can be checked.
 * Other tests cover the notification permission through onRequestPermissionsResult, web links in
 * an incoming intent, the push token, and Host.drive checks and taps. Notices.show and the
 * permission answer take effect asynchronously, so checks wait with until before asserting.
 * SharesTest and SignInTest reuse started, deliver and showing.
 */
package dev.invar;

import static dev.invar.StartTest.logged;
import static dev.invar.StartTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.test.platform.app.InstrumentationRegistry;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Notices: shown, tapped, cancelled, driven; the notification permission; links and the push token. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    /** The activity Android started last, as the application saw it. */
    static Intent started() {
        // Starts posted to the main thread only reach the shadow application once the looper runs.
        // getNextStartedActivity then consumes that entry, so each call returns the next start or
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Hands an intent to the running singleTop activity as Android does. */
    static void deliver(MainActivity act, Intent intent) {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(act, intent);
    }

    /**
     * Returns the first active notice whose tag equals the given one, or null. Calling equals on
     * the argument means a notice with a null tag simply fails to match.
     */
    static StatusBarNotification showing(String tag) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) if (tag.equals(sbn.getTag())) return sbn;
        return null;
    }

    @Test
    public void showPostsNoticeWhoseTapBringsItsLinkToTheEngine() throws Exception {
        MainActivity act = Start.launch();
        // The arguments are channel name, tag, title, body and the payload the tap carries back.
        // The assertions below show the notice gets id 1 on channel id "messages", whose visible
        // name is the given "Chan".
        Notices.show("Chan", "tag1", "Hello title", "Body text", "url\n42");
        // show posts its work rather than posting the notice at once, so the test polls until it
        // is active.
        until(() -> showing("tag1") != null);
        StatusBarNotification sbn = showing("tag1");
        Notification n = sbn.getNotification();
        assertEquals(1, sbn.getId());
        assertEquals("messages", n.getChannelId());
        NotificationManager nm = act.getSystemService(NotificationManager.class);
        assertEquals("Chan", nm.getNotificationChannel("messages").getName().toString());
        assertEquals("Hello title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Firing the content PendingIntent records a start of MainActivity, which started() then
        // returns.
        n.contentIntent.send();
        Intent tap = started();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        deliver(act, tap);
        // text(0) gives up the tapped payload exactly once; the next read returns "".
        assertEquals("url\n42", Notices.text(0));
        assertEquals("", Notices.text(0));

        // A null title shows nothing.
        Notices.show("Chan", "tag0", null, "Body", "x");
        // Waiting for the cancel to land gives the earlier tag0 show time to be handled before the
        // test checks that it posted nothing.
        Notices.cancel("tag1");
        until(() -> showing("tag1") == null);
        assertNull(showing("tag0"));
    }

    @Test
    public void cancelRemovesTheOwnersNotice() throws Exception {
        Start.launch();
        Notices.show("Chan", "mine", "Mine", "a", "1");
        Notices.show("Chan", "other", "Other", "b", "2");
        until(() -> showing("mine") != null && showing("other") != null);
        Notices.cancel("mine");
        until(() -> showing("mine") == null);
        assertTrue(showing("other") != null);
    }

    @Test
    public void permissionPromptAnswerAndSettings() throws Exception {
        MainActivity act = Start.launch();
        // state(1) returns 1 and makes a POST_NOTIFICATIONS request with code ASK. The request is
        // posted, hence the idle before reading it.
        assertEquals(1, Notices.state(1));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        assertEquals(Notices.ASK, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);

        // The prompt's answer comes back through MainActivity; "allowed" is held as allowed.
        act.onRequestPermissionsResult(Notices.ASK, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // state(2) hands over the held answer once: 1 for this grant, then -1 on the following
        // read. state(0) reaches 1 only after the answer is processed.
        assertEquals(1, Notices.state(2));
        assertEquals(-1, Notices.state(2));
        until(() -> Notices.state(0) == 1);

        // Turned off, a refused answer with a rationale to show leaves asking worth it.
        shadowOf(act.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // With notifications off and a rationale available, a refusal reads as 0 from state(2),
        // and state(0) later settles at 3.
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS, true);
        act.onRequestPermissionsResult(Notices.ASK, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(0, Notices.state(2));
        until(() -> Notices.state(0) == 3);

        // state(3) returns 1 and opens the app's notification settings screen for this package.
        assertEquals(1, Notices.state(3));
        Intent settings = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(act.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        shadowOf(act.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
    }

    @Test
    public void webLinkInTheLaunchIntentReachesTheEngineOnce() throws Exception {
        MainActivity act = Start.launch();
        // Links on the app's own web host open the app; others do not.
        PackageManager pm = act.getPackageManager();
        // The manifest's filter makes only the app.cloud.example host resolve to MainActivity; the
        // other host resolves to nothing.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.cloud.example/w/1"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo taker = pm.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(MainActivity.class.getName(), taker.activityInfo.name);
        assertNull(pm.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/a"))
                .addCategory(Intent.CATEGORY_BROWSABLE), PackageManager.MATCH_DEFAULT_ONLY));
        // Naming the resolved class makes the intent explicit, as the system's own delivery would
        // be.
        deliver(act, link.setClassName(act, taker.activityInfo.name));
        // The link reaches the engine as JSON with its slashes escaped. The intent's data is then
        // cleared, so a later pass over the same intent does not send it again, and it is not
        // queued as notice text.
        logged("engine: postBytes system {\"link\":\"https:\\/\\/app.cloud.example\\/w\\/1\"}");
        assertNull(link.getData());
        assertEquals("", Notices.text(0));
    }

    @Test
    public void pushTokenIsKeptAndRead() {
        // text(1) returns the kept token and text(2) returns "fcm"; passing null clears both to
        // "".
        Notices.token("ab12");
        assertEquals("ab12", Notices.text(1));
        assertEquals("fcm", Notices.text(2));
        Notices.token(null);
        assertEquals("", Notices.text(1));
        assertEquals("", Notices.text(2));
    }

    @Test
    public void driveChecksAndTapsAShowingNotice() throws Exception {
        Start.launch();
        Notices.show("Chan", "drv", "Drive me", "now", "opens-7");
        until(() -> showing("drv") != null);
        // Code 7 returns 1 when a showing notice carries that text. Code 14 returns 1 only when no
        // notice does, so the body "now" gives 0 and "absent" gives 1. Code 7 with "absent"
        // therefore gives 0.
        assertEquals(1, Host.drive(7, "Drive me"));
        assertEquals(0, Host.drive(14, "now"));
        assertEquals(1, Host.drive(14, "absent"));
        assertEquals(0, Host.drive(7, "absent"));
        // Code 6 matches on part of the title ("Drive" within "Drive me") and returns 1. It
        // removes the notice and starts the activity with the notice's payload in the OPENS extra.
        assertEquals(1, Host.drive(6, "Drive"));
        assertNull(showing("drv"));
        assertEquals("opens-7", started().getStringExtra(Notices.OPENS));
    }
}
