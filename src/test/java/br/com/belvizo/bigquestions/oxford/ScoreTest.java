/*
 * Robolectric tests that drive the app from onboarding into a single-player easy round, and also
 * check the achievement, ranking and level rules directly against the managers and the database.
 * goHome, startRound and answer go through the real views: onboarding, the wheel, then each
 * question, answered from the answer fragment's own arguments or left to time out. startRound
 * stores the running GameFragment in game, which answer and bonusCard need, so it must be called
 * first. shown records each question's text in the order asked, so the bonus question can be
 * compared with an earlier one. Time passes only through idle calls, so every wait is an explicit
 * idle, often in a loop.
 */
package br.com.belvizo.bigquestions.oxford;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.activities.SplashActivity;
import br.com.belvizo.bigquestions.oxford.fragments.AnswerKeyboardFragment;
import br.com.belvizo.bigquestions.oxford.fragments.AnswerTextFragment;
import br.com.belvizo.bigquestions.oxford.fragments.GameFragment;
import br.com.belvizo.bigquestions.oxford.fragments.QuestionTextFragment;
import br.com.belvizo.bigquestions.oxford.fragments.ScoreFragment;
import br.com.belvizo.bigquestions.oxford.helpers.AchievementManager;
import br.com.belvizo.bigquestions.oxford.helpers.PlayerManager;
import br.com.belvizo.bigquestions.oxford.helpers.RankingManager;
import br.com.belvizo.bigquestions.oxford.models.Achievement;
import br.com.belvizo.bigquestions.oxford.models.Answer;
import br.com.belvizo.bigquestions.oxford.models.Question;
import br.com.belvizo.bigquestions.oxford.models.Topic;

/**
 * The bonus card, the score screen and achievements, played as a new user on the
 * easy wheel's first (free) topic, Things, whose questions are text choices and typed answers.
 */
public class ScoreTest extends AppTestCase {

    /**
     * Set by startRound. answer and bonusCard look up child fragments through it, so they fail
     * with a null pointer if no round has been started.
     */
    private GameFragment game;
    /** The text of each question as it was asked, in order. */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void reset() {
        // Static fields and singletons here can keep values from an earlier test in the same run,
        // so each test starts from a signed-out user with no badges won and a fresh game state.
        FirebaseAuth.getInstance().signOut();
        // startRound reads SplashActivity.wheelEasy. Clearing it means a wheel view left by an
        // earlier test's activity is not touched.
        SplashActivity.wheelEasy = SplashActivity.wheelModerate = SplashActivity.wheelChallenging = null;
        PlayerManager.getInstance(RuntimeEnvironment.getApplication()).logout();
        // With every badge locked, the thresholds reached in a test show their cards and are
        // counted again.
        for (Achievement a : AchievementManager.getInstance().getAchievements()) a.setUnlocked(false);
        GameFragment.isPaused = false;
        GameFragment.gameState = 0;
        // Both waiting flags, like isPaused and gameState, are static, so a round cut off mid-card
        // in one test could otherwise hold up the next.
        GameFragment.waitingForAchievementsToContinue = GameFragment.waitingForAchievementsToGameOver = false;
        // Frames come with the clock, so a running animation doesn't push the clock on by itself.
        ShadowChoreographer.setPaused(true);
    }

