/*
 * Drives the onboarding pager and the home screen through clicks, then checks the page shown,
 * which fragments exist, snackbar texts and the in-memory FirebaseAuth and FirebaseDatabase.
 * signedOut runs around every test, but FirebaseAuth and ZUSubscriptionManager are process-wide
 * singletons, so accounts made in one test stay registered in the next and email() gives every
 * account a new address. From the asserts, page 0 is the first screen, 3 login, 4 sign-up and 5
 * the data policy. toPage and restart bring the app to a page, signUp and login fill and submit
 * the forms, and assertRefused and assertClosedToHome check the outcome after waiting with idle.
 */
package br.com.belvizo.bigquestions.oxford;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.fragments.OnboardFragment;
import br.com.belvizo.bigquestions.oxford.fragments.SpinFragment;
import br.com.belvizo.bigquestions.oxford.helpers.PlayerManager;
import br.com.belvizo.bigquestions.oxford.helpers.subscription.ZUSubscriptionManager;

/** Start, onboarding (sign-up, login, forgot password, data policy) and home. */
public class StartTest extends AppTestCase {

    /**
     * A word's position here is the numpad child to press: the gate word THREE maps to index 2,
     * the third button.
     */
    private static final List<String> WORDS = Arrays.asList("ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN", "EIGHT", "NINE");
    /**
     * Static, so it keeps counting across every test in the class and never repeats within a run.
     */
    private static int accounts;

    /** Signed out and unsubscribed before and after each test: the stand-in and the managers live on. */
    @Before
    @After
    public void signedOut() {
        // Clears only the signed-in user; accounts made earlier remain, so their e-mails are still
        // taken.
        FirebaseAuth.getInstance().signOut();
        // Keeps a subscription restored in one test, as the login test does, from carrying into
        // the next.
        ZUSubscriptionManager.getInstance().resetSubscriptions();
    }

    // --- what a player does ---

    @Test
    public void startAfterOnboardingClosedShowsHome() {
        // commit writes synchronously, so the flag is stored before startApp and the app opens on
        // home instead of onboarding.
        prefs().edit().putBoolean("OnboardShowed", true).commit();
        startApp();
        assertNotNull(fragment("home"));
        assertNull(fragment("onboard"));
        assertEquals(View.GONE, activity.findViewById(R.id.back_button).getVisibility());
    }

    @Test
    public void signUpCreatesAccountAndGoesToDataPolicy() {
        toPage(R.id.on_sign_in_bt, 4);
        String email = email();
        signUp("Gamer5", email, "secret1", true);
        // The wait lets the listeners that the sign-up task posts to the main looper run before
        // the account and database are checked.
        idle(500);
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // The app stores the gamer name under users_data/<uid>/gamername; read fetches it back
        // from the database.
        assertEquals("Gamer5", read("users_data/" + FirebaseAuth.getInstance().getUid() + "/gamername"));
        assertEquals(5, page());
    }

    @Test
    public void loginStartsManagersRestoresAndGoesToDataPolicy() {
        String email = account("secret1");
        String uid = FirebaseAuth.getInstance().getUid();
        // Seeded while still signed in, since getUid is null after signOut.
        FirebaseDatabase.getInstance().getReference("users_data/" + uid + "/gamername").setValue("Logged");
        // One day ahead (86400000 ms is 24 hours), so the restored subscription is unexpired and
        // isSubscribed is expected true.
        FirebaseDatabase.getInstance().getReference("users_data/" + uid + "/expires_date").setValue(System.currentTimeMillis() + 86400000L);
        FirebaseAuth.getInstance().signOut();
        PlayerManager.getInstance(RuntimeEnvironment.getApplication()); // exists before login, as after playing signed out
        toPage(R.id.on_login_bt, 3);
        login(email, "secret1");
        idle(500);
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
        assertEquals("Logged", PlayerManager.getInstance(activity).getGamerName());
        assertTrue(ZUSubscriptionManager.getInstance().isSubscribed());
        assertEquals(5, page());
    }

    @Test
    public void forgotPasswordSendsMailBehindParentalGate() {
        String email = account("secret1");
        FirebaseAuth.getInstance().signOut();
        toPage(R.id.on_login_bt, 3);
        type(R.id.loginUser, email);
        // The help button is behind the parental gate; the reset message only appears once
        // passGate answers it.
        click(root(), R.id.on_bt_help_2);
        passGate();
        assertEquals("An email was sent to " + email + " with instructions to redefine your password", snack());
    }

    @Test
    public void dataPolicyAnswersCloseOnboardingToHome() {
        // Runs the same path once per answer; each round restarts so the second does not begin
        // from home.
        for (int button : new int[]{R.id.on_bt_dont_agree, R.id.on_bt_agree}) {
            restart();
            click(root(), R.id.on_bt);
            click(root(), R.id.on_bt2);
            assertEquals(5, page());
            click(root(), button);
            assertClosedToHome();
            // Only the agree button leaves the stored agreement true, though either answer closes
            // onboarding.
            assertEquals(button == R.id.on_bt_agree, MyApplication.getIfAgreedWithDataPolicy());
        }
    }

