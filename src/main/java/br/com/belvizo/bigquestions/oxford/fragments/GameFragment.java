/*
 * Runs one single-player quiz round. It builds the question list for the chosen topic and level,
 * shows each question through child fragments, reads its text aloud, and then runs a 20-second
 * countdown until correctAnswer or wrongAnswer is called or time runs out. Each question goes
 * through loadQuestion, playQuestionAudio, startTimer, an answer or timeout handler,
 * questionAnswered and continueAfterQuestionAnswered. That last step loads the next question,
 * opens the bonus screen, or ends the round through onGameOver and showScoreFragment. The static
 * gameState and isPaused record the current step, which the lifecycle callbacks read to pause and
 * resume correctly, and one Handler runs every delayed step.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.animation.Animator;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.activities.MainActivity;
import br.com.belvizo.bigquestions.oxford.helpers.AchievementManager;
import br.com.belvizo.bigquestions.oxford.helpers.AudioHelper;
import br.com.belvizo.bigquestions.oxford.helpers.GameHelper;
import br.com.belvizo.bigquestions.oxford.helpers.PlayerManager;
import br.com.belvizo.bigquestions.oxford.models.Achievement;
import br.com.belvizo.bigquestions.oxford.models.Help;
import br.com.belvizo.bigquestions.oxford.models.Question;
import br.com.belvizo.bigquestions.oxford.models.Topic;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameFragment extends Fragment {

    /**
     * Holds the regular questions, then the bonus question at index size - questionsForLucky - 1,
     * then questionsForLucky reserve entries for the Lucky help. Both Lucky and a second-chance
     * bonus edit this list in place.
     */
    private ArrayList<Question> questions;
    /**
     * Index of the current question. questionAnswered advances it before the next step is chosen,
     * so after that it points at the question to come.
     */
    private int gameIndex;
    /**
     * Set after the first onResume, so later resumes restore the step saved in gameState instead
     * of starting over.
     */
    private boolean gameStarted;
    private TextView gaPainel;

    private View pauseButton;
    private View helpButton;
    private LottieAnimationView timer;

    private Fragment questionFragment;
    private AnswerFragment answerFragment;

    private CountDownTimer mTimer;
    /**
     * Milliseconds left on the countdown, refreshed on each tick. startTimer counts down from this
     * value, so a cancelled countdown resumes where it stopped; loadQuestion and the Norman help
     * reset it to 20000.
     */
    private long millisUntilFinishedTimer;
    /**
     * Set by any wrong answer or timeout. While it stays false, onGameOver doubles the bonus
     * question's points.
     */
    private boolean hasMissedQuestion;
    private static final int QUESTION_DURATION = 20; // 20 s

    /**
     * gameState, isPaused and canPause are static, so their values outlive this instance;
     * onDestroy resets only isPaused.
     */
    public static int gameState;
    public static boolean isPaused;
    public static boolean canPause;

    /**
     * Steps of a question, stored in gameState. onResume and onPause switch on them to decide what
     * to restart or stop.
     */
    public static final int STATE_BEFORE_QUESTION = 2;
    public static final int STATE_WAITING_QUESTION = 3;
    public static final int STATE_WAITING_ANSWER = 4;
    public static final int STATE_ANSWERED = 5;
    public static final int STATE_HELP_BONUS_ACHIEVEMENT_OPENED = 6;
    public static final int STATE_QUESTION_FINISHED = 7;
    public static final int STATE_GAMEOVER = 8;

    /**
     * Set while achievement screens are shown in place of the next step.
     * continueAfterQuestionAnswered clears the first flag and showScoreFragment clears the second.
     */
    public static boolean waitingForAchievementsToContinue;
    public static boolean waitingForAchievementsToGameOver;

    /**
     * Countdown clock sound, created in onCreateView and released in onDestroy.
     */
    private static MediaPlayer clockAudio;
    /**
     * Plays the spoken question text; playQuestionAudio releases and replaces it for each
     * question.
     */
    public MediaPlayer questionAudio;

    /**
     * Computed only in onGameOver and passed to the score screen.
     */
    private int roundScore;
    /**
     * Whole seconds spent on the bonus question, recorded only when it is answered right with no
     * earlier misses.
     */
    private float timeSpentInBonusQuestion;
    /**
     * Sum of whole seconds spent on rightly answered questions, except a true bonus, whose time
     * goes to timeSpentInBonusQuestion.
     */
    private float timeSpent;
    private float timeLeft = 0;
    /**
     * Each Lucky help removes one entry and decrements this, so size - questionsForLucky stays the
     * same.
     */
    private int questionsForLucky = 4; //number of extra questions reserved for the Lucky help
    private int helpUsed; //number of helps used
    private boolean bonusAnsweredRight;

    /**
     * Latest queued question step. Each replacement removes the pending one first, so an old step
     * can't run after a new one.
     */
    private Runnable runnable;
    private boolean isBonusQuestion = false;
    private List<Question> wrongQuestions = new ArrayList<>();
    /**
     * Counted in correctAnswer and used by showScoreFragment for the time left.
     */
    private int numRightAnswers = 0;

    /**
     * Created in onCreateView, so every delayed step of the round runs on the UI thread.
     */
    Handler handler;

    /**
     * Stops the background music for the round and starts with a full 20000 ms countdown;
     * onDestroy restarts the music.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudioHelper.getInstance(getActivity()).stopAudioBg();
        millisUntilFinishedTimer = QUESTION_DURATION * 1000;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_single, null, false);
        view.setKeepScreenOn(true);

        pauseButton = view.findViewById(R.id.ga_pause);
        helpButton = view.findViewById(R.id.ga_help);

        gaPainel = (TextView) view.findViewById(R.id.ga_painel);

        Topic topic = (Topic) getArguments().getSerializable("topic");

        gaPainel.setText(topic.getTitle());
        gaPainel.setGravity(Gravity.CENTER);

        // The rest of the class treats this list as regular questions, then the bonus question,
        // then questionsForLucky reserve entries.
        questions = GameHelper.getQuestionsList(getActivity(), topic, getArguments().getInt("GAME_LEVEL"));

        timer = (LottieAnimationView) view.findViewById(R.id.timer);

        // Recreated with each view; onDestroy releases the last one.
        clockAudio = MediaPlayer.create(getActivity(), R.raw.timer20s);
        handler = new Handler();
        return view;
    }

    /**
     * The first resume shows the indicator and queues the first question after 2400 ms. The bonus
     * and the reserve entries are left out of the count, so 15 entries give 15 - 1 - 4 = 10.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!gameStarted) {
            ((MainActivity) getActivity()).showQuestionIndicator(gameIndex + 1, questions.size() - 1 - questionsForLucky);
            loadQuestion(1600 + 800);
            gameStarted = true;
        } else {
            // Later resumes continue from the saved step.
            switch (gameState) {
                // The queued step found isPaused set and did nothing, so the question is loaded at
                // once.
                case GameFragment.STATE_BEFORE_QUESTION:
                    isPaused = false;
                    loadQuestion(0);
                    break;
                // The question was being read, so its player resumes rather than restarting.
                case GameFragment.STATE_WAITING_QUESTION:
                    isPaused = false;
                    try {
                        if (questionFragment instanceof QuestionAudioFragment) {
                            ((QuestionAudioFragment) questionFragment).resumeAudio();
                        } else {
                            questionAudio.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Nothing restarts here; the countdown stays stopped behind the pause screen until
                // unpauseTimer runs.
                case GameFragment.STATE_WAITING_ANSWER:
                    break;
                // The round is between questions, for example because loadQuestion skipped its
                // work while isPaused was set; the question at gameIndex is loaded at once.
                case GameFragment.STATE_ANSWERED:
                    isPaused = false;
                    loadQuestion(0);
                    break;
                // The score screen was held back while paused and is shown now.
                case GameFragment.STATE_GAMEOVER:
                    showScoreFragment();
                    break;
                // The question audio ended while paused, so startTimer was skipped then; the
                // countdown starts now.
                case GameFragment.STATE_QUESTION_FINISHED:
                    isPaused = false;
                    try {
                        startTimer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Other steps, such as an open help, bonus or achievement screen, only clear the
                // flag.
                default:
                    isPaused = false;
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops whatever runs in the current step. isPaused is set last in every case, so queued
        // steps and audio callbacks skip their work.
        switch (gameState) {
            case GameFragment.STATE_ANSWERED:
                break;
            case GameFragment.STATE_WAITING_QUESTION:
                // Pauses the reading of the question; onResume resumes it.
                try {
                    if (questionFragment instanceof QuestionAudioFragment) {
                        ((QuestionAudioFragment) questionFragment).pauseAudio();
                    } else {
                        questionAudio.pause();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case GameFragment.STATE_WAITING_ANSWER:
                // Shows the pause screen unless this fragment's child manager holds a fragment
                // tagged "score".
                if (getChildFragmentManager().findFragmentByTag("score") == null) {
                    onPauseGame();
                }
                break;
            default:
                break;
        }
        isPaused = true;
    }

    @Override
    public void onDestroy() {
        // Brings back the background music stopped in onCreate.
        AudioHelper.getInstance(getActivity()).playAudioBg();
        if (questionAudio != null) questionAudio.release();
        if (clockAudio != null) clockAudio.release();
        // Pending curtain and question steps would run on a fragment that is gone.
        handler.removeCallbacksAndMessages(null);
        // isPaused is static, so it is cleared here for the next GameFragment.
        isPaused = false;
        super.onDestroy();
    }

    /**
     * startTimer attaches this and questionAnswered removes it, so pausing works only while the
     * countdown runs.
     */
    private View.OnClickListener pauseClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPauseGame();
            }
        };
    }

    private View.OnClickListener helpClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Freezes the countdown and opens the help screen with the current question.
                // millisUntilFinishedTimer keeps the time left, and applyHelp continues the round.
                isPaused = true;
                gameState = STATE_HELP_BONUS_ACHIEVEMENT_OPENED;
                clockAudio.pause();
                mTimer.cancel();

                helpUsed++;

                Bundle bundle = new Bundle();
                bundle.putSerializable("question", questions.get(gameIndex));

                HelpFragment help = new HelpFragment();
                help.setArguments(bundle);
                getChildFragmentManager().beginTransaction().replace(R.id.frag_frame, help, "help")
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .commit();
            }
        };
    }

    /**
     * Queues the next question after delay ms. While paused it does nothing and leaves gameState
     * for onResume to act on. The queued step checks isPaused again, because a pause can come
     * during the delay.
     */
    void loadQuestion(int delay) {
        if (!isPaused) {
            gameState = STATE_BEFORE_QUESTION;
            // Drops a step that is still queued, so two questions can't be loaded.
            if (runnable != null) handler.removeCallbacks(runnable);

            runnable = new Runnable() {
                @Override
                public void run() {
                    if (!isPaused) {
                        gameState = STATE_WAITING_QUESTION;

                        // getView is null once the view is gone, and the step is then skipped.
                        if (getView() != null) {
                            getView().findViewById(R.id.game_light).setVisibility(View.GONE);
                            gaPainel.setBackgroundResource(R.drawable.ga_painel);
                            Topic topic = (Topic) getArguments().getSerializable("topic");
                            gaPainel.setText(topic.getTitle());
                            gaPainel.setGravity(Gravity.CENTER);

                            // Resets the clock animation and the remaining time to a full 20 s for
                            // the new question.
                            timer.setAnimation(R.raw.clock);
                            timer.setProgress(0f);
                            millisUntilFinishedTimer = QUESTION_DURATION * 1000;

                            // createGame returns the question fragment at index 0 and the answer
                            // fragment at index 1.
                            Fragment[] frags = GameHelper.createGame(questions.get(gameIndex));
                            questionFragment = frags[0];
                            answerFragment = (AnswerFragment) frags[1];

                            Log.i("Question", " " + questions.get(gameIndex).csvRow + " ");

                            getChildFragmentManager().beginTransaction().replace(R.id.question_frame, questionFragment).commit();
                            getChildFragmentManager().beginTransaction().replace(R.id.answer_frame, answerFragment).commit();

                            if (!isPaused) {
                                AudioHelper.getInstance(getActivity()).playAudio(R.raw.question_intro);
                            }

                            // The timer stays hidden until startTimer fades it in.
                            timer.setAlpha(0f);

                            ((MainActivity) getActivity()).openCurtain();

                            // Stores the next step in the runnable field so a later loadQuestion
                            // or continue step can cancel it; the question is read 1500 ms after
                            // the curtain opens.
                            handler.removeCallbacks(runnable);
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    playQuestionAudio();
                                }
                            };
                            handler.postDelayed(runnable, 500 + 1000);
                        }
                    }
                }
            };

            handler.postDelayed(runnable, delay);
        }
    }

    private void playQuestionAudio() {
        try {
            // The question's speech data is wrapped in a data URI and passed to the player as its
            // source.
            String audioData = "data:audio/mp3;base64," + questions.get(gameIndex).getQuestionText2SpeechData();
            // Releases the previous question's player before replacing it.
            if (questionAudio != null) questionAudio.release();
            questionAudio = new MediaPlayer();
            questionAudio.setDataSource(audioData);
            // prepareAsync returns at once, so playback starts here, but not while paused; in that
            // case onResume starts it from STATE_WAITING_QUESTION.
            questionAudio.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (!isPaused) {
                        mp.start();
                    }
                }
            });
            // A failed reading takes the same path as a finished one, so the round still moves
            // toward the countdown.
            questionAudio.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (questionFragment instanceof QuestionAudioFragment) {
                        ((QuestionAudioFragment) questionFragment).playAudio(answerFragment);
                    } else {
                        answerFragment.questionAudioPlayed();
                        if (!(answerFragment instanceof AnswerAudiosFragment)) {
                            gameState = STATE_QUESTION_FINISHED;
                            if (!isPaused)
                                startTimer();
                        }
                    }
                    // Handled, so the completion listener doesn't run the same steps again.
                    return true;
                }
            });
            // For audio questions the question fragment plays its own audio next. Otherwise the
            // answer fragment is told the text was read and, unless it is an AnswerAudiosFragment,
            // the countdown starts. When paused, STATE_QUESTION_FINISHED lets onResume start the
            // countdown later.
            questionAudio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (questionFragment instanceof QuestionAudioFragment) {
                        ((QuestionAudioFragment) questionFragment).playAudio(answerFragment);
                    } else {
                        answerFragment.questionAudioPlayed();
                        if (!(answerFragment instanceof AnswerAudiosFragment)) {
                            gameState = STATE_QUESTION_FINISHED;
                            if (!isPaused)
                                startTimer();
                        }
                    }
                }
            });
            questionAudio.prepareAsync();
        } catch (Exception e) {
            // Exceptions while setting up the player are only logged, and the method returns.
            e.printStackTrace();
        }
    }

    /**
     * Computes the round score and records it for a signed-in player. Then it shows pending
     * achievements, or it closes the curtain after delay and shows the score 4000 ms after the
     * call.
     */
    private void onGameOver(long delay) {
        gameState = STATE_GAMEOVER;
        roundScore = 0;
        // When wrongQuestions has as many entries as the regular range, size - questionsForLucky,
        // the score stays 0.
        if (wrongQuestions.size() != questions.size() - questionsForLucky) {
            int score = 0;
            // Points per right answer by level: 100, 200, 300, or 1 for any other level.
            switch (getArguments().getInt("GAME_LEVEL")) {
                case 0:
                    score = 100;
                    break;
                case 1:
                    score = 200;
                    break;
                case 2:
                    score = 300;
                    break;
                default:
                    score = 1;
                    break;
            }
            // Example at level 1 with 15 entries, 4 reserve and 2 misses: correctAnswers = 9 and
            // baseScore = 1800. With timeSpent 60 the time bonus is (9 * 20 - 60) * 10 = 1200, so
            // roundScore = 3000.
            int correctAnswers = questions.size() - wrongQuestions.size() - questionsForLucky;
            float baseScore = score * correctAnswers;

            float bonusTime = correctAnswers * QUESTION_DURATION - timeSpent;
            bonusTime = bonusTime * 10;

            roundScore = (int) (baseScore + bonusTime);

            // The bonus adds the level points plus 10 per second left on it, both doubled when the
            // round had no miss. Example at level 0 with no misses, answered in 5 s: 200 + (20 -
            // 5) * 10 * 2 = 500.
            float bonusQuestionScore = score;
            float timeGained = QUESTION_DURATION - timeSpentInBonusQuestion;
            timeGained = timeGained * 10;

            if(!hasMissedQuestion) {
                timeGained *= 2;
                bonusQuestionScore *= 2;
            }

            // Added only for a right bonus answer and when timeGained is positive, so a bonus
            // answer that takes the full 20 s adds nothing.
            if(bonusAnsweredRight && timeGained > 0) {
                roundScore += bonusQuestionScore + timeGained;
            }
        }

        // The round is counted and the score saved only for a signed-in player.
        if (PlayerManager.getInstance(getContext()).getCurrentUser() != null) {
            AchievementManager.getInstance().saveAchievementParameter("rounds",null);
            PlayerManager.getInstance(getContext()).updateScore(getArguments().getInt("GAME_LEVEL"), roundScore);
            PlayerManager.getInstance(getContext()).updateCurrentRound();
        }
        // With achievements pending, their screens come first and the score waits;
        // showScoreFragment clears the flag when it runs.
        if (AchievementManager.getInstance().hasAchievementsToShow() && PlayerManager.getInstance(getContext()).getCurrentUser() != null) {
            handleAchievementReached();
            waitingForAchievementsToGameOver = true;
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActivity()).closeCurtain();
                }
            }, delay);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cancels any queued question step before the score screen replaces the game.
                    // If paused, onResume shows the score from STATE_GAMEOVER.
                    handler.removeCallbacks(runnable);
                    if (!isPaused) {
                        showScoreFragment();
                    }
                }
            }, 4000);
        }
    }

    /**
     * Passes the score, level, round, right answers and time left to a ScoreFragment, which
     * replaces the activity's container, and then hides the game views.
     */
    public void showScoreFragment() {
        waitingForAchievementsToGameOver = false;
        ScoreFragment fragment = new ScoreFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("GAME_SCORE", roundScore);
        bundle.putInt("GAME_LEVEL", getArguments().getInt("GAME_LEVEL"));
        bundle.putInt("round", (int) PlayerManager.getInstance(getActivity()).getCurrentRound());
        bundle.putInt("RIGHTANSWERS",numRightAnswers);

        // Time left is 20 s per right answer minus the seconds counted on right answers, floored
        // at 0. For example, 8 right answers with 50 s and 6 s spent give 160 - 56 = 104.
        timeLeft = numRightAnswers * QUESTION_DURATION - (timeSpent + timeSpentInBonusQuestion);

        if (timeLeft < 0) {
            timeLeft = 0;
        }
        bundle.putFloat("TIMELEFT",timeLeft);

        fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.frag_container, fragment, "score")
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .commit();

        getView().findViewById(R.id.game_container).setVisibility(View.GONE);
    }

    /**
     * Acts only during the countdown. The clock and timer stop, millisUntilFinishedTimer keeps the
     * last tick's value, and a PauseFragment is shown.
     */
    public void onPauseGame() {
        if (gameState == STATE_WAITING_ANSWER) {
            clockAudio.pause();
            mTimer.cancel();
            getChildFragmentManager().beginTransaction().replace(R.id.frag_frame, new PauseFragment(), "pause")
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).commit();
            isPaused = true;
        }
    }

    /**
     * Restarts the countdown from the saved time if the pause came during it; isPaused is cleared
     * either way.
     */
    void unpauseTimer() {
        if (gameState == STATE_WAITING_ANSWER) {
            startTimer();
            clockAudio.start();
        }
        isPaused = false;
    }

    /**
     * Builds a new CountDownTimer from millisUntilFinishedTimer on each call, so it serves both a
     * fresh 20 s question and a resume. It also turns the pause and help buttons on.
     */
    void startTimer() {
        gameState = STATE_WAITING_ANSWER;
        timer.animate().alpha(1);
        timer.removeAllAnimatorListeners();
        // Ticks every 250 ms. Each tick stores the time left and moves the clock animation on by
        // 0.015.
        mTimer = new CountDownTimer(millisUntilFinishedTimer, 250) {
            @Override
            public void onTick(long millisUntilFinished) {
                millisUntilFinishedTimer = millisUntilFinished;
                timer.setProgress(timer.getProgress() + 0.015f);
            }

            @Override
            public void onFinish() {
                // Skipped while the fragment is being removed or detached, so timeUp doesn't touch
                // views that are going away.
                if (!isRemoving() && !isDetached())
                    timeUp();
            }
        };

        mTimer.start();
        clockAudio.start();
        pauseButton.setAlpha(1);
        pauseButton.setOnClickListener(pauseClickListener());
        canPause = true;

        helpButton.setAlpha(1);
        helpButton.setOnClickListener(helpClickListener());
    }

    /**
     * Treats a timeout as a miss. It sets hasMissedQuestion, shows the red panel and light,
     * vibrates, plays the end-of-clock animation, adds the question to wrongQuestions and moves on
     * after 1500 ms.
     */
    void timeUp() {
        gameState = STATE_ANSWERED;
        hasMissedQuestion = true;
        gaPainel.setBackgroundResource(R.drawable.ga_painel_red);
        gaPainel.setText(R.string.timesup);
        gaPainel.setGravity(Gravity.CENTER);
        if (!isRemoving() && !isDetached())
            answerFragment.timeUp();
        ImageView light = (ImageView) getView().findViewById(R.id.game_light);
        light.setImageResource(R.drawable.ga_redlight);
        light.setVisibility(View.VISIBLE);

        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // No delay, 500 ms on, 500 ms off, 500 ms on; -1 plays the pattern once.
        v.vibrate(new long[]{0, 500, 500, 500}, -1);

        timer.setAnimation(R.raw.clock_end);
        timer.setProgress(0f);


        timer.setFrame(0);

        timer.removeAllAnimatorListeners();
        timer.playAnimation();
        // Guards the lookup in case gameIndex is already past the end of the list.
        if(gameIndex < questions.size()) {
            wrongQuestions.add(questions.get(gameIndex));
            questionAnswered(1500);
        }
    }

    void correctAnswer() {
        gameState = STATE_ANSWERED;
        mTimer.cancel();
        timer.cancelAnimation();
        numRightAnswers++;
        // Index size - 1 - questionsForLucky is the bonus slot.
        if (gameIndex == questions.size() - 1 - questionsForLucky) bonusAnsweredRight = true;
        // Time is counted in whole seconds because the long division drops the fraction: with
        // 13750 ms left, (20000 - 13750) / 1000 = 6. A true bonus with no misses gets its own
        // field, while a second-chance question in that slot adds to timeSpent.
        if (gameIndex == questions.size() -1 - questionsForLucky && wrongQuestions.isEmpty()) {
            timeSpentInBonusQuestion = (QUESTION_DURATION * 1000 - millisUntilFinishedTimer)/ 1000;
        } else {
            timeSpent += (QUESTION_DURATION * 1000 - millisUntilFinishedTimer) / 1000;
        }
        clockAudio.seekTo(0);
        clockAudio.pause();
        gaPainel.setBackgroundResource(R.drawable.ga_painel_green);
        gaPainel.setText(R.string.correct);
        gaPainel.setGravity(Gravity.CENTER);
        ImageView light = (ImageView) getView().findViewById(R.id.game_light);
        light.setImageResource(R.drawable.ga_greenlight);
        light.setVisibility(View.VISIBLE);
        AudioHelper.getInstance(getActivity()).playAudio(R.raw.answer_right);

        // Achievement progress counts only for a signed-in player.
        if (PlayerManager.getInstance(getContext()).getCurrentUser() != null) {
            AchievementManager.getInstance().saveAchievementParameter("questions",null);
            AchievementManager.getInstance().saveAchievementParameter("topics",questions.get(gameIndex).topic);

        }

        // continueAfterQuestionAnswered uses 2500 ms as the delay before closing the curtain.
        questionAnswered(2500);
    }

    /**
     * Works like timeUp but flashes the light and vibrates differently; the question added to
     * wrongQuestions can later fill the bonus slot.
     */
    void wrongAnswer() {
        gameState = STATE_ANSWERED;
        hasMissedQuestion = true;
        timer.cancelAnimation();
        mTimer.cancel();
        clockAudio.seekTo(0);
        clockAudio.pause();
        gaPainel.setBackgroundResource(R.drawable.ga_painel_red);
        gaPainel.setText(R.string.incorrect);
        gaPainel.setGravity(Gravity.CENTER);
        final ImageView light = (ImageView) getView().findViewById(R.id.game_light);
        light.setImageResource(R.drawable.ga_redlight);
        // Starts transparent so the first turn of redFlashingLight fades it in.
        light.setAlpha(0f);
        light.setVisibility(View.VISIBLE);
        redFlashingLight(light, 1);

        AudioHelper.getInstance(getActivity()).playAudio(R.raw.answer_wrong);

        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Three 300 ms pulses, after a 100 ms wait and with 200 ms gaps, played once.
        v.vibrate(new long[]{100, 300, 200, 300, 200, 300}, -1);
        wrongQuestions.add(questions.get(gameIndex));
        questionAnswered(2500);
    }

    /**
     * Turns 1 to 5 alternate alpha: odd turns go to 1 and even turns to 0, each after 80 ms and
     * lasting 80 ms. Each turn's end starts the next, so the light blinks 1, 0, 1, 0, 1 and stays
     * lit after turn 5.
     */
    void redFlashingLight(final View light, final int turn) {
        final float toAlpha = (turn % 2 == 0) ? 0 : 1;
        if (turn <= 5) {
            light.animate().setStartDelay(80).setDuration(80).alpha(toAlpha).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    redFlashingLight(light, turn + 1);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * Resumes play with the chosen help. The help button is then disabled until startTimer runs
     * again, since only startTimer turns it back on.
     */
    void applyHelp(Help help) {
        isPaused = false;
        switch (help.getHelpType()) {
            // Lucky drops the current question. Decrementing questionsForLucky keeps size -
            // questionsForLucky the same, so a reserve entry moves into the regular range, and the
            // next question loads at the same index.
            case Lucky:
                    questions.remove(gameIndex);
                    questionsForLucky--;
                loadQuestion(0);
                break;
            // Norman restores the full 20 s and resets the clock animation before restarting the
            // countdown.
            case Norman:
                millisUntilFinishedTimer = QUESTION_DURATION * 1000;

                timer.setProgress(0);

                clockAudio.start();
                startTimer();
                break;
            // BlueClue lets the answer fragment apply its clue, then the countdown resumes from
            // the time left.
            case BlueClue:
                answerFragment.applyHelp();

                clockAudio.start();
                startTimer();
                break;
            default:
                clockAudio.start();
                startTimer();
                break;
        }

        helpButton.setAlpha(.5f);
        helpButton.setOnClickListener(null);

        gameState = GameFragment.STATE_WAITING_ANSWER;

    }

    /**
     * Stops the reading, moves gameIndex to the next question and disables pause and help. If
     * achievements are pending and a Firebase user is signed in, their screens open and the next
     * step is not started here; otherwise continueAfterQuestionAnswered runs with delay.
     */
    private void questionAnswered(long delay) {
        try {
            if (questionFragment instanceof QuestionAudioFragment) {
                ((QuestionAudioFragment) questionFragment).pauseAudio();
            } else {
                questionAudio.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        gameIndex++;
        pauseButton.setAlpha(.5f);
        pauseButton.setOnClickListener(null);
        canPause = false;

        helpButton.setAlpha(.5f);
        helpButton.setOnClickListener(null);

        if(checkIfHasAchievementsCompleted()){
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                handleAchievementReached();
                waitingForAchievementsToContinue = true;
            } else {
                continueAfterQuestionAnswered(delay);
            }
        } else {
            continueAfterQuestionAnswered(delay);
        }

    }

    /**
     * Chooses the next step from the advanced gameIndex. With 15 entries and 4 reserve, gameIndex
     * 11 ends the round, 10 means the bonus comes next, and anything lower loads the next regular
     * question.
     */
    public void continueAfterQuestionAnswered(long delay) {

        waitingForAchievementsToContinue = false;
        if (gameIndex == questions.size() - questionsForLucky) { //Last question. Show Game Over and Score
            gameState = STATE_GAMEOVER;
            onGameOver(delay);
        } else if (gameIndex == questions.size() -1 -questionsForLucky ) { //The current question is the bonus. Show a congratulations fragment
            // Freezes the clock and its animation and closes the curtain after delay; the bonus
            // screen opens 4000 ms after this call.
            clockAudio.pause();
            timer.pauseAnimation();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActivity()).closeCurtain();
                }
            }, delay);

            if(wrongQuestions.isEmpty()) { //No wrong or missed answers
                handler.removeCallbacks(runnable);
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isPaused)
                            AudioHelper.getInstance(getContext()).playAudio(R.raw.achievement);

                        // With no misses the BonusFragment gets ALL_CORRECT_KEY set to true. The
                        // question and answer views are hidden and the timer switches to the bonus
                        // one.
                        BonusFragment bonusFragment = new BonusFragment();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ALL_CORRECT_KEY", true);
                        bonusFragment.setArguments(bundle);
                        getChildFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.fade_up, R.anim.fade_close, R.anim.fade_up, R.anim.fade_close)
                                .replace(R.id.frag_frame, bonusFragment, "bonus")
                                .commitAllowingStateLoss();

                        answerFragment.getView().setAlpha(0);
                        questionFragment.getView().setAlpha(0);
                        setupBonusQuestionLayout();
                        gameState = GameFragment.STATE_HELP_BONUS_ACHIEVEMENT_OPENED;
                        ((MainActivity) getActivity()).openCurtain();
                    }
                };
                handler.postDelayed(runnable,4000);
            } else {    //There are wrong answers, but, yet, it is the bonus question

                handler.removeCallbacks(runnable);
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Collections.shuffle(wrongQuestions);
                        // The bonus slot is swapped for a random missed question. The entry at the
                        // bonus position is removed and the missed one is inserted at gameIndex,
                        // which equals that position here, so the list size is unchanged.
                        // wrongQuestions is never empty in this branch.
                        questions.remove(questions.size() - 1 - questionsForLucky);
                        questions.add(gameIndex, wrongQuestions.get(0));
                        BonusFragment bonusFragment = new BonusFragment();
                        getChildFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.fade_up, R.anim.fade_close, R.anim.fade_up, R.anim.fade_close)
                                .replace(R.id.frag_frame, bonusFragment, "bonus")
                                .commitAllowingStateLoss();

                        answerFragment.getView().setAlpha(0);
                        questionFragment.getView().setAlpha(0);
                        setupBonusQuestionLayout();
                        gameState = GameFragment.STATE_HELP_BONUS_ACHIEVEMENT_OPENED;
                        ((MainActivity) getActivity()).openCurtain();
                    }
                };
                handler.postDelayed(runnable,4000);


            }



        } else {
            // Closes the curtain after delay and updates the indicator, while loadQuestion queues
            // the next question for 5400 ms after this call.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActivity()).closeCurtain();
                    ((MainActivity) getActivity()).showQuestionIndicator(gameIndex + 1, questions.size() - 1 - questionsForLucky);
                }
            }, delay);
            loadQuestion(1800 + 3600);
        }
    }

    /**
     * Hides the help button, normal timer and light, and resets the panel. It also points timer at
     * the timerBonus view, so later startTimer calls drive that animation instead.
     */
    public void setupBonusQuestionLayout() {
        helpButton.setVisibility(View.GONE);
        timer.setVisibility(View.GONE);
        getView().findViewById(R.id.game_light).setVisibility(View.GONE);
        gaPainel.setBackgroundResource(R.drawable.ga_painel);
        Topic topic = (Topic) getArguments().getSerializable("topic");
        gaPainel.setText(topic.getTitle());
        gaPainel.setGravity(Gravity.CENTER);
        try {
            timer = null;
            timer = (LottieAnimationView) getView().findViewById(R.id.timerBonus);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True while AchievementManager has achievements waiting to be shown.
     */
    public boolean checkIfHasAchievementsCompleted(){

        if(AchievementManager.getInstance().hasAchievementsToShow()){
            return true;
        }
        return false;
    }

    /**
     * Opens one achievement screen per pending achievement, then clears the list so none is shown
     * twice. gameState marks an overlay as open, so onResume only clears isPaused.
     */
    public void handleAchievementReached(){
        ArrayList<Achievement> achievements = AchievementManager.getInstance().getAchievementsToShow();
        if(!isPaused) {
            AudioHelper.getInstance(getContext()).playAudio(R.raw.achievement);
        }

        gameState = GameFragment.STATE_HELP_BONUS_ACHIEVEMENT_OPENED;

        for (Achievement achievement : achievements) {
            ((MainActivity) getActivity()).openAchievementFragment(achievement);
        }
        AchievementManager.getInstance().clearAchievementsToShowList();
    }
}