    /** A missed question comes back as the bonus question; signed out, the score screen asks to sign in. */
    @Test
    public void missedQuestionComesBackAsBonus() {
        goHome(null);
        startRound();
        // The first question is left to time out. That missed question is the one expected back as
        // the bonus question.
        answer(false);
        for (int i = 0; i < 4; i++) answer(true);
        View card = bonusCard();
        assertEquals("BONUS QUESTION", text(card, R.id.bonus_title));
        click(card, R.id.bonus_bt);
        answer(true);
        // Index 5 is the sixth question asked, the bonus, and it must match index 0, the missed
        // one.
        assertEquals(shown.get(0), shown.get(5));

        View score = scoreScreen();
        // 5 right (the bonus one too), none timed: 5*100 + (5*20 - 0)*10, bonus 100 + (20 - 0)*10.
        assertEquals("1800", text(score, R.id.round_score));
        assertEquals("1800", text(score, R.id.highscore));
        assertEquals("5", text(score, R.id.rightAnswers));
        // 100 is the 5*20 - 0 term of the score. The bonus question's 20 seconds are not part of
        // it.
        assertEquals("100", text(score, R.id.timeLeft));
        // Signed out, no level progress is shown.
        assertEquals(View.GONE, score.findViewById(R.id.levelLayout).getVisibility());
        // Signed out, the ranking button opens a dialog instead of the ranking, while the round's
        // own score stays visible.
        click(score, R.id.sc_ranking);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, score.findViewById(R.id.your_score).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        // The dialog's positive button leads back to onboarding, on its pager page with index 2.
        assertEquals(2, ((ViewPager) root().findViewById(R.id.onViewPager)).getCurrentItem());
        activity.onBackPressed(); // back from the sign-in prompt ends on home
        idle(1200);
        assertNotNull(fragment("home"));
    }

    /** The bonus card closed as the app goes away lets the round go on; a missed bonus question adds nothing. */
    @Test
    public void missedBonusQuestionAddsNothing() {
        goHome(null);
        startRound();
        for (int i = 0; i < 5; i++) answer(true);
        // The bonus card is opened here, and the activity is then stopped and started again while
        // the bonus question is up.
        bonusCard().findViewById(R.id.bonus_bt).performClick();
        controller.pause().stop();
        idle(500);
        controller.start().resume();
        // The bonus question times out, so the score has no bonus term: 500 + 1000 = 1500.
        answer(false);
        // 5 right, none timed: 5*100 + (5*20 - 0)*10.
        assertEquals("1500", text(scoreScreen(), R.id.round_score));
    }

    /** Signed in (all badges already won), the score screen shows the round, level progress and ranking. */
    @Test
    public void scoreScreenPostsScoreAndShowsOwnPlace() {
        String email = account("Scorer");
        String uid = FirebaseAuth.getInstance().getUid();
        // Every badge is stored as already won for this user, so no achievement card interrupts
        // the round.
        for (Achievement a : AchievementManager.getInstance().getAchievements())
            db("users_data/" + uid + "/achievements/" + a.getRelationship()).setValue(true);
        // The easy ranking is emptied, so the place and count checks below see only the four
        // entries seeded here.
        db("ranking_easy").setValue(null);
        seed("ace", "Ace", 100000);
        seed("bea", "Bea", 100);
        seed("cy", "Cy", 50);
        // The player's own entry starts at 1000, below the round's 2350, so the round's score
        // should replace it.
        seed(uid, "Scorer", 1000);
        // Signed out again so that goHome signs in through the login page, as a user would.
        FirebaseAuth.getInstance().signOut();
        goHome(email);
        startRound();
        waitForAnswers();
        // About 5 seconds pass on the first question before it is answered. This is the "- 5" in
        // the score comment below.
        idle(5500);
        answer(true);
        for (int i = 0; i < 4; i++) answer(true);
        View card = bonusCard();
        // With no question missed, the bonus card has this title, and its bonus counts double.
        assertEquals("LUCKY'S TREAT", text(card, R.id.bonus_title));
        click(card, R.id.bonus_bt);
        answer(true);

        View score = scoreScreen();
        // 6 right, 5 s spent: 6*100 + (6*20 - 5)*10, doubled bonus 2*100 + 2*(20 - 0)*10.
        assertEquals("2350", text(score, R.id.round_score));
        assertEquals("2350", text(score, R.id.highscore));
        assertEquals("6", text(score, R.id.rightAnswers));
        assertEquals("115", text(score, R.id.timeLeft));
        // Gives the score post time to reach the database before it is read back.
        idle(3000);
        assertEquals(2350L, read("ranking_easy/" + uid + "/score"));
        assertEquals(View.VISIBLE, score.findViewById(R.id.levelLayout).getVisibility());
        assertEquals("1", text(score, R.id.currentLevel));
        assertEquals("2", text(score, R.id.nextLevel));
        // After one round, one more round finishes level 1. This matches the second row checked in
        // rankingAndLevelRules.
        assertEquals("1 round to the next level", text(score, R.id.numberToNextlevel));
        click(score, R.id.sc_ranking);
        assertEquals(View.VISIBLE, score.findViewById(R.id.global_ranking).getVisibility());
        // Only the 100000 entry is above 2350, so the player is second, and the player's own row
        // is named "You".
        assertEquals("2nd", text(score, R.id.positionInRanking));
        assertEquals("You", text(score, R.id.nameInRanking));
        RecyclerView list = score.findViewById(R.id.ranking_recycler);
        // A RecyclerView only creates its child views on layout, so without measure and layout
        // getChildAt(1) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The four seeded entries are listed highest first, so index 1 is the player's row, shown
        // under the gamer name.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Scorer", text(list.getChildAt(1), R.id.txtName));
        click(score, R.id.over_next);
        idle(500);
        // over_next starts the next round straight from the score screen.
        assertEquals("ROUND 2", text(root(), R.id.round_counter));
    }