    @Test
    public void closingOnboardingKeepsAnEarlierAgreement() {
        MyApplication.setIfAgreedWithDataPolicy(true);
        // Once agreed, page 2's button goes straight home (a logout shows onboarding again).
        restart();
        click(root(), R.id.on_bt);
        click(root(), R.id.on_bt2);
        assertClosedToHome();
        assertTrue(MyApplication.getIfAgreedWithDataPolicy());
    }

    @Test
    public void homeReachesWheelsOptionsProfileAndLogin() {
        prefs().edit().putBoolean("OnboardShowed", true).commit();
        startApp();
        // Array index equals the GAME_LEVEL expected: easy 0, moderate 1, challenging 2, each for
        // one player.
        int[] singles = {R.id.home_easy, R.id.home_moderate, R.id.home_challenging};
        for (int level = 0; level < 3; level++) {
            click(root(), singles[level]);
            assertSpin(level, 1);
            back();
        }
        // Two pluses and one minus change the count by one in all, after which the label must read
        // 3.
        click(root(), R.id.home_players_plus);
        click(root(), R.id.home_players_plus);
        click(root(), R.id.home_players_minus);
        assertEquals(activity.getString(R.string.home_num_players, 3), text(R.id.home_num_players));
        // The multiplayer button passes the current count, 3, with level 2.
        click(root(), R.id.home_multi_challenging);
        assertSpin(2, 3);
        back();
        click(root(), R.id.home_options);
        assertNotNull(fragment("options"));
        back();
        // Signed out, the profile button opens onboarding at page 2, marked as coming from home.
        click(root(), R.id.home_profile);
        OnboardFragment onboard = (OnboardFragment) fragment("onboard");
        assertTrue(onboard.isComingFromHome());
        assertEquals(2, page());
        back();
        // account signs the new user in, so the same button now opens the info fragment instead.
        account("secret1");
        click(root(), R.id.home_profile);
        assertNotNull(fragment("info"));
    }

    // --- rules ---

    @Test
    public void signUpRulesGiveTheirMessageAndCreateNothing() {
        // With the agreement already stored, the final successful sign-up goes home instead of to
        // page 5.
        MyApplication.setIfAgreedWithDataPolicy(true);
        // Stays registered after the signOut below, for the already-in-use case.
        String taken = account("secret1");
        FirebaseAuth.getInstance().signOut();
        toPage(R.id.on_sign_in_bt, 4);
        String email = email();
        // These four attempts are unticked yet get their own messages, so the field checks run
        // before the agreement check.
        signUp("", email, "secret1", false);
        assertRefused("Please enter a gamer name");
        signUp("Ana1", email, "secret1", false);
        // Ana1 has 4 characters and is refused; Ana12, with 5, passes this rule in the later
        // attempts.
        assertRefused("You must choose a nickname with at least 5 characters.");
        signUp("Ana12", "", "secret1", false);
        assertRefused("Please enter a email");
        signUp("Ana12", email, "", false);
        assertRefused("Please enter a password");
        // Ticked so the attempt reaches FirebaseAuth, whose format check rejects an address with
        // no @.
        signUp("Ana12", "nobody-at-47958", "secret1", true);
        assertRefused("The email address is badly formatted.");
        // One character is under the 6 that FirebaseAuth requires.
        signUp("Ana12", email, "x", true);
        assertRefused("The password must be at least 6 characters long.");
        signUp("Ana12", email, "secret1", false);
        assertRefused("You must read and agree to the Privacy Policy, Terms of Use and Data Policy before creating an account.");
        click(root(), R.id.checkboxAgreed); // ticked, then unticked again: still refused
        click(root(), R.id.checkboxAgreed);
        signUp("Ana12", email, "secret1", false);
        assertRefused("You must read and agree to the Privacy Policy, Terms of Use and Data Policy before creating an account.");
        signUp("Ana12", taken, "secret1", true);
        assertRefused("The email address is already in use by another account.");
        // Nothing was made on the refusals, so the e-mail is still free; agreed before: home.
        signUp("Ana12", email, "secret1", true);
        idle(500);
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertClosedToHome();
    }

    @Test
    public void loginAndForgotPasswordRules() {
        // Agreement stored first so the final login closes onboarding to home.
        MyApplication.setIfAgreedWithDataPolicy(true);
        String email = account("secret1");
        FirebaseAuth.getInstance().signOut();
        toPage(R.id.on_login_bt, 3);
        login("", "secret1");
        assertRefused("You must enter your e-mail");
        login(email, "");
        assertRefused("You must enter your password");
        login(email, "wrong12");
        assertRefused("The password is invalid or the user does not have a password.");
        // With the e-mail cleared, forgot password still shows the gate first, then the missing
        // e-mail message.
        type(R.id.loginUser, "");
        click(root(), R.id.on_bt_help_2);
        passGate();
        assertEquals("You must enter your e-mail", snack());
        login(email, "secret1"); // agreed before: home
        idle(500);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertClosedToHome();
    }

