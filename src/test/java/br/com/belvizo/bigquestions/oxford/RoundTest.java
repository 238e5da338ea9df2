package br.com.belvizo.bigquestions.oxford;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.lang.reflect.Method;
import java.util.*;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.activities.SplashActivity;
import br.com.belvizo.bigquestions.oxford.fragments.*;
import br.com.belvizo.bigquestions.oxford.helpers.*;
import br.com.belvizo.bigquestions.oxford.helpers.subscription.ZUSubscription;
import br.com.belvizo.bigquestions.oxford.helpers.subscription.ZUSubscriptionManager;
import br.com.belvizo.bigquestions.oxford.models.*;
import br.com.belvizo.bigquestions.oxford.views.CustomWheelView;

/** The wheel and a single-player round, then the rules they rest on. */
public class RoundTest extends AppTestCase {

    private static final String[][] WHEELS = {
            {"Things", "Animals", "School", "People", "Food and Drink", "Numbers", "Home", "Free Time", "Colours", "Time", "Lucky Dip"},
            {"Free Time", "Lucky Dip", "Travel", "Numbers", "Time", "People", "Food and Drink", "Home", "Colours", "Health", "Animals", "Technology"},
            {"Free Time", "Time", "Food and Drink", "Environment", "Lucky Dip", "Science", "Animals", "Travel", "People", "Home", "Numbers", "Colours", "Technology"}};
    private static final float[] SLICE = {32.75f, 30f, 27.7f};
    private static final int[] LEVELS = {R.id.home_easy, R.id.home_moderate, R.id.home_challenging};

