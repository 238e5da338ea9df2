/*
 * Robolectric tests that drive the app from home into options, profile and the shop, and check the
 * parental gate in front of their links and purchases. Before each test, reset drops the app's
 * singletons and signs the Firebase user out, so nothing carries over between tests. Helpers do
 * the repeated steps. passGate reads the words the gate shows and taps the matching numpad
 * buttons. turn drags the moderate wheel by whole slices, and openShop reaches the shop through a
 * locked slice. signIn creates a user with a stored record. Billing is answered by
 * PlayBillingStandIn or by PaidBilling with one purchase. The rules section checks the gate's
 * matching, the subscription expiry arithmetic and the restore outcomes directly on
 * ZUSubscriptionManager.
 */
package br.com.belvizo.bigquestions.oxford;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.android.vending.billing.PlayBillingStandIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.util.*;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.activities.SplashActivity;
import br.com.belvizo.bigquestions.oxford.fragments.*;
import br.com.belvizo.bigquestions.oxford.helpers.*;
import br.com.belvizo.bigquestions.oxford.helpers.subscription.ZUSubscription;
import br.com.belvizo.bigquestions.oxford.helpers.subscription.ZUSubscriptionManager;
import br.com.belvizo.bigquestions.oxford.models.Achievement;

/** The parental gate, options, profile and shop, reached from home and the wheel. */
public class OptionsShopTest extends AppTestCase {

    /**
     * A word's index here is taken as the numpad child it names: ONE is child 0 and NINE is child
     * 8.
     */
    static final List<String> WORDS = Arrays.asList("ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN", "EIGHT", "NINE");
    static final String SKU = "bigquestions_monthly", SITE = "http://www.studio.example";
    static final String[] TERMS = {SITE + "/big-questions/en/tou/", SITE + "/privacy/", SITE + "/big-questions/en/data-policy/"};

    /** Billing that answers one owned purchase (state 0 paid, 1 cancelled): only tests make it paid. */
    static class PaidBilling extends PlayBillingStandIn {
        /**
         * The purchaseTime reported, in milliseconds. For state, a negative value turns the whole
         * answer into a failure instead of a purchase state.
         */
        final long time;
        final int state;