    /** Signed in, each badge reached shows its card during the round, which goes on once it is closed. */
    @Test
    public void achievementCardsShowAndRoundGoesOn() {
        String email = account("Badger");
        FirebaseAuth.getInstance().signOut();
        goHome(email);
        startRound();
        answer(true);
        // The first right answer wins the one-question badge, whose card pauses the round.
        closeCard("You answered 1 question right. Well done!");
        for (int i = 0; i < 4; i++) answer(true);
        // The fifth right answer on Things reaches the topic badge. Five is the topic threshold
        // shown in achievementThresholds.
        closeCard("You answered 5 questions about Things right!");
        click(bonusCard(), R.id.bonus_bt);
        answer(true);
        // Finishing the bonus question completes the round and wins the one-round badge.
        closeCard("You played 1 round. Well done!");
        idle(500);
        click(fragment("score").getView(), R.id.over_home);
        idle(1200);
        assertNotNull(fragment("home"));
    }

    /** Topic counts go by the topic's title without spaces; a badge is won once; the won badge is saved. */
    @Test
    public void achievementThresholds() {
        account("Rules");
        MyApplication.initUserManagers();
        String uid = FirebaseAuth.getInstance().getUid();
        AchievementManager m = AchievementManager.getInstance();
        // The badge key comes from this title lowercased with spaces removed, which gives
        // "foodanddrink".
        Topic food = new Topic(5, "Food and Drink");
        // Four answers in the topic are not enough for its badge.
        for (int i = 0; i < 4; i++) m.saveAchievementParameter(AchievementManager.TYPE_TOPICS, food);
        m.saveAchievementParameter(AchievementManager.TYPE_QUESTIONS, null);
        assertEquals(Arrays.asList("questions1"), won(m));
        m.saveAchievementParameter(AchievementManager.TYPE_TOPICS, food);
        assertEquals(Arrays.asList("foodanddrink"), won(m));
        // A sixth topic answer and a second question win nothing, because won() returns an empty
        // list.
        m.saveAchievementParameter(AchievementManager.TYPE_TOPICS, food);
        m.saveAchievementParameter(AchievementManager.TYPE_QUESTIONS, null);
        assertEquals(Collections.emptyList(), won(m));
        // Ten rounds pass both round thresholds. Because won() is called only after the loop, both
        // badges come back in one list, in order.
        for (int i = 1; i <= 10; i++) m.saveAchievementParameter(AchievementManager.TYPE_ROUNDS, null);
        assertEquals(Arrays.asList("rounds1", "rounds10"), won(m));
        assertEquals(true, read("users_data/" + uid + "/achievements/rounds10"));
        assertEquals(true, read("users_data/" + uid + "/achievements/foodanddrink"));
        // For each achievement, its badge name, the "_disabled" variant and the "op_" to "ga_"
        // variant must each name a drawable. getIdentifier returns 0 when none exists.
        for (Achievement a : m.getAchievements())
            for (String badge : new String[]{a.getBadge(), a.getBadge() + "_disabled", a.getBadge().replace("op_", "ga_")})
                assertNotEquals(badge, 0, RuntimeEnvironment.getApplication().getResources()
                        .getIdentifier(badge, "drawable", RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** Only a better score is posted; rankings are highest first; ordinals; level progress by rounds played. */
    @Test
    public void rankingAndLevelRules() {
        account("Ranker");
        MyApplication.initUserManagers();
        // Short idles after writes and calls give database callbacks a chance to run before the
        // next step.
        idle(10);
        String uid = FirebaseAuth.getInstance().getUid();
        db("ranking_moderate").setValue(null);
        PlayerManager player = PlayerManager.getInstance(RuntimeEnvironment.getApplication());
        // Difficulty 1 writes to ranking_moderate, as the read below shows.
        player.updateScore(1, 700);
        idle(10);
        // 300 is lower than the stored 700, so the stored score stays at 700.
        player.updateScore(1, 300);
        idle(10);
        assertEquals(700L, read("ranking_moderate/" + uid + "/score"));
        db("ranking_moderate/zed/gamername").setValue("Zed");
        db("ranking_moderate/zed/score").setValue(900);
        db("ranking_moderate/amy/gamername").setValue("Amy");
        db("ranking_moderate/amy/score").setValue(50);
        // The reload lists the three entries by score, highest first. The player's entry carries
        // the gamer name set in account.
        RankingManager.getInstance().updateRankings();
        idle(10);
        List<String> order = new ArrayList<>();
        for (RankingManager.RankItem item : RankingManager.getInstance().getRankingModerate())
            order.add(item.getGamername() + " " + item.getScore());
        assertEquals(Arrays.asList("Zed 900", "Ranker 700", "Amy 50"), order);
        StringBuilder ordinals = new StringBuilder();
        // 11, 12, 13, 111 and 112 take "th", while 101 takes "st", so the rule looks at the last
        // two digits before the last digit.
        for (int n : new int[]{1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 101, 111, 112})
            ordinals.append(n).append(ScoreFragment.getOrdinalFor(n)).append(' ');
        assertEquals("1st 2nd 3rd 4th 11th 12th 13th 21st 22nd 23rd 101st 111th 112th ", ordinals.toString());
        // Level n takes n rounds: playing round 1 is level 1 (2 rounds to go), round 3 level 2, round 4 a third of level 3.
        int[][] expected = {{1, 2, 0, 2}, {1, 2, 50, 1}, {2, 3, 0, 3}, {2, 3, 33, 2}};
        // Each row is {currentLevel, nextLevel, progress percent truncated, roundsForNextLevel}.
        // updateCurrentRound moves to the next round after each check. For example, 1 of 3 rounds
        // into level 3 is 33.3, truncated to 33.
        for (int[] e : expected) {
            Bundle level = player.getPlayerLevelInformation();
            assertArrayEquals(e, new int[]{level.getInt("currentLevel"), level.getInt("nextLevel"),
                    (int) level.getDouble("value"), level.getInt("roundsForNextLevel")});
            player.updateCurrentRound();
        }
    }

    /**
     * Returns the relationship keys of the badges waiting to be shown, then empties that list.
     * Each call therefore sees only the badges won since the previous call.
     */
    private static List<String> won(AchievementManager m) {
        List<String> names = new ArrayList<>();
        for (Achievement a : m.getAchievementsToShow()) names.add(a.getRelationship());
        m.clearAchievementsToShowList();
        return names;
    }

    /** The card shows over the round, which waits; closing it lets the round go on. */
    private void closeCard(String message) {
        // Gives the answer feedback time to end and the badge card time to appear in its own
        // container.
        idle(6000);
        Fragment card = activity.getSupportFragmentManager().findFragmentById(R.id.achievements_container);
        assertNotNull(card);
        assertEquals(message, text(card.getView(), R.id.txtMessage));
        assertNotNull(((ImageView) card.getView().findViewById(R.id.badgeImage)).getDrawable());
        // While a card is open, the game reports the help/bonus/achievement state, so the round is
        // held.
        assertEquals(GameFragment.STATE_HELP_BONUS_ACHIEVEMENT_OPENED, GameFragment.gameState);
        click(card.getView(), R.id.btn);
        // The closed card's fragment is removed from its container.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.achievements_container));
    }

    /** Makes an account in the Firebase stand-in with a gamer name, as sign-up does; leaves it signed in. */
    private String account(String name) {
        // nanoTime makes each email unique, so every call creates a fresh account with no earlier
        // scores or badges.
        String email = name + System.nanoTime() + "@test.example";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        // Sets the gamer name that ranking entries later show.
        PlayerManager.getInstance(RuntimeEnvironment.getApplication()).setupNewRegisterWithGamerName(name);
        return email;
    }

    private static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    private static void seed(String id, String name, long score) {
        db("ranking_easy/" + id + "/gamername").setValue(name);
        db("ranking_easy/" + id + "/score").setValue(score);
    }

    /**
     * Reads a value once. The one-element array lets the anonymous listener hand its result back,
     * and idle(10) lets the callback run. If the listener has not fired by then, or the read is
     * cancelled, null is returned.
     */
    private static Object read(String path) {
        final Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            public void onCancelled(DatabaseError error) { }
        });
        idle(10);
        return value[0];
    }

    /** After the fifth question: the bonus card over the round. */
    private View bonusCard() {
        // Waits out the fifth answer's feedback, then finds the bonus card as a child fragment of
        // the game, under the tag "bonus".
        idle(4500);
        Fragment bonus = game.getChildFragmentManager().findFragmentByTag("bonus");
        assertNotNull(bonus);
        return bonus.getView();
    }

    /** After the bonus question: the score screen, its count-up and level bar done. */
    private View scoreScreen() {
        // In steps: after a time-up the clock's animation holds the commit until a frame comes.
        for (int i = 0; i < 45; i++) idle(100);
        Fragment score = fragment("score");
        assertNotNull(score);
        // Only after the fragment is found does a further 5 seconds let its count-up and level bar
        // finish.
        idle(5000);
        return score.getView();
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    /** Starts the app and leaves onboarding for home, signing in on its login page when email is given. */
    private void goHome(String email) {
        startApp();
        // Leaves onboarding's first page. From there, on_bt2 goes on without an account, and the
        // else branch opens the login page.
        click(root(), R.id.on_bt);
        if (email == null) {
            click(root(), R.id.on_bt2);
        } else {
            click(root(), R.id.on_login2);
            click(root(), R.id.on_login_bt);
            ((EditText) root().findViewById(R.id.loginUser)).setText(email);
            ((EditText) root().findViewById(R.id.loginPassword)).setText("secret1");
            click(root(), R.id.on_login_btn);
            idle(500);
        }
        // The agree button completes onboarding, and 2 seconds later home must be showing.
        click(root(), R.id.on_bt_agree);
        idle(2000);
        assertNotNull(fragment("home"));
    }

    /** Single player easy: drags the wheel a little, onto its first topic, and starts. */
    private void startRound() {
        click(root(), R.id.home_easy);
        idle(500);
        View wheel = SplashActivity.wheelEasy;
        // A short drag near the right edge, 8 pixels down from mid-height, turns the wheel only
        // slightly. That lands it on its first topic and brings up the spin button.
        float x = wheel.getWidth() * .9f, y = wheel.getHeight() / 2f;
        touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        touch(wheel, MotionEvent.ACTION_MOVE, x, y + 8);
        touch(wheel, MotionEvent.ACTION_UP, x, y + 8);
        assertEquals("Things", text(root(), R.id.painel));
        assertEquals(View.VISIBLE, root().findViewById(R.id.spin_button).getVisibility());
        click(root(), R.id.spin_button);
        idle(700);
        // The round runs in a fragment tagged "single", which answer and bonusCard then use
        // through game.
        game = (GameFragment) fragment("single");
        assertNotNull(game);
    }

    private static void touch(View v, int action, float x, float y) {
        // Uses the same uptime as both down time and event time, with no meta keys.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private void waitForAnswers() {
        // Polls at most 100 times at 100 ms, about 10 seconds, then asserts that the answers are
        // up.
        for (int i = 0; i < 100 && GameFragment.gameState != GameFragment.STATE_WAITING_ANSWER; i++) idle(100);
        assertEquals(GameFragment.STATE_WAITING_ANSWER, GameFragment.gameState);
    }

    /** Waits for the answers, notes the question, then picks or types the right answer, or lets the time run out. */
    private void answer(boolean right) {
        waitForAnswers();
        // Text questions carry their text under TEXT_KEY. Otherwise the text comes from the
        // serialized Question.
        Bundle q = game.getChildFragmentManager().findFragmentById(R.id.question_frame).getArguments();
        shown.add(q.containsKey(QuestionTextFragment.TEXT_KEY) ? q.getString(QuestionTextFragment.TEXT_KEY)
                : ((Question) q.getSerializable("question")).text);
        if (!right) {
            // In steps up to the time-up: a running animation's frames may push the clock on.
            for (int i = 0; i < 250 && GameFragment.gameState == GameFragment.STATE_WAITING_ANSWER; i++) idle(100);
            return;
        }
        Fragment a = game.getChildFragmentManager().findFragmentById(R.id.answer_frame);
        View v = a.getView();
        if (a instanceof AnswerKeyboardFragment) {
            // The correct sentence may hold alternatives separated by "/". Only the first is
            // typed, one key per character, before OK.
            for (char c : a.getArguments().getString(AnswerKeyboardFragment.CORRECT_SENTENCE).split("/")[0].toCharArray())
                key(v, c).performClick();
            v.findViewById(R.id.ok).performClick();
        } else {
            assertTrue(a instanceof AnswerTextFragment);
            // Choice questions carry four answers under "answer 1" to "answer 4". The button whose
            // text equals the correct answer's string is clicked, and absent button ids are
            // skipped.
            for (int i = 1; i <= 4; i++) {
                Answer ans = (Answer) a.getArguments().getSerializable("answer " + i);
                if (ans.isCorrect)
                    for (int id : new int[]{R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4})
                        if (v.findViewById(id) != null && text(v, id).equals(ans.string)) v.findViewById(id).performClick();
            }
        }
        idle(100);
        // The game's panel shows "Correct!" once a right answer has been taken.
        assertEquals("Correct!", text(game.getView(), R.id.ga_painel));
    }

    /**
     * Searches the three keyboard rows for a TextView whose text matches the character, ignoring
     * case. It throws an AssertionError if no key matches, so an answer that needs a missing key
     * fails the test.
     */
    private static View key(View keyboard, char c) {
        for (int row : new int[]{R.id.keyboard_row1, R.id.keyboard_row2, R.id.keyboard_row3}) {
            ViewGroup keys = keyboard.findViewById(row);
            for (int i = 0; i < keys.getChildCount(); i++)
                if (keys.getChildAt(i) instanceof TextView
                        && ((TextView) keys.getChildAt(i)).getText().toString().equalsIgnoreCase(String.valueOf(c)))
                    return keys.getChildAt(i);
        }
        throw new AssertionError("no key " + c);
    }
}
