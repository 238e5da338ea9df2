package br.com.belvizo.bigquestions.oxford;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.activities.MainActivity;
import br.com.belvizo.bigquestions.oxford.activities.SplashActivity;
import br.com.belvizo.bigquestions.oxford.fragments.AnswerTextFragment;
import br.com.belvizo.bigquestions.oxford.fragments.GameOverMultiplayerFragment;
import br.com.belvizo.bigquestions.oxford.fragments.HomeStartFragment;
import br.com.belvizo.bigquestions.oxford.fragments.MultiplayerGameFragment;
import br.com.belvizo.bigquestions.oxford.fragments.QuestionAudioFragment;
import br.com.belvizo.bigquestions.oxford.fragments.SpinFragment;
import br.com.belvizo.bigquestions.oxford.helpers.GameHelper;
import br.com.belvizo.bigquestions.oxford.helpers.subscription.ZUSubscription;
import br.com.belvizo.bigquestions.oxford.helpers.subscription.ZUSubscriptionManager;
import br.com.belvizo.bigquestions.oxford.models.Answer;
import br.com.belvizo.bigquestions.oxford.models.Question;
import br.com.belvizo.bigquestions.oxford.views.CustomWheelView;

/**
 * Multiplayer rounds and the multiplayer tutorial, then the rules the game
 * rests on: which answers drop a player, and when the game ends.
 */
public class MultiplayerTest extends AppTestCase {

    @Before
    public void newUser() {
        // Frames come as idle() advances the clock: unpaused, each frame of the endless animations
        // while a player is chosen pushes the clock on by itself, past the whole choosing wait.
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("OnboardShowed", true).commit();
        for (ZUSubscription s : ZUSubscriptionManager.getInstance().getObjects()) s.setActive(false);
        MainActivity.startGameAfterTutorial = false;
        MultiplayerGameFragment.gameState = 0;
        MultiplayerGameFragment.isPaused = false;
        MultiplayerGameFragment.canPause = false;
        // The wheels are statics: a test that ended on a wheel left it in that screen's view.
        for (View wheel : new View[]{SplashActivity.wheelEasy, SplashActivity.wheelModerate, SplashActivity.wheelChallenging}) {
            if (wheel != null && wheel.getParent() != null) ((ViewGroup) wheel.getParent()).removeView(wheel);
        }
    }

    // The first multiplayer start shows the tutorial, closing it starts the game; later
    // starts go straight to the game. Back while a player is chosen leaves for home.
    @Test
    public void firstStartShowsTutorialThenGame() {
        startApp();
        assertTrue(activity.checkIfIsFirstTime());
        SpinFragment spin = openWheel();
        assertEquals("New Game", text(spin.getView(), R.id.round_counter));
        assertTrue(spin.getView().findViewById(R.id.btnTutorial).isShown());
        spinToFreeTopicAndStart(spin);
        ViewPager pager = activity.findViewById(R.id.tutorial_pager);
        assertTrue(pager.isShown());
        assertNull(fragment("multi"));
        closeTutorial();
        assertFalse(pager.isShown());
        assertTrue(fragment("multi") instanceof MultiplayerGameFragment);

        await(() -> MultiplayerGameFragment.gameState == MultiplayerGameFragment.STATE_CHOOSING_PLAYER);
        click(activity.getWindow().getDecorView(), R.id.back_button);
        idle(500);
        assertTrue(fragment("home") instanceof HomeStartFragment);

        spinToFreeTopicAndStart(openWheel());
        assertFalse(pager.isShown());
        assertTrue(fragment("multi") instanceof MultiplayerGameFragment);
    }