        PaidBilling(long time, int state) {
            this.time = time;
            this.state = state;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle answer = new Bundle();
            // A negative state gives response code 6, the billing error code, so the manager sees
            // a failed query; any other state gives 0 with the purchase list.
            answer.putInt("RESPONSE_CODE", state < 0 ? 6 : 0);
            // One record built from SKU, state and time: state 0 at time 1000 gives {productId:
            // bigquestions_monthly, purchaseState: 0, purchaseTime: 1000}.
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(
                    "{productId: " + SKU + ", purchaseState: " + state + ", purchaseTime: " + time + "}")));
            return answer;
        }
    }

    /**
     * Records which restore callback the manager called. Tests reuse one instance, so result holds
     * only the latest outcome.
     */
    static class Restore implements ZUSubscriptionManager.OnRestorePurchasesListener {
        String result;

        public void onSuccess() {
            result = "success";
        }

        public void onFail() {
            result = "fail";
        }
    }

    /** The app's singletons outlive a test and keep its preferences: each test starts them anew. */
    @Before
    public void reset() throws Exception {
        // Signing out first means no test starts with the user a previous test created.
        FirebaseAuth.getInstance().signOut();
        for (Class<?> c : new Class<?>[]{AudioHelper.class, PlayerManager.class, QuestionManager.class}) {
            // With ourInstance null, the next getInstance builds a new manager that reads the
            // preferences again instead of keeping the last test's state.
            setStatic(c, "ourInstance", null);
        }
        setStatic(ZUSubscriptionManager.class, "instance", null);
        // AchievementManager is given a fresh instance, built through its private constructor by
        // reflection, rather than being set to null.
        Constructor<AchievementManager> achievements = AchievementManager.class.getDeclaredConstructor();
        achievements.setAccessible(true);
        setStatic(AchievementManager.class, "ourInstance", achievements.newInstance());
        // The wheels are statics of SplashActivity; clearing them makes the next start build them
        // for the new activity.
        SplashActivity.wheelEasy = SplashActivity.wheelModerate = SplashActivity.wheelChallenging = null;
        // Marks the onboarding as already seen, in the default preferences file that prefs(null)
        // opens.
        prefs(null).edit().putBoolean("OnboardShowed", true).commit();
    }

    static SharedPreferences prefs(String name) {
        // With a null name this opens the file named after the package; other names, such as SKU,
        // open a file of their own. Mode 0 is MODE_PRIVATE.
        return MyApplication.getContext().getSharedPreferences(name == null ? MyApplication.getContext().getPackageName() : name, 0);
    }

    Fragment gate(Fragment host) {
        Fragment gate = host.getChildFragmentManager().findFragmentByTag("parental");
        // A gate that is found but no longer added also counts as null, so the tests treat it as
        // closed while its removal is still pending.
        return gate != null && gate.isAdded() ? gate : null;
    }

    /** The numpad buttons of the three numbers the gate asks for. */
    List<View> asked(Fragment host) {
        // Each word in pc_numbers is mapped through WORDS to a numpad child: for example, "TWO
        // SEVEN FOUR" gives children 1, 6 and 3.
        View gate = gate(host).getView();
        List<View> buttons = new ArrayList<>();
        for (String word : text(gate, R.id.pc_numbers).split("\\s+")) {
            buttons.add(((ViewGroup) gate.findViewById(R.id.numpad)).getChildAt(WORDS.indexOf(word)));
        }
        return buttons;
    }

    void passGate(Fragment host) {
        // The first idle lets the gate come up before its words are read. The second lets the
        // guarded action run and the gate close.
        idle(500);
        for (View button : asked(host)) {
            button.performClick();
        }
        idle(500);
    }

    String dialog() {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Fails unless the latest dialog is still showing, then returns its message text.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    Intent started() {
        // Each call takes the next started intent off Robolectric's queue, so a second call
        // returns null until another activity starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Each link opens nothing until its gate is passed, then its page. */
    void assertLinks(Fragment host, int[] ids, String... urls) {
        // ids and urls are paired by index. A null before the gate proves the click alone started
        // nothing.
        for (int i = 0; i < ids.length; i++) {
            click(host.getView(), ids[i]);
            assertNull(started());
            passGate(host);
            Intent link = started();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(urls[i], link.getDataString());
        }
    }

    Fragment openFromHome(int button, String tag) {
        startApp();
        // Clicks the button inside the home screen, then waits for the new fragment to be added
        // under the tag.
        click(activity.findViewById(R.id.frag_container), button);
        idle(500);
        return fragment(tag);
    }

    /** Drags the moderate wheel on by whole slices (30 degrees each). */
    void turn(int slices) {
        View wheel = SplashActivity.wheelModerate;
        // The centre is offset by the wheel's position in its parent, so the touch points are
        // given in that frame.
        float cx = wheel.getX() + wheel.getWidth() / 2f, cy = wheel.getY() + wheel.getHeight() / 2f;
        // This point is 100 from the centre at 30 degrees above the start point (cos 30° across,
        // sin 30° × 100 = 50 up), so each gesture sweeps one slice along the same circle.
        float x = cx + 100 * (float) Math.cos(Math.PI / 6), y = cy - 50;
        // Each gesture gets its own 1000 ms window: down at t, move at t + 500, up at t + 999. For
        // 2 slices this gives t = 0 and t = 1000.
        for (int t = 0; t < slices * 1000; t += 1000) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + 100, cy, 0));
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y, 0));
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 999, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle(100);
    }

    /** The shop, from the unlock button of the moderate wheel's slice. */
    Fragment openShop(int slice) {
        // The moderate level is used because the slices these tests pick on it, 3 and 4, are
        // locked; unlock asserts that.
        openFromHome(R.id.home_moderate, "spin");
        turn(slice);
        return unlock();
    }

    Fragment unlock() {
        View unlock = fragment("spin").getView().findViewById(R.id.unlock_button);
        // Fails here with a clear cause if the chosen slice turns out not to be locked.
        assertEquals(View.VISIBLE, unlock.getVisibility());
        click(unlock, R.id.unlock_button);
        idle(1500);
        View shop = fragment("shop").getView();
        // the price comes from a background task
        for (int i = 0; i < 100 && shop.findViewById(R.id.shopLayout).isShown() && !shop.findViewById(R.id.shop_btn).isShown(); i++) {
            java.util.concurrent.locks.LockSupport.parkNanos(20000000);
            idle(20);
        }
        return fragment("shop");
    }

    String signIn(int round) {
        // nanoTime makes every address new, so repeated sign-ups in one run never collide.
        String email = "t6-" + System.nanoTime() + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        // The record sets the round the profile shows and unlocks only the rounds1 achievement.
        FirebaseDatabase.getInstance().getReference("users_data/" + FirebaseAuth.getInstance().getUid())
                .setValue(new HashMap<String, Object>() {{
                    put("gamername", "Tess");
                    put("currentround", round);
                    put("achievements", Collections.singletonMap("rounds1", true));
                }});
        return email;
    }

    void logOut(Fragment info) {
        click(info.getView(), R.id.in_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
    }

    // ---- what a player does ----

    @Test
    public void parentalGateRunsTheActionOnlyOnceItsNumbersArePickedAndCloses() {
        Fragment options = openFromHome(R.id.home_options, "options");
        click(options.getView(), R.id.op_rate);
        assertEquals(3, asked(options).size());
        assertEquals(View.GONE, activity.findViewById(R.id.back_button).getVisibility());
        // Tapping the gate's dark background closes it without running the action and brings the
        // back button back.
        click(gate(options).getView(), R.id.pcBg);
        assertNull(gate(options));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back_button).getVisibility());
        click(options.getView(), R.id.op_rate);
        // System back closes only the gate: options stays the same fragment, and nothing has been
        // started.
        activity.onBackPressed();
        idle(100);
        assertNull(gate(options));
        assertSame(options, fragment("options"));
        assertNull(started());

        click(options.getView(), R.id.op_rate);
        passGate(options);
        assertNotNull(started());
        assertNull(gate(options));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back_button).getVisibility());
    }

    @Test
    public void switchesStopTheMusicSilenceEffectsStoreTheDataAnswerAndAreRemembered() throws Exception {
        // Starting from disagreed lets one click on op_data be checked as turning agreement on.
        MyApplication.setIfAgreedWithDataPolicy(false);
        Fragment options = openFromHome(R.id.home_options, "options");
        // The private fields of the AudioHelper singleton are read by reflection; that singleton
        // is not reset before the restart below, so music stays the same player.
        MediaPlayer music = (MediaPlayer) field(AudioHelper.getInstance(activity), "bgMusic");
        SoundPool effects = (SoundPool) field(AudioHelper.getInstance(activity), "soundPool");
        assertTrue(music.isPlaying());
        // One click each turns music off, turns sound effects off and agrees to the data policy.
        for (int id : new int[]{R.id.op_music, R.id.op_sound, R.id.op_data}) {
            click(options.getView(), id);
        }
        assertFalse(music.isPlaying());
        assertTrue(MyApplication.getIfAgreedWithDataPolicy());
        shadowOf(effects).clearPlayed();
        click(options.getView(), R.id.op_more_apps);
        // After the played list is cleared, a click that plays no forward sound shows that effects
        // are off.
        assertFalse(shadowOf(effects).wasResourcePlayed(R.raw.btn_forward));

        // Destroying and reopening checks that the switches are restored from storage and not only
        // kept in the old views.
        controller.pause().stop().destroy();
        options = openFromHome(R.id.home_options, "options");
        assertFalse(music.isPlaying());
        for (int id : new int[]{R.id.op_music_switch, R.id.op_sound_switch, R.id.op_data_switch}) {
            // Only the data switch is selected, since music and sound were switched off.
            assertEquals(id == R.id.op_data_switch, options.getView().findViewById(id).isSelected());
        }
        // Clicking everything again reverses each switch; the extra op_more_apps click is the one
        // that must now play the forward sound.
        for (int id : new int[]{R.id.op_music, R.id.op_sound, R.id.op_data, R.id.op_more_apps}) {
            click(options.getView(), id);
        }
        assertTrue(music.isPlaying());
        assertTrue(shadowOf(effects).wasResourcePlayed(R.raw.btn_forward));
        assertFalse(MyApplication.getIfAgreedWithDataPolicy());
    }

    @Test
    public void optionLinksOpenAfterTheGate() {
        assertLinks(openFromHome(R.id.home_options, "options"),
                new int[]{R.id.op_rate, R.id.op_more_apps, R.id.op_logo_oxford, R.id.op_logo_belvizo, R.id.terms, R.id.privacy, R.id.data},
                "https://play.google.com/store/apps/details?id=br.com.belvizo.oxford.bigquestions", SITE + "/cross/big-questions/android/",
                "http://global.publisher.example/?cc=gb", SITE, TERMS[0], TERMS[1], TERMS[2]);
    }

    @Test
    public void shareOpensATextShareWithTheStoreLinkAfterTheGate() {
        Fragment options = openFromHome(R.id.home_options, "options");
        click(options.getView(), R.id.op_share);
        assertNull(started());
        passGate(options);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=br.com.belvizo.oxford.bigquestions"));
    }

    @Test
    public void helpOpensTheSupportFormAfterTheGate() {
        assertLinks(openFromHome(R.id.home_options, "options"), new int[]{R.id.op_help}, "https://support.example/hc/en-us/requests/new");
    }

    @Test
    @Config(qualifiers = "es-rES")
    public void helpOnASpanishLocaleMailsSupportAfterTheGate() {
        Fragment options = openFromHome(R.id.home_options, "options");
        click(options.getView(), R.id.op_help);
        passGate(options);
        // On a Spanish locale, help starts a chooser whose inner intent is an email to support,
        // instead of opening the web form.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void profileShowsThePlayerBadgesAndLevel() {
        // The stored round 4 must appear as level 2, next level 3, 2 rounds to go and a 33 percent
        // bar.
        String email = signIn(4);
        // The user managers are loaded from the signed-in user's record before the profile opens.
        MyApplication.initUserManagers();
        View v = openFromHome(R.id.home_profile, "info").getView();
        idle(2000);
        assertEquals("Tess", text(v, R.id.in_name));
        assertEquals(email, text(v, R.id.in_email));
        assertEquals("2", text(v, R.id.currentLevel));
        assertEquals("3", text(v, R.id.nextLevel));
        assertEquals("2 rounds to the next level", text(v, R.id.numberToNextlevel));
        assertEquals(33, ((ProgressBar) v.findViewById(R.id.levelProgress)).getProgress());

        ViewGroup grid = v.findViewById(R.id.in_recycler);
        List<Achievement> all = AchievementManager.getInstance().getAchievements();
        // The record unlocks only rounds1, so the second badge must show its disabled drawable.
        String[] badges = {"op_badge_rounds1", "op_badge_rounds10_disabled"};
        for (int i = 0; i < 2; i++) {
            assertEquals(activity.getResources().getIdentifier(badges[i], "drawable", activity.getPackageName()),
                    shadowOf(((ImageView) grid.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        // Tapping a badge opens a card carrying the achievement at that position.
        grid.getChildAt(1).performClick();
        idle(500);
        Fragment card = activity.getSupportFragmentManager().findFragmentById(R.id.achievements_container);
        assertEquals(all.get(1), card.getArguments().getSerializable("achievement"));
    }

    @Test
    public void resetPasswordMailsAfterTheGate() {
        String email = signIn(1);
        Fragment info = openFromHome(R.id.home_profile, "info");
        click(info.getView(), R.id.btnResetPassword);
        passGate(info);
        assertTrue(dialog().contains("An email was sent to " + email));
    }

    @Test
    public void logoutResetsThePlayerAndOpensLogin() {
        signIn(5);
        // A stored easy score of 50 is expected to reach PlayerManager's easy score after the
        // managers load.
        FirebaseDatabase.getInstance().getReference("ranking_easy/" + FirebaseAuth.getInstance().getUid() + "/score").setValue(50);
        MyApplication.initUserManagers();
        prefs(null).edit().putInt("rounds", 3).commit();
        ZUSubscriptionManager.getInstance().activateSubscription(SKU);
        Fragment info = openFromHome(R.id.home_profile, "info");
        // Opening and closing the tutorial marks it as seen; checkIfIsFirstTime returning true
        // after the logout then shows that this mark was cleared.
        activity.openMultiplayerTutorial();
        activity.closeMultiplayerTutorial();
        idle(1000);
        assertEquals(50L, (long) PlayerManager.getInstance(activity).getScore().get(PlayerManager.SCORE_EASY));
        logOut(info);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // After logout, the round, score, stored rounds, subscription and tutorial mark are all
        // back at their starting values.
        assertEquals(1, PlayerManager.getInstance(activity).getCurrentRound());
        assertEquals(0L, (long) PlayerManager.getInstance(activity).getScore().get(PlayerManager.SCORE_EASY));
        assertEquals(0, prefs(null).getInt("rounds", 0));
        assertFalse(ZUSubscriptionManager.getInstance().isSubscribed());
        assertTrue(activity.checkIfIsFirstTime());
        // The onboarding pager opens on page 2, the login page, rather than its first page.
        assertEquals(2, ((ViewPager) fragment("onboard").getView().findViewById(R.id.onViewPager)).getCurrentItem());
    }

    @Test
    public void backAfterALogoutEndsOnHome() {
        signIn(1);
        logOut(openFromHome(R.id.home_profile, "info"));
        // Back from the login after a logout leads to home; neither onboarding nor the profile
        // remains.
        activity.onBackPressed();
        idle(500);
        assertNull(fragment("onboard"));
        assertNull(fragment("info"));
        assertNotNull(fragment("home"));
    }

    @Test
    public void theNextPlayerGetsOnlyHisOwnBadges() {
        MyApplication.setIfAgreedWithDataPolicy(true);
        // Creating a user signs it in, so this first user's questions1 badge is written under its
        // own uid before the second user takes over.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("otto@example.com", "secret1");
        FirebaseDatabase.getInstance().getReference("users_data/" + FirebaseAuth.getInstance().getUid() + "/achievements/questions1").setValue(true);
        signIn(1); // rounds1
        MyApplication.initUserManagers();
        logOut(openFromHome(R.id.home_profile, "info"));
        // After logout no badge stays unlocked, so the next player cannot inherit the signed-out
        // player's rounds1.
        assertEquals("[]", unlocked().toString());
        View login = fragment("onboard").getView();
        click(login, R.id.on_login_bt);
        ((EditText) login.findViewById(R.id.loginUser)).setText("otto@example.com");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("secret1");
        click(login, R.id.on_login_btn);
        idle(2000);
        assertEquals("[questions1]", unlocked().toString());
    }

    List<String> unlocked() {
        List<String> unlocked = new ArrayList<>();
        // Lists the relationship names of unlocked achievements in the manager's order.
        for (Achievement a : AchievementManager.getInstance().getAchievements()) if (a.isUnlocked()) unlocked.add(a.getRelationship());
        return unlocked;
    }

    @Test
    public void startTurnsAnExpiredSubscriptionOffAndKeepsARunningOne() throws Exception {
        signIn(1);
        String uid = FirebaseAuth.getInstance().getUid();
        long day = 86400000L, now = System.currentTimeMillis();
        // {stored expiry, last payment of a month's subscription} at each start: signed in (the
        // first two) the expiry stored under the player counts, signed out the last payment.
        long[][] starts = {{now - day, now - 20 * day}, {now + day, now - 40 * day}, {now + day, now - 40 * day}, {now - day, now - 20 * day}};
        // Expected outcomes for the four starts. Start 0: signed in, expiry yesterday, so off.
        // Start 1: signed in, expiry tomorrow, so on even though the payment was 40 days ago.
        // Start 2: signed out, payment 40 days ago is past a month, so off. Start 3: signed out,
        // payment 20 days ago, so on despite yesterday's stored expiry. This matches i % 2 == 1.
        for (int i = 0; i < starts.length; i++) {
            if (i == 2) FirebaseAuth.getInstance().signOut();
            FirebaseDatabase.getInstance().getReference("users_data/" + uid + "/expires_date").setValue(starts[i][0]);
            ZUSubscriptionManager.getInstance().setSubscriptionPeriod(SKU, "P1M");
            ZUSubscriptionManager.getInstance().activateSubscription(SKU, starts[i][1]);
            setStatic(ZUSubscriptionManager.class, "instance", null); // a new start reads the preferences
            startApp();
            assertEquals("start " + i, i % 2 == 1, ZUSubscriptionManager.getInstance().isSubscribed());
            // Each start gets a new activity, so every loop runs the start-up check again.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void shopShowsThePriceAndBuyEndsInTheBillingError() {
        Fragment shop = openShop(3);
        // The price label is read from the billing SKU details. Buying with PlayBillingStandIn
        // bound ends in the billing error dialog.
        assertEquals("$2.99/month", text(shop.getView(), R.id.shop_btn));
        click(shop.getView(), R.id.shop_btn);
        passGate(shop);
        assertEquals("BILLING_RESPONSE_RESULT_ERROR", dialog());
    }

    @Test
    public void shopRestoreFindsNoPurchaseAndCloses() {
        Fragment shop = openShop(3);
        // PlayBillingStandIn reports no purchase: the subscription stays off, and the shop closes
        // back to the wheel.
        click(shop.getView(), R.id.restore_btn);
        passGate(shop);
        assertFalse(ZUSubscriptionManager.getInstance().isSubscribed());
        assertNull(fragment("shop"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frag_container) instanceof SpinFragment);
    }

    @Test
    public void shopLinksOpenAfterTheGate() {
        assertLinks(openShop(4), new int[]{R.id.terms, R.id.privacy, R.id.data}, TERMS);
    }

    @Test
    public void subscriptionShowsTheSubscribedShopAndUnlocksEveryTopic() {
        long bought = System.currentTimeMillis();
        // Bound before openShop starts the app, so the activity's billing service is this paid
        // purchase.
        bindBilling(new PaidBilling(bought, 0));
        openShop(3);
        activity.onBackPressed();
        idle(500);
        turn(1);
        // The purchase turns up (restored outside the shop) while the wheel offers the unlock button.
        ZUSubscriptionManager.getInstance().restorePurchases(activity.mService, new Restore());
        SpinFragment spin = (SpinFragment) fragment("spin");
        View shop = unlock().getView();
        assertEquals(View.GONE, shop.findViewById(R.id.shopLayout).getVisibility());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.subscribedLayout).getVisibility());
        // The shown validity is the purchase time plus one month, in the device's date format.
        Calendar expiry = Calendar.getInstance();
        expiry.setTimeInMillis(bought);
        expiry.add(Calendar.MONTH, 1);
        assertEquals(android.text.format.DateFormat.getDateFormat(activity).format(expiry.getTime()), text(shop, R.id.subsValid));

        activity.onBackPressed();
        idle(500);
        // Twelve slices make one full turn; with the subscription, every slice shows spin and
        // hides unlock.
        for (int slice = 0; slice < 12; slice++) {
            turn(1);
            assertEquals(View.VISIBLE, spin.getView().findViewById(R.id.spin_button).getVisibility());
            assertEquals(View.INVISIBLE, spin.getView().findViewById(R.id.unlock_button).getVisibility());
        }
        click(spin.getView(), R.id.spin_button);
        idle(1000);
        // Spinning then opens a single-player game.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frag_container) instanceof GameFragment);
    }

    // ---- rules ----

    @Test
    public void parentalCheckIgnoresOrderAndWantsExactlyTheAskedThreeSelected() {
        Fragment options = openFromHome(R.id.home_options, "options");
        click(options.getView(), R.id.op_rate);
        List<View> asked = asked(options);
        ViewGroup pad = gate(options).getView().findViewById(R.id.numpad);
        View other = pad.getChildAt(0);
        // other is the first numpad button that was not asked for.
        for (int i = 1; asked.contains(other); i++) other = pad.getChildAt(i);
        // a wrong pick among three fails, and a fourth pick is never checked
        other.performClick();
        asked.get(2).performClick();
        asked.get(1).performClick();
        asked.get(0).performClick();
        assertNull(started());
        // taking a pick back checks nothing; the third of the asked ones, in any order, passes
        other.performClick();
        asked.get(1).performClick();
        assertNull(started());
        asked.get(1).performClick();
        idle(500);
        assertNotNull(started());
        assertNull(gate(options));
    }

    @Test
    public void subscriptionExpiryFollowsItsPeriodAndValidationFollowsExpiry() {
        startApp();
        ZUSubscriptionManager manager = ZUSubscriptionManager.getInstance();
        ZUSubscription sub = manager.getSubscription(SKU);
        // The durations follow ISO 8601 (P1W is one week). The empty period adds nothing, so the
        // expiry equals the payment time.
        String[] periods = {"P1W", "P1M", "P3M", "P6M", "P1Y", ""};
        int[][] adds = {{Calendar.WEEK_OF_YEAR, 1}, {Calendar.MONTH, 1}, {Calendar.MONTH, 3}, {Calendar.MONTH, 6}, {Calendar.YEAR, 1}, {Calendar.YEAR, 0}};
        for (int i = 0; i < periods.length; i++) {
            Calendar paid = Calendar.getInstance();
            sub.setLastPaymentDate(paid.getTimeInMillis());
            sub.setSubscriptionPeriod(periods[i]);
            sub.buidExpirationDate();
            paid.add(adds[i][0], adds[i][1]);
            // The period is the assertion message, so a failure names the case that broke.
            assertEquals(periods[i], paid.getTime(), sub.getNextExpirationDate());
        }

        // An expiry one minute ahead keeps the subscription; one minute in the past turns it off.
        sub.setExpirationDate(System.currentTimeMillis() + 60000);
        manager.validateSubscriptions();
        assertTrue(manager.isSubscribed());
        sub.setExpirationDate(System.currentTimeMillis() - 60000);
        manager.validateSubscriptions();
        assertFalse(manager.isSubscribed());
    }

    @Test
    public void restoreWithAPurchaseActivatesItAndStoresTheExpiry() {
        startApp();
        signIn(1);
        long bought = System.currentTimeMillis();
        ZUSubscriptionManager.getInstance().setSubscriptionPeriod(SKU, "P1M");
        Restore restore = new Restore();
        // Restore is called with the PaidBilling object directly, with no bound service involved.
        ZUSubscriptionManager.getInstance().restorePurchases(new PaidBilling(bought, 0), restore);
        assertEquals("success", restore.result);
        ZUSubscription sub = ZUSubscriptionManager.getInstance().getSubscription(SKU);
        assertTrue(sub.isActive());
        // The payment time and active flag are stored in the preferences file named after SKU.
        assertEquals(bought, prefs(SKU).getLong("lastPaymentDate", 0));
        assertTrue(prefs(SKU).getBoolean("isActive", false));
        // the expiry goes to the player's record, where a login reads it back
        long expiry = sub.getNextExpirationDate().getTime();
        sub.setExpirationDate(0);
        // activity.restore reads the expiry back from the player's record; the short idle lets
        // that answer arrive.
        activity.restore();
        idle(10);
        assertEquals(expiry, sub.getNextExpirationDate().getTime());
        assertTrue(sub.isActive());

        // The same purchase reported as cancelled (state 1) turns the subscription off.
        ZUSubscriptionManager.getInstance().restorePurchases(new PaidBilling(bought, 1), restore);
        assertFalse(ZUSubscriptionManager.getInstance().isSubscribed());
    }

    @Test
    public void restoreWithoutPurchasesTurnsTheSubscriptionOffAndAFailedAnswerFails() {
        startApp();
        ZUSubscriptionManager manager = ZUSubscriptionManager.getInstance();
        manager.activateSubscription(SKU);
        Restore restore = new Restore();
        // A successful answer with no purchases still counts as success, and it switches the
        // active subscription off.
        manager.restorePurchases(new PlayBillingStandIn(), restore);
        assertEquals("success", restore.result);
        assertFalse(manager.isSubscribed());
        assertFalse(prefs(SKU).getBoolean("isActive", true));

        // a failed answer keeps an active subscription only within its period since the last payment
        manager.setSubscriptionPeriod(SKU, "P1M");
        manager.activateSubscription(SKU, System.currentTimeMillis() - 20 * 86400000L);
        // Response code 6 fails the restore. A payment 20 days ago is within P1M, so the
        // subscription stays; under P1W (7 days) it is outside the period and goes off.
        manager.restorePurchases(new PaidBilling(0, -1), restore);
        assertEquals("fail", restore.result);
        assertTrue(manager.isSubscribed());
        manager.setSubscriptionPeriod(SKU, "P1W");
        manager.restorePurchases(new PaidBilling(0, -1), restore);
        assertFalse(manager.isSubscribed());
    }
}
