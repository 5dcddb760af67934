package co.almenia.mar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import co.almenia.mar.R;
import co.almenia.mar.alarm.AlarmScheduler;
import co.almenia.mar.baseclass.BaseActivity;
import co.almenia.mar.controller.GCMRegistration;
import co.almenia.mar.database.Dao.ActiveTestsDao;
import co.almenia.mar.database.Dao.ProfileDao;
import co.almenia.mar.fragments.HomeTabFragment;
import co.almenia.mar.fragments.ReferUsFragment;
import co.almenia.mar.model.ActiveTest;
import co.almenia.mar.model.AlarmChangeEvent;
import co.almenia.mar.model.Profile;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Home screen: hosts HomeTabFragment (Tests, Reports, Batches) under a toolbar whose menu leads to
 * chat, fees, settings and the refer-us page. Reminder notifications open it (launchMode
 * singleTop, CLEAR_TOP|SINGLE_TOP) with "NotificationMessage" = "batch_time" plus "BatchId", or
 * "test_time" plus "TestId"; those are routed in onCreate and onNewIntent.
 */
public class MainActivity extends BaseActivity {

    public static String TAG = MainActivity.class.getSimpleName();

    private static final String TAG_HOME = HomeTabFragment.class.getName();
    private static final String TAG_REFER_US = ReferUsFragment.class.getName();

    private HomeTabFragment homeTabFragment;
    private ImageView imageViewProfilePic;
    /**
     * A notification intent waiting for the home tabs to be laid out: HomeTabFragment's open*
     * methods do nothing until its pager has built the Batches page.
     */
    private Intent pendingNotificationIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Utils.isLoggedIn(this)) {
            // Reached without a session (e.g. an old reminder after log-out).
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarMain);
        setSupportActionBar(toolbar);
        imageViewProfilePic = (ImageView) findViewById(R.id.imageViewProfilePic);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            homeTabFragment = new HomeTabFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.mainContainer, homeTabFragment, TAG_HOME)
                    .commit();
        } else {
            homeTabFragment = (HomeTabFragment) fragmentManager.findFragmentByTag(TAG_HOME);
        }
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateTitle();
            }
        });
        updateTitle();

        // Sends the FCM token to the server once per signed-in session (no-op after a 201).
        new GCMRegistration(this).registerGCM();
        // The chat screens need the numeric user id (they close when it is unknown).
        fetchUserId();
        // Reminder alarms for this session; set again when Settings changes a reminder time.
        AlarmScheduler.setAlarms(this);
        EventBus.getDefault().register(this);

        if (savedInstanceState == null) {
            handleNotificationIntent(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also after Edit profile has stored a new picture.
        updateProfilePic();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onAlarmChange(AlarmChangeEvent event) {
        AlarmScheduler.setAlarms(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    /**
     * Shows the stored profile's picture (or the name's initials) in the toolbar. BatchesFragment
     * calls it after saving a fresh profile to the Profile table.
     */
    public void updateProfilePic() {
        if (imageViewProfilePic == null) {
            return;
        }
        Profile profile = ProfileDao.getProfile(this);
        String name;
        String imgUrl = null;
        if (profile != null) {
            name = profile.getName();
            imgUrl = profile.getImgUrl();
        } else {
            name = SharedPrefUtils.getSharedPref(this, "name", "");
        }
        Utils.setImageFromUrl(imageViewProfilePic, imgUrl, Utils.getNameDrawable(name));
    }

    private void handleNotificationIntent(Intent intent) {
        if (intent == null || intent.getStringExtra("NotificationMessage") == null) {
            return;
        }
        pendingNotificationIntent = intent;
        // Back to the tabs if the refer-us page is showing.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        if (isHomeLaidOut()) {
            routePendingNotification();
        } else {
            final View decorView = getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (isHomeLaidOut()) {
                        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Run after this layout pass, once the pager has added its pages.
                        decorView.post(new Runnable() {
                            @Override
                            public void run() {
                                routePendingNotification();
                            }
                        });
                    }
                }
            });
        }
    }

    private boolean isHomeLaidOut() {
        View homeView = homeTabFragment != null ? homeTabFragment.getView() : null;
        return homeView != null && ViewCompat.isLaidOut(homeView);
    }

    private void routePendingNotification() {
        Intent intent = pendingNotificationIntent;
        pendingNotificationIntent = null;
        if (intent == null || homeTabFragment == null || isFinishing()) {
            return;
        }
        String message = intent.getStringExtra("NotificationMessage");
        if ("batch_time".equals(message)) {
            String batchId = intent.getStringExtra("BatchId");
            if (batchId != null && !batchId.isEmpty()) {
                homeTabFragment.setTab(2, batchId);
                homeTabFragment.openBatch(batchId);
            }
        } else if ("test_time".equals(message)) {
            String testId = intent.getStringExtra("TestId");
            // openTest takes the id of the test's batch; the cached active tests map one to the
            // other. Without a cached entry the Tests tab, which lists the test, is shown.
            String batchId = findBatchIdOfTest(testId);
            if (batchId != null && !batchId.isEmpty()) {
                homeTabFragment.openTest(batchId);
            } else {
                homeTabFragment.setTab(0, testId);
            }
        }
    }

    private String findBatchIdOfTest(String testId) {
        if (testId == null) {
            return null;
        }
        for (ActiveTest test : ActiveTestsDao.getTests(this, ActiveTest.TEST_TYPE.STUDENT.getName(), null)) {
            if (testId.trim().equals(String.valueOf(test.getId()))) {
                return test.getBatchId();
            }
        }
        return null;
    }

    private void updateTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        boolean isReferUs = getSupportFragmentManager().getBackStackEntryCount() > 0;
        actionBar.setTitle(isReferUs ? getString(R.string.main_menu_refer_us) : getString(R.string.app_name));
        actionBar.setDisplayHomeAsUpEnabled(isReferUs);
        if (imageViewProfilePic != null) {
            imageViewProfilePic.setVisibility(isReferUs ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getSupportFragmentManager().popBackStack();
            return true;
        } else if (id == R.id.action_main_chat) {
            startActivity(new Intent(this, ChatMessagingActivity.class));
            return true;
        } else if (id == R.id.action_main_fees) {
            startActivity(new Intent(this, FeeManagementActivity.class));
            return true;
        } else if (id == R.id.action_main_refer_us) {
            showReferUs();
            return true;
        } else if (id == R.id.action_main_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showReferUs() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (homeTabFragment == null || fragmentManager.findFragmentByTag(TAG_REFER_US) != null) {
            return;
        }
        // The home tabs are hidden, not replaced, so that they keep their pages and state.
        fragmentManager.beginTransaction()
                .hide(homeTabFragment)
                .add(R.id.mainContainer, new ReferUsFragment(), TAG_REFER_US)
                .addToBackStack(TAG_REFER_US)
                .commit();
    }

    @Override
    public void reCallAPI(String name, String api, Bundle bundle) {
        // The hosted fragments repeat their own calls (BaseFragment).
    }
}