    @Before
    public void newPlayer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("OnboardShowed", true).commit();
        for (ZUSubscription s : ZUSubscriptionManager.getInstance().getObjects()) s.setActive(false);
        FirebaseAuth.getInstance().signOut();
        AchievementManager.getInstance().clearAchievementsToShowList();
        GameFragment.isPaused = GameFragment.canPause = false;
        GameFragment.gameState = 0;
        SplashActivity.wheelEasy = SplashActivity.wheelModerate = SplashActivity.wheelChallenging = null;
        setStatic(AudioHelper.class, "ourInstance", null); // its players run on an old clock
        // Frames come with the clock, so a running animation doesn't push the clock on by itself.
        ShadowChoreographer.setPaused(true);
    }

    // A fling and a drag name the topic under the pointer; a topic at 3+ unlocks (shop);
    // start on a free one closes the curtain, shows "Question 1 of 5" and opens the round.
    @Test
    public void wheelPicksTopicAndStartsRound() {
        SpinFragment spin = openWheel(0);
        CustomWheelView wheel = SplashActivity.wheelEasy;
        long t = SystemClock.uptimeMillis(); // a fast swipe left to right over the upper half
        for (int i = 0; i <= 5; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, wheel.getWidth() * (0.2f + 0.12f * i), wheel.getHeight() / 4f, 0));
        }
        run(3000);
        assertTrue(Math.abs(wheel.degrees) > 30);
        assertEquals(WHEELS[0][slice(wheel.degrees, 0)], text(spin.getView(), R.id.painel));
        dragToSlice(wheel, 5);
        assertEquals("Numbers", text(spin.getView(), R.id.painel));
        assertFalse(spin.getView().findViewById(R.id.spin_button).isShown());
        click(spin.getView(), R.id.unlock_button);
        run(1500);
        assertTrue(fragment("shop") instanceof ShopFragment);
        activity.onBackPressed();
        run(1000);

        spin = (SpinFragment) fragment("spin");
        dragToSlice(wheel, 2);
        assertEquals("School", text(spin.getView(), R.id.painel));
        click(spin.getView(), R.id.spin_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.curtain_container).getVisibility());
        run(700);
        assertEquals("Question 1 of 5", text(activity.getWindow().getDecorView(), R.id.question_indicator));
        assertTrue(activity.findViewById(R.id.question_indicator).isShown());
        GameFragment game = (GameFragment) fragment("single");
        run(3000);
        assertEquals("School", painel(game));
        assertNotNull(game.getChildFragmentManager().findFragmentById(R.id.question_frame));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.curtain_container).getVisibility());
    }

    // Every form of A-K answered right, wrong and not in time shows it and moves on.
    @Test
    public void everyQuestionTypeIsAnswered() {
        List<Question> round = new ArrayList<>();
        for (List<Question> qs : questionsByForm().values()) round.addAll(qs.subList(0, 3));
        assertEquals(66, round.size());
        GameFragment game = startRound(round);
        String[] shown = {"Correct!", "Incorrect!", "Time's up!"};
        for (int i = 0; i < round.size(); i++) {
            awaitAnswer();
            Question q = current(game);
            if (i % 3 == 2) run(20500);
            else answer(game, q, i % 3 == 0);
            assertEquals(form(q), shown[i % 3], painel(game));
            assertTrue(game.getView().findViewById(R.id.game_light).isShown());
            assertEquals(255, ((ImageView) game.getView().findViewById(R.id.game_light)).getImageAlpha());
        }
    }

    // The help button shows the card of the question's help; its button applies it and the
    // help is spent for the question.
    @Test
    public void helpCardAppliesItsHelp() {
        Map<String, List<Question>> forms = questionsByForm();
        List<Question> round = new ArrayList<>();
        for (String f : new String[]{"D1", "K1", "A4", "G4audio", "D1image", "F3image", "K1", "A3"}) round.add(forms.get(f).get(0));
        GameFragment game = startRound(round);
        for (int i = 0; i < 5; i++) {
            awaitAnswer();
            run(5000);
            Question q = current(game);
            click(game.getView(), R.id.ga_help);
            View card = game.getChildFragmentManager().findFragmentByTag("help").getView();
            HelpType type = null;
            for (HelpType t : HelpType.values()) {
                if (HelpManager.getInstance(activity).getHelp(t).getText().equals(text(card, R.id.bonus_desc))) type = t;
            }
            assertTrue(type + " for " + form(q), type == HelpType.Lucky || type == ownHelp(q));
            if (type == HelpType.FirstCharacter) assertEquals(correctOf(q).substring(0, 1), text(card, R.id.bonus_img));
            click(card, R.id.bonus_bt);
            assertNull(game.getChildFragmentManager().findFragmentByTag("help"));
            checkHelp(game, q, type);
        }
    }

    // Pausing (pause button, then back) stops the clock; resuming goes on with the time left.
    @Test
    public void pauseKeepsTheTimeLeft() {
        GameFragment game = startRound(questionsByForm().get("A4").subList(0, 6));
        awaitAnswer();
        run(5000);
        click(game.getView(), R.id.ga_pause);
        for (int i = 0; i < 2; i++) {
            Fragment pause = game.getChildFragmentManager().findFragmentByTag("pause");
            assertNotNull(pause);
            run(30000);
            assertEquals(GameFragment.STATE_WAITING_ANSWER, GameFragment.gameState);
            click(pause.getView(), R.id.pause_resume);
            assertNull(game.getChildFragmentManager().findFragmentByTag("pause"));
            run(4500);
            if (i == 0) activity.onBackPressed();
            run(100);
        }
        run(5000); // 14.3 s played
        assertEquals("Animals", painel(game));
        run(1500);
        assertEquals("Time's up!", painel(game));
    }

    // A question's speech that fails, or ends as the app pauses, starts one countdown, which the
    // resume lets go on; leaving while the next question waits drops what was pending.
    @Test
    public void questionSpeechStartsOneCountdown() {
        GameFragment game = startRound(questionsByForm().get("A4").subList(0, 6));
        awaitSpeech(game);
        shadowOf(game.questionAudio).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        answer(game, current(game), true);
        run(21000); // the first question's 20 s are over, the second's still run
        assertEquals("Animals", painel(game));
        answer(game, current(game), true);
        assertEquals("Correct!", painel(game));

        awaitSpeech(game);
        controller.pause();
        shadowOf(game.questionAudio).invokeCompletionListener();
        controller.resume();
        assertEquals(GameFragment.STATE_WAITING_ANSWER, GameFragment.gameState);
        answer(game, current(game), true);
        awaitAnswer();

        answer(game, current(game), true);
        controller.pause().stop().destroy();
        run(6000);
    }

    // The wheel comes back after a pause without a stop; a second tap on start while the curtain
    // closes starts one round.
    @Test
    public void wheelBearsPauseAndSecondStartTap() {
        SpinFragment spin = openWheel(0);
        controller.pause().resume();
        run(100);
        assertSame(spin.getView().findViewById(R.id.wheel_container), SplashActivity.wheelEasy.getParent());
        dragToSlice(SplashActivity.wheelEasy, 1);
        click(spin.getView(), R.id.spin_button);
        run(200);
        click(spin.getView(), R.id.spin_button);
        run(1000);
        assertTrue(fragment("single") instanceof GameFragment);
    }

    // The clock's dial shows and turns as the question's time runs.
    @Test
    public void clockTurnsWhileAQuestionRuns() {
        GameFragment game = startRound(questionsByForm().get("A4").subList(0, 6));
        awaitAnswer();
        LottieAnimationView timer = game.getView().findViewById(R.id.timer);
        // Lottie parses the clock on a background thread.
        for (int i = 0; i < 250 && timer.getComposition() == null; i++) {
            java.util.concurrent.locks.LockSupport.parkNanos(20000000);
            idle(0);
        }
        int start = timer.getFrame();
        run(5000);
        assertTrue(timer.getFrame() + " after 5 s", timer.getFrame() - start > 100);
        assertEquals(255, timer.getImageAlpha());
    }

    // At every level, turn and side of a slice the panel names the slice under the pointer, in
    // the wheel's topic order; slices 0-2 start, 3+ unlock. Every wheel topic gives a round of 10
    // at its level, each question with a right answer, and every level has every type.
    @Test
    public void wheelNamesTheSliceUnderThePointer() {
        startApp();
        for (int level = 0; level < 3; level++) {
            Set<String> types = new TreeSet<>();
            for (String title : WHEELS[level]) {
                Topic topic = null;
                for (Topic t : QuestionManager.getInstance(activity).getTopicsWithGameLevel(level)) if (t.getTitle().equals(title)) topic = t;
                for (Question q : GameHelper.getQuestionsList(activity, topic, level)) {
                    types.add(q.qtype);
                    assertFalse(correctOf(q).isEmpty());
                }
            }
            assertEquals("[A, B, C, D, E, F, G, H, I, J, K]", types.toString());
            click(fragment("home").getView(), LEVELS[level]);
            run(500);
            View spin = fragment("spin").getView();
            CustomWheelView wheel = new CustomWheelView[]{SplashActivity.wheelEasy, SplashActivity.wheelModerate, SplashActivity.wheelChallenging}[level];
            for (int turn : new int[]{-2, 0, 1, 3}) {
                for (int i = 0; i < WHEELS[level].length; i++) {
                    // Left there by earlier spins, then dragged 5 degrees on.
                    wheel.degrees = turn * 360 - i * SLICE[level] + (i % 3 - 1) * SLICE[level] / 3 - 5;
                    drag(wheel, 5);
                    assertEquals(i, slice(wheel.degrees, level));
                    assertEquals(WHEELS[level][i], text(spin, R.id.painel));
                    assertEquals(i >= 3, spin.findViewById(R.id.unlock_button).isShown());
                    assertEquals(i < 3, spin.findViewById(R.id.spin_button).isShown());
                }
            }
            activity.onBackPressed();
            run(500);
        }
    }

    // The help given is Lucky about one time in six, else the type's own; Blue Clue on every
    // choice screen, Norman and Lucky each do their part.
    @Test
    public void helpsFollowTheirRules() throws Exception {
        Map<String, List<Question>> forms = questionsByForm();
        for (List<Question> qs : forms.values()) {
            Set<HelpType> seen = EnumSet.noneOf(HelpType.class);
            for (int i = 0; i < 300; i++) seen.add(GameHelper.getBonus(qs.get(0)));
            assertEquals(form(qs.get(0)), EnumSet.of(HelpType.Lucky, ownHelp(qs.get(0))), seen);
        }
        HelpType[] helps = {HelpType.BlueClue, HelpType.BlueClue, HelpType.BlueClue, HelpType.BlueClue, HelpType.Norman, HelpType.Lucky};
        List<Question> round = new ArrayList<>();
        for (String f : new String[]{"A4", "A3", "H4", "F4", "K1", "B4"}) round.add(forms.get(f).get(1));
        GameFragment game = startRound(round);
        Method apply = GameFragment.class.getDeclaredMethod("applyHelp", Help.class);
        apply.setAccessible(true);
        for (HelpType type : helps) {
            awaitAnswer();
            run(5000);
            Question q = current(game);
            click(game.getView(), R.id.ga_help);
            // What the card's button does, with the help under test.
            apply.invoke(game, HelpManager.getInstance(activity).getHelp(type));
            game.getChildFragmentManager().beginTransaction().remove(game.getChildFragmentManager().findFragmentByTag("help")).commit();
            checkHelp(game, q, type);
        }
    }

    // A typed answer may be any "/" alternative, case and outer spaces aside, but not part of
    // one; a word taken back can be placed again; a speech error counts as wrong.
    @Test
    public void answerChecksFollowTheirRules() {
        Map<String, List<Question>> forms = questionsByForm();
        Question typed = forms.get("D1").get(0);
        String[] alternatives = correctOf(typed).split("/");
        assertTrue(alternatives.length > 1);
        List<Question> round = new ArrayList<>(Collections.nCopies(alternatives.length + 1, typed));
        round.add(forms.get("K1").get(0));
        round.add(forms.get("E1").get(0));
        GameFragment game = startRound(round);
        for (int i = 0; i <= alternatives.length; i++) {
            awaitAnswer();
            type(answerView(game), i < alternatives.length ? " " + alternatives[i] + " " : alternatives[0].substring(1));
            answerView(game).findViewById(R.id.ok).performClick();
            assertEquals(i < alternatives.length ? "Correct!" : "Incorrect!", painel(game));
        }
        awaitAnswer();
        ViewGroup placed = answerView(game).findViewById(R.id.rows_answer);
        String[] words = correctOf(current(game)).split("/");
        tapWord(answerView(game), words[words.length - 1]);
        placed.getChildAt(0).performClick();
        assertEquals(0, placed.getChildCount());
        answer(game, current(game), true);
        assertEquals("Correct!", painel(game));
        awaitAnswer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answerView(game).findViewById(R.id.say_btn).performClick();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("Incorrect!", painel(game));
    }

    /** Starts a round on a free topic as a player does, then plays the given questions in it. */
    private GameFragment startRound(List<Question> played) {
        SpinFragment spin = openWheel(0);
        dragToSlice(SplashActivity.wheelEasy, 1);
        click(spin.getView(), R.id.spin_button);
        run(700);
        GameFragment game = (GameFragment) fragment("single");
        List<Question> questions = field(game, "questions");
        List<Question> reserve = new ArrayList<>(questions.subList(0, 4));
        questions.clear();
        questions.addAll(played);
        questions.add(reserve.get(0)); // the bonus
        questions.addAll(reserve);
        return game;
    }

    private SpinFragment openWheel(int level) {
        startApp();
        click(fragment("home").getView(), LEVELS[level]);
        run(500);
        return (SpinFragment) fragment("spin");
    }

    private static void awaitSpeech(GameFragment game) {
        for (int i = 0; i < 500 && (game.questionAudio == null
                || shadowOf(game.questionAudio).getState() != ShadowMediaPlayer.State.STARTED); i++) run(16);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(game.questionAudio).getState());
    }

    private void awaitAnswer() {
        for (int i = 0; i < 200 && GameFragment.gameState != GameFragment.STATE_WAITING_ANSWER; i++) run(100);
        assertEquals(GameFragment.STATE_WAITING_ANSWER, GameFragment.gameState);
    }

    /** Picks the right answer, or a wrong one, the way the question's answer screen takes it. */
    private void answer(GameFragment game, Question q, boolean right) {
        Fragment af = game.getChildFragmentManager().findFragmentById(R.id.answer_frame);
        View v = af.getView();
        String correct = correctOf(q);
        if (af instanceof AnswerTextFragment) {
            for (int id : new int[]{R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4}) {
                View a = v.findViewById(id);
                if (a != null && a.isShown() && text(v, id).equals(correct) == right) {
                    a.performClick();
                    break;
                }
            }
        } else if (af instanceof AnswerImageFragment || af instanceof AnswerAudiosFragment) {
            // Image screens show 2 filled answers or all 4, audio screens the (up to 3) left, in order.
            List<Answer> shown = new ArrayList<>();
            for (Answer a : q.answers) if (!a.string.isEmpty()) shown.add(a);
            if (shown.size() == 3 || af instanceof AnswerAudiosFragment) shown = q.answers;
            String prefix = af instanceof AnswerImageFragment ? "answer_image" : "audio_button";
            for (int i = 0; i < shown.size(); i++) {
                if (shown.get(i).isCorrect == right) {
                    v.findViewById(v.getResources().getIdentifier(prefix + (i + 1), "id", v.getContext().getPackageName())).performClick();
                    break;
                }
            }
        } else if (af instanceof AnswerKeyboardFragment) {
            type(v, right ? correct.substring(correct.lastIndexOf('/') + 1) : "xyz");
            v.findViewById(R.id.ok).performClick();
        } else if (af instanceof AnswerSpeechFragment) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            v.findViewById(R.id.say_btn).performClick();
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                    new ArrayList<>(Arrays.asList("hello", right ? "it is " + correct : "nothing")));
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        } else {
            List<String> words = Arrays.asList(correct.split("/"));
            if (!right) Collections.reverse(words);
            for (String w : words) tapWord(v, w);
        }
        run(100);
    }

    /** The help's effect once applied; then the question is answered right (or swapped by Lucky). */
    private void checkHelp(GameFragment game, Question q, HelpType type) {
        assertFalse(game.getView().findViewById(R.id.ga_help).hasOnClickListeners());
        if (type == HelpType.Lucky) {
            run(100);
            assertNotSame(q, current(game));
            return;
        }
        if (type == HelpType.BlueClue) {
            int left = 0;
            for (String id : new String[]{"answer", "answer_image", "audio_button"}) {
                for (int i = 1; i <= 4; i++) {
                    View a = answerView(game).findViewById(activity.getResources().getIdentifier(id + i, "id", activity.getPackageName()));
                    if (a != null && a.isShown() && a.hasOnClickListeners()) left++;
                }
            }
            assertEquals(form(q), 2, left);
        }
        if (type == HelpType.Norman) {
            run(17000); // 15 s were left
            assertEquals(GameFragment.STATE_WAITING_ANSWER, GameFragment.gameState);
        }
        answer(game, q, true);
        assertEquals("Correct!", painel(game));
    }

    /** The help GameHelper.getBonus gives the question when it doesn't give Lucky. */
    private static HelpType ownHelp(Question q) {
        switch (q.qtype) {
            case "D": return HelpType.FirstCharacter;
            case "E": return HelpType.Trick;
            case "K": return HelpType.Norman;
            default: return form(q).charAt(1) == '2' ? HelpType.Trick : HelpType.BlueClue;
        }
    }

    /** Types the text on the answer keyboard, key by key. */
    private static void type(View keyboard, String text) {
        for (char c : text.toCharArray()) {
            if (c == ' ') keyboard.findViewById(R.id.space).performClick();
            else tapWord(keyboard.findViewById(R.id.keyLetters), String.valueOf(c));
        }
    }

    /** Taps the first clickable text in the view whose text is the word (any case). */
    private static boolean tapWord(View v, String word) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tapWord(((ViewGroup) v).getChildAt(i), word)) return true;
            }
        } else if (v instanceof TextView && v.hasOnClickListeners() && ((TextView) v).getText().toString().equalsIgnoreCase(word)) {
            return v.performClick();
        }
        return false;
    }

    private static String correctOf(Question q) {
        for (Answer a : q.answers) if (a.isCorrect) return a.string;
        throw new AssertionError("no right answer in " + q.question_id);
    }

    /** Type, number of answers and kind of asset: the 22 forms the database holds. */
    private static String form(Question q) {
        int n = 0;
        for (Answer a : q.answers) if (!a.string.isEmpty()) n++;
        return q.qtype + n + (q.asset.isEmpty() ? "" : q.asset.substring(0, 5));
    }

    /** All questions of all levels by form, those with "/" alternatives first. */
    private static Map<String, List<Question>> questionsByForm() {
        Map<String, List<Question>> forms = new LinkedHashMap<>();
        QuestionManager manager = QuestionManager.getInstance(RuntimeEnvironment.getApplication());
        for (int level = 0; level < 3; level++) {
            for (Topic topic : manager.getTopicsWithGameLevel(level)) {
                for (Question q : manager.getQuestions(topic, level)) {
                    if (!forms.containsKey(form(q))) forms.put(form(q), new ArrayList<>());
                    forms.get(form(q)).add(q);
                }
            }
        }
        for (List<Question> list : forms.values()) list.sort(Comparator.comparing(q -> !correctOf(q).contains("/")));
        return forms;
    }

    private static Question current(GameFragment game) {
        return RoundTest.<List<Question>>field(game, "questions").get(RoundTest.<Integer>field(game, "gameIndex"));
    }

    private static View answerView(GameFragment game) {
        return game.getChildFragmentManager().findFragmentById(R.id.answer_frame).getView();
    }

    private static String painel(GameFragment game) {
        return text(game.getView(), R.id.ga_painel);
    }

    /** The slice under the pointer: slice i starts centred under it, and the art turns clockwise. */
    private static int slice(float degrees, int level) {
        int n = WHEELS[level].length;
        return (Math.round(-degrees / SLICE[level]) % n + n) % n;
    }

    private static void dragToSlice(CustomWheelView wheel, int index) {
        drag(wheel, ((-index * SLICE[0] - wheel.degrees) % 360 + 540) % 360 - 180);
    }

    /** Lets the app run for the time, a frame at a time (frames come with the clock). */
    private static void run(long millis) {
        for (long t = 0; t < millis; t += 16) idle(Math.min(16, millis - t));
    }
}