    // Choosing a player, "your turn" and play, the question; a right answer keeps all.
    @Test
    public void gameChoosesPlayerThenAsks() {
        MultiplayerGameFragment game = startGame(0);
        View v = game.getView();
        await(() -> MultiplayerGameFragment.gameState == MultiplayerGameFragment.STATE_CHOOSING_PLAYER);
        assertEquals("Choosing a player 3 players", text(v, R.id.textchoose1) + " " + text(v, R.id.textchoose2)
                + " " + text(v, R.id.txtPlayersLeft));
        assertTrue(v.findViewById(R.id.playersLeftLayout).isShown());
        assertFalse(v.findViewById(R.id.btnloadQuestion).isShown());
        await(() -> v.findViewById(R.id.btnloadQuestion).isShown());
        assertEquals("your Turn!", text(v, R.id.textchoose1) + " " + text(v, R.id.textchoose2));

        click(v, R.id.btnloadQuestion);
        await(() -> MultiplayerGameFragment.gameState == MultiplayerGameFragment.STATE_WAITING_ANSWER);
        assertTrue(game.getChildFragmentManager().findFragmentById(R.id.question_frame).getView().isShown());
        answer(game, true);
        assertEquals("Correct!", text(v, R.id.ga_painel));
        await(() -> MultiplayerGameFragment.gameState == MultiplayerGameFragment.STATE_CHOOSING_PLAYER);
        assertEquals("3 players", text(v, R.id.txtPlayersLeft));
    }

    // Game over with players left; share, next (same players, next round) and home.
    @Test
    public void gameOverSharesAndGoesOn() {
        MultiplayerGameFragment game = startGame(2);
        playTurn(game);
        answer(game, true);
        View over = awaitGameOver();
        assertTrue(over.findViewById(R.id.lastPlayersLayout).isShown());
        assertFalse(over.findViewById(R.id.onePlayerLayout).isShown());

        click(over, R.id.over_share);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(picture);

        click(over, R.id.over_next);
        idle(500);
        SpinFragment spin = (SpinFragment) fragment("spin");
        assertEquals("New Game", text(spin.getView(), R.id.round_counter));
        spinToFreeTopicAndStart(spin);
        game = (MultiplayerGameFragment) fragment("multi");
        assertEquals(2, game.multiplayerRound);
        keepQuestions(game, 2);
        playTurn(game);
        assertEquals("3 players", text(game.getView(), R.id.txtPlayersLeft));
        answer(game, true);
        click(awaitGameOver(), R.id.over_home);
        idle(1500);
        assertTrue(fragment("home") instanceof HomeStartFragment);
    }

    // The tutorial button on the wheel opens the six pages; the last page closes them.
    @Test
    public void tutorialButtonOpensSixPages() {
        startApp();
        SpinFragment spin = openWheel();
        click(spin.getView(), R.id.btnTutorial);
        idle(700);
        ViewPager pager = activity.findViewById(R.id.tutorial_pager);
        assertTrue(pager.isShown());
        assertEquals(6, pager.getAdapter().getCount());
        closeTutorial();
        idle(600);
        assertFalse(pager.isShown());
        assertFalse(activity.findViewById(R.id.curtain_container).isShown());
        assertSame(spin, fragment("spin"));
        assertNull(fragment("multi"));
    }

    // A wrong answer and running out of time each drop a player; with one left the game ends
    // before its last question, on the one-player layout, whose restart opens the next round.
    @Test
    public void wrongAnswerAndTimeUpDropPlayersUntilOneIsLeft() {
        MultiplayerGameFragment game = startGame(0);
        View v = game.getView();
        playTurn(game);
        answer(game, false);
        assertEquals("Incorrect!", text(v, R.id.ga_painel));
        playTurn(game);
        assertEquals("2 players", text(v, R.id.txtPlayersLeft));
        idle(20500);
        assertEquals("Time's up!", text(v, R.id.ga_painel));
        View over = awaitGameOver();
        assertTrue(over.findViewById(R.id.onePlayerLayout).isShown());
        assertFalse(over.findViewById(R.id.lastPlayersLayout).isShown());

        click(over, R.id.over_restart);
        idle(500);
        Bundle args = fragment("spin").getArguments();
        assertEquals(3, args.getInt(SpinFragment.NUMBER_OF_PLAYERS));
        assertEquals(2, args.getInt(SpinFragment.ROUND_MULTIPLAYER));
    }

