/*
 * Checks session handling against the stub servers. An expired token is refreshed once and the
 * failed call is replayed. A refused refresh and the settings log-out both end on a login screen
 * in a fresh task. Opening chat stores the user id, and a signed-in main screen registers the
 * device for push. Each test signs in the seeded student first, then waits on the looper for the
 * server or stored state it expects.
 */
package co.almenia.mar.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import co.almenia.mar.R;
import co.almenia.mar.activities.ChatMessagingActivity;
import co.almenia.mar.activities.LoginActivity;
import co.almenia.mar.activities.MainActivity;
import co.almenia.mar.activities.PastTestActivity;
import co.almenia.mar.activities.SettingsActivity;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.SharedPreferencesData;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import stub.StubServers;

/** A3 token refresh and replay, A4 log out, A5 user id, A6 push registration. */
public class SessionTest extends ScreenTestBase {

    /**
     * Phone number under which StubServers.account finds the account whose push devices these
     * tests read; they sign in as STUDENT and expect its device there.
     */
    private static final String ASHA = "+919876543210";

    @Test
    public void expiredTokenIsRefreshedAndTheRequestResent() {
        String expired = signIn(STUDENT)[0];
        StubServers.expireToken(expired);
        // Requests already on record are skipped, so only those caused by this screen are counted.
        int from = StubServers.rest().requests.size();
        PastTestActivity screen = start(PastTestActivity.class, null);

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.pass_test_recycler_view);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        List<String> calls = StubServers.rest().requests.subList(from, StubServers.rest().requests.size()).stream()
                .filter(r -> r.contains("/v2/student/pastTests") || r.contains("/v2/refreshAccessToken"))
                .collect(Collectors.toList());
        String fresh = SharedPrefUtils.getSharedPref(app, "token", "");
        assertNotEquals(expired, fresh);
        // Exactly three: the first try with the expired token, one refresh, and one replay with
        // the new token. A second refresh or a repeated fetch would change the count.
        assertEquals(3, calls.size());
        assertTrue(calls.get(0).endsWith("/v2/student/pastTests " + expired));
        assertTrue(calls.get(1).contains("/v2/refreshAccessToken"));
        assertTrue(calls.get(2).endsWith("/v2/student/pastTests " + fresh));
    }

    @Test
    public void refusedRefreshLogsOut() {
        String[] session = signIn(STUDENT);
        StubServers.expireToken(session[0]);
        // With the refresh token also expired, the refresh is refused, and that must clear the
        // token and send the user to login.
        StubServers.expireToken(session[1]);
        MainActivity main = start(MainActivity.class, null);

        Intent login = awaitStarted(LoginActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        assertTrue(main.isFinishing());
        assertEquals("", SharedPrefUtils.getSharedPref(app, "token", ""));
    }

    @Test
    public void logOutFromSettingsEndsTheSession() throws Exception {
        signIn(STUDENT);
        MainActivity main = start(MainActivity.class, null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Waits until the device is registered and an alarm is set, so the later checks for zero
        // devices and no alarms show that the log-out removed them.
        idleUntil(() -> devices().length() == 1 && !alarms.getScheduledAlarms().isEmpty());
        shadowOf(main).clickMenuItem(R.id.action_main_settings);
        SettingsActivity settings = open(SettingsActivity.class);
        settings.findViewById(R.id.textViewLogout).performClick();

        Intent login = awaitStarted(LoginActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        assertTrue(settings.isFinishing());
        idleUntil(() -> devices().length() == 0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Log-out also deletes the local database file and the stored push token.
        assertFalse(app.getDatabasePath("Almenia.sqlite").exists());
        assertEquals("", SharedPrefUtils.getSharedPref(app, "token", ""));
        assertEquals("", SharedPreferencesData.getFcmToken(app));
        assertTrue(ShadowLog.getLogsForTag("Hotline").stream().anyMatch(l -> l.msg.equals("user data cleared")));
    }

    @Test
    public void openingChatFetchesAndStoresTheUserId() {
        signIn(STUDENT);
        start(ChatMessagingActivity.class, null);
        // 101 is STUDENT's id. signIn does not store it, so only the screen's own fetch can
        // satisfy this wait within the default 15 s.
        idleUntil(() -> SharedPreferencesData.getUserId(app) == 101);
    }

    @Test
    public void signedInSessionRegistersTheDeviceForPush() throws Exception {
        signIn(STUDENT);
        start(MainActivity.class, null);
        idleUntil(() -> SharedPreferencesData.isSendTokenToOurServer(app));
        JSONObject device = devices().getJSONObject(0);
        // The registered device carries the same token that the Firebase instance id reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device.getString("fcmAuthToken"));
        assertEquals("mobile", device.getString("type"));
    }

    /** The push devices the server keeps for Asha. */
    private static JSONArray devices() {
        // An account with no registration yet may have no devices key, which counts as an empty
        // array. The checked JSONException becomes an AssertionError so the helper fits inside
        // idleUntil's BooleanSupplier.
        try {
            JSONObject account = new JSONObject(StubServers.account(ASHA));
            return account.has("devices") ? account.getJSONArray("devices") : new JSONArray();
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