    // --- helpers ---

    /** SharedPreferences of the app, under the package name as OnboardPage writes them. */
    private static android.content.SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private static String email() {
        return "t3-" + System.nanoTime() + "-" + (accounts++) + "@mail.example";
    }

    /** An account made through the stand-in (which signs it in); returns its e-mail. */
    private static String account(String password) {
        String email = email();
        // The returned Task is ignored; callers read getUid right after, relying on FirebaseAuth
        // marking the user signed in during the call.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        return email;
    }

    /** A first start through page 1 and page 2's login/sign-up button to page 3's choice. */
    private void toPage(int choice, int expected) {
        startApp();
        assertEquals(0, page());
        click(root(), R.id.on_bt);
        click(root(), R.id.on_login2);
        click(root(), choice);
        assertEquals(expected, page());
    }

    /** Starts again with onboarding shown, as on a first start or after a logout. */
    private void restart() {
        // Ends the previous activity before the flag is cleared and a new one starts; controller
        // is null before the first start.
        if (controller != null) controller.pause().stop().destroy();
        prefs().edit().remove("OnboardShowed").commit();
        startApp();
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private int page() {
        // Reads the onboarding ViewPager's current item; once the onboard fragment is gone this
        // throws a NullPointerException.
        return ((ViewPager) fragment("onboard").getView().findViewById(R.id.onViewPager)).getCurrentItem();
    }

    private String text(int id) {
        return ((TextView) root().findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) root().findViewById(id)).setText(text);
    }

    private void back() {
        // Every back press in these tests must return to home.
        activity.onBackPressed();
        idle(300);
        assertNotNull(fragment("home"));
    }

    private void signUp(String name, String email, String password, boolean ticked) {
        type(R.id.signUpGamerName, name);
        type(R.id.signUpEmail, email);
        type(R.id.signUpPassword, password);
        // The app keeps the agreement as the box's selected state, so it is clicked only when that
        // differs from ticked; two calls with ticked true click once.
        if (root().findViewById(R.id.checkboxAgreed).isSelected() != ticked) click(root(), R.id.checkboxAgreed);
        click(root(), R.id.on_sign_in_btn);
    }

    private void login(String email, String password) {
        type(R.id.loginUser, email);
        type(R.id.loginPassword, password);
        click(root(), R.id.on_login_btn);
    }

    /** Answers the parental gate shown over the current onboarding page. */
    private void passGate() {
        ViewGroup numpad = root().findViewById(R.id.numpad);
        // The gate shows its number as words separated by spaces; each word presses its button,
        // and a word not in WORDS gives index -1 and a null child.
        for (String word : text(R.id.pc_numbers).trim().split("\\s+")) {
            numpad.getChildAt(WORDS.indexOf(word)).performClick();
        }
        idle(500);
        assertNull(root().findViewById(R.id.pc_numbers));
    }

    /** The text of the snackbar showing now. */
    private String snack() {
        idle(1500);
        // Several snackbars may be in the tree; the last match in child order is taken.
        TextView last = findLast((ViewGroup) root(), android.support.design.R.id.snackbar_text);
        assertNotNull("no snackbar", last);
        return last.getText().toString();
    }

    /**
     * Depth-first search that overwrites found on each match, so the last matching TextView wins;
     * a matching view's children are not searched, and null means none.
     */
    private static TextView findLast(ViewGroup group, int id) {
        TextView found = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getId() == id) found = (TextView) child;
            else if (child instanceof ViewGroup) {
                TextView inner = findLast((ViewGroup) child, id);
                if (inner != null) found = inner;
            }
        }
        return found;
    }

    /**
     * A refusal shows the message, signs nobody in and leaves onboarding open.
     */
    private void assertRefused(String message) {
        assertEquals(message, snack());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNotNull(fragment("onboard"));
    }

    private void assertClosedToHome() {
        // The 2 s wait lets onboarding close before the fragments and the OnboardShowed flag are
        // checked.
        idle(2000);
        assertNotNull(fragment("home"));
        assertNull(fragment("onboard"));
        assertTrue(prefs().getBoolean("OnboardShowed", false));
    }

    private void assertSpin(int level, int players) {
        Fragment spin = fragment("spin");
        assertEquals(level, spin.getArguments().getInt(SpinFragment.GAME_LEVEL));
        assertEquals(players, spin.getArguments().getInt(SpinFragment.NUMBER_OF_PLAYERS));
    }

    private static Object read(String path) {
        // One-element array so the anonymous listener can store the value through a final local.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // idle lets a callback queued on the looper run first; if onDataChange was not called,
        // null is returned.
        idle(10);
        return value[0];
    }
}