    // A speech that fails starts one countdown, so a right answer costs no player; game over comes
    // while the app is away; leaving as a question loads drops what was pending.
    @Test
    public void speechErrorGameOverAwayAndLeaving() {
        MultiplayerGameFragment game = startGame(0);
        View play = game.getView().findViewById(R.id.btnloadQuestion);
        await(play::isShown);
        click(game.getView(), R.id.btnloadQuestion);
        await(() -> game.questionAudio != null && shadowOf(game.questionAudio).getState() == ShadowMediaPlayer.State.STARTED);
        shadowOf(game.questionAudio).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        answer(game, true);
        idle(21000);
        assertEquals(3, (int) field(game, "playersLeft"));

        keepQuestions(game, 3);
        playTurn(game);
        answer(game, true);
        controller.pause().stop();
        idle(4000);
        controller.start().resume();
        click(awaitGameOver(), R.id.over_next);
        idle(500);
        spinToFreeTopicAndStart((SpinFragment) fragment("spin"));
        View next = fragment("multi").getView();
        await(next.findViewById(R.id.btnloadQuestion)::isShown);
        click(next, R.id.btnloadQuestion);
        controller.pause().stop().destroy();
        idle(4000);
    }

    /** Waits for the player to be chosen, plays and waits for the question to be answerable. */
    private void playTurn(MultiplayerGameFragment game) {
        View play = game.getView().findViewById(R.id.btnloadQuestion);
        await(play::isShown);
        click(game.getView(), R.id.btnloadQuestion);
        await(() -> MultiplayerGameFragment.gameState == MultiplayerGameFragment.STATE_WAITING_ANSWER);
    }

    private View awaitGameOver() {
        // The screen a "next" left stays in the back stack under the same tag, without its view.
        await(() -> fragment("score") instanceof GameOverMultiplayerFragment && fragment("score").isResumed());
        return fragment("score").getView();
    }

    private MultiplayerGameFragment startGame(int questions) {
        startApp();
        spinToFreeTopicAndStart(openWheel());
        closeTutorial();
        MultiplayerGameFragment game = (MultiplayerGameFragment) fragment("multi");
        keepQuestions(game, questions);
        return game;
    }

    /**
     * Keeps the questions answered by text choices, the given number of them (0: all). Audio
     * questions go too: after the spoken text they play their clip before the countdown starts.
     */
    private static void keepQuestions(MultiplayerGameFragment game, int questions) {
        List<Question> list = field(game, "questions");
        list.removeIf(q -> {
            Fragment[] screens = GameHelper.createGame(q);
            return !(screens[1] instanceof AnswerTextFragment) || screens[0] instanceof QuestionAudioFragment;
        });
        while (questions > 0 && list.size() > questions) list.remove(list.size() - 1);
    }

    /** Home -> multiplayer easy with 3 players -> the wheel. */
    private SpinFragment openWheel() {
        View home = fragment("home").getView();
        click(home, R.id.home_players_plus);
        click(home, R.id.home_multi_easy);
        idle(500);
        return (SpinFragment) fragment("spin");
    }

    /** Turns the wheel to its first slice (free) and starts. */
    private void spinToFreeTopicAndStart(SpinFragment spin) {
        CustomWheelView wheel = SplashActivity.wheelEasy;
        drag(wheel, 40);
        drag(wheel, ((-wheel.degrees) % 360 + 540) % 360 - 180);
        assertEquals("Things", text(spin.getView(), R.id.painel));
        click(spin.getView(), R.id.spin_button);
        idle(1200);
    }

    /** Swipes to the tutorial's last page and closes it with its button. */
    private void closeTutorial() {
        ViewPager pager = activity.findViewById(R.id.tutorial_pager);
        for (int i = 1; i < 6; i++) {
            pager.setCurrentItem(i);
            idle(300);
        }
        click(pager, R.id.btnCloseTutorial);
    }

    /** Clicks the right answer, or a wrong one. */
    private void answer(MultiplayerGameFragment game, boolean right) {
        Fragment af = game.getChildFragmentManager().findFragmentById(R.id.answer_frame);
        Set<String> correct = new HashSet<>();
        Bundle args = af.getArguments();
        for (String key : args.keySet()) {
            Answer a = (Answer) args.getSerializable(key);
            if (a.isCorrect) correct.add(a.string);
        }
        for (int id : new int[]{R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4}) {
            TextView tv = af.getView().findViewById(id);
            if (tv != null && tv.isShown() && correct.contains(tv.getText().toString()) == right) {
                click(af.getView(), id);
                return;
            }
        }
        fail("no answer to click");
    }

    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) idle(100);
        assertTrue(condition.getAsBoolean());
    }
}
