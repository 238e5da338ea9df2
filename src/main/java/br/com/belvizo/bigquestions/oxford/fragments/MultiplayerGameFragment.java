/*
 * Runs a pass-the-phone multiplayer quiz round. A random countdown picks whose turn it is, then a
 * question is shown with spoken audio and a 20-second clock. Control moves through Handler-posted
 * steps: choosePlayer shows the choosing screen and schedules the "your turn" reveal, the play
 * button calls loadQuestion, and the end of the question audio starts the timer. correctAnswer,
 * wrongAnswer or timeUp then go through questionAnswered to continueAfterQuestionAnswered, which
 * either loops back to choosePlayer or ends on the game-over screen. The static gameState and
 * isPaused hold the current phase, and onPause/onResume read gameState to pause or restart
 * whatever was running.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.animation.Animator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.MyApplication;
import br.com.belvizo.bigquestions.oxford.activities.MainActivity;
import br.com.belvizo.bigquestions.oxford.helpers.AudioHelper;
import br.com.belvizo.bigquestions.oxford.helpers.GameHelper;
import br.com.belvizo.bigquestions.oxford.models.Question;
import br.com.belvizo.bigquestions.oxford.models.Topic;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.Random;

public class MultiplayerGameFragment extends Fragment {

    /**
     * Phase values stored in gameState; onPause and onResume switch on them to decide what to
     * suspend or restart.
     */
    public static final int STATE_CHOOSING_PLAYER = 1;
    public static final int STATE_PLAYER_CHOOSED = 2;
    public static final int STATE_WAITING_QUESTION = 3;
    public static final int STATE_WAITING_ANSWER = 4;

    public static final int STATE_ANSWERED = 5;

    public static final int STATE_QUESTION_FINISHED = 7;

    public static final int STATE_GAMEOVER = 8;

    public static final int STATE_BEFORE_QUESTION = 9;


    /**
     * Bounds in milliseconds for the random wait before a player is picked; choosePlayer draws
     * from MIN up to MAX minus one.
     */
    private static final int TIME_CHOOSE_PLAYER_MAX = 21000;
    private static final int TIME_CHOOSE_PLAYER_MIN = 7000;

    /**
     * Seconds per question; it is multiplied by 1000 wherever the countdown length is reset.
     */
    private static final int QUESTION_DURATION = 20;


    private int gameIndex;

    private TextView gaPainel;
    private LottieAnimationView timer;
    private static MediaPlayer clockAudio;
    private Fragment questionFragment;
    private AnswerFragment answerFragment;
    private CountDownTimer mTimer;
    /**
     * Remaining countdown time, refreshed on every tick, so a paused question restarts from where
     * it stopped instead of from 20 s.
     */
    private long millisUntilFinishedTimer;

    /**
     * Holds either the spoken question or the player-choosing music, never both, so each loader
     * releases whatever it held before.
     */
    public MediaPlayer questionAudio;

    /**
     * Static, so it is shared by every instance of this fragment; it only ever carries
     * runToChoosePlayer.
     */
    private static Handler handlerToChoosePlayer;
    private Runnable runToChoosePlayer;

    private ArrayList<Question> questions;
    /**
     * Static and public, so the phase can be read without a reference to this fragment; it is
     * written at each step of the round.
     */
    public static int gameState;
    /**
     * Starts at the number of players and drops by one on each wrong answer or timeout; one
     * remaining player ends the game.
     */
    private int playersLeft;
    /**
     * Keeps the starting player count, which the game-over screen receives alongside playersLeft.
     */
    private int numPlayersForRestart;
    public int multiplayerRound;
    /**
     * False until the first choosePlayer step runs, so onResume starts a new game instead of
     * restoring a phase.
     */
    private boolean gameStarted;
    private int gameLevel;

    public static boolean canPause; //only true in STATE_WAITING_ANSWER

    private View choosingPlayerLayout;
    private LottieAnimationView lottieBg;
    private TextView textchoose1, textchoose2, txtPlayersLeft;
    private TextView playQuestionButton;
    private View playersLeftLayout;
    private View pauseButton;

    /**
     * Static flag set by onPause and onPauseGame; pending steps check it before starting audio or
     * moving the game on.
     */
    public static boolean isPaused;

    private SharedPreferences audioPreferences;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu background music is stopped for the whole game and restarted in onDestroy.
        AudioHelper.getInstance(getActivity()).stopAudioBg();
        millisUntilFinishedTimer = QUESTION_DURATION * 1000;
        // Created once per fragment; onDestroy removes runToChoosePlayer from it.
        handlerToChoosePlayer = new Handler();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_multi, null, false);

        view.setKeepScreenOn(true);
        pauseButton = view.findViewById(R.id.ga_pause);

        gaPainel = view.findViewById(R.id.ga_painel);

        // Reads the launch arguments: a Serializable topic, the player count (default 2), the
        // level (default 0) and the round (default 1). A missing topic would fail on the getTitle
        // call.
        Topic topic = (Topic) getArguments().getSerializable("topic");
        gaPainel.setText(topic.getTitle());
        playersLeft = getArguments().getInt("numPlayers", 2);
        numPlayersForRestart = playersLeft;
        gameLevel = getArguments().getInt("GAME_LEVEL");
        multiplayerRound = getArguments().getInt("roundMultiplayer", 1);

        // The question list is fixed for the whole game, and gameIndex walks through it.
        questions = GameHelper.getQuestionsListforMultuplayer(getActivity(), topic, gameLevel);

        timer = view.findViewById(R.id.timer);
        // The 20-second ticking sound is paused and resumed together with the countdown rather
        // than recreated per question.
        clockAudio = MediaPlayer.create(getActivity(), R.raw.timer20s);
        // Carries the choose, load, curtain and game-over steps, so onDestroy can clear them all
        // at once.
        handler = new Handler();

        choosingPlayerLayout = view.findViewById(R.id.choosingPlayerLayout);
        lottieBg = view.findViewById(R.id.lottieBg);
        textchoose1 = view.findViewById(R.id.textchoose1);
        textchoose2 = view.findViewById(R.id.textchoose2);
        playQuestionButton = view.findViewById(R.id.btnloadQuestion);
        txtPlayersLeft = view.findViewById(R.id.txtPlayersLeft);
        playersLeftLayout = view.findViewById(R.id.playersLeftLayout);

        // Only the "playMusic" flag is read from these preferences.
        audioPreferences = getContext().getSharedPreferences("br.com.belvizo.bigquestions.audios", Context.MODE_PRIVATE);

        return view;
    }


    /**
     * Lifecycle
     **/

    @Override
    public void onResume() {
        super.onResume();
        // First resume of a new game: the choosing screen opens after choosePlayer's delay of 2000
        // minus 1000, which is 1 s.
        if (!gameStarted) {
            choosePlayer(2000);
            return;
        }
        // Each case clears isPaused and resumes the phase that was interrupted.
        // STATE_WAITING_ANSWER is left paused here, so the countdown only restarts through
        // unpauseTimer.
        switch (gameState) {
            case MultiplayerGameFragment.STATE_CHOOSING_PLAYER:
                try {
                    // The choosing music was prepared but not started when music is off.
                    if (audioPreferences.getBoolean("playMusic", true)) questionAudio.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isPaused = false;
                break;
            case MultiplayerGameFragment.STATE_PLAYER_CHOOSED:
                isPaused = false;
                break;
            case MultiplayerGameFragment.STATE_WAITING_QUESTION:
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
            // An answered question had its follow-up step cancelled by the pause check, so a new
            // player choice starts. choosePlayer(0) posts with -1000 ms, which the handler runs as
            // soon as possible.
            case MultiplayerGameFragment.STATE_ANSWERED:
                isPaused = false;
                try {
                    choosePlayer(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MultiplayerGameFragment.STATE_QUESTION_FINISHED:
                isPaused = false;
                try {
                    startTimer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The pause stopped the pending load, so the question is loaded again without the
            // curtain delay.
            case MultiplayerGameFragment.STATE_BEFORE_QUESTION:
                isPaused = false;
                loadQuestion(0);
                break;
            case MultiplayerGameFragment.STATE_GAMEOVER:
                onGameOver();
                break;
            default: break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only phases with running audio or a running clock need work here. isPaused is set after
        // the switch for every phase.
        switch (gameState) {
            case MultiplayerGameFragment.STATE_CHOOSING_PLAYER:
                try {
                    questionAudio.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MultiplayerGameFragment.STATE_WAITING_QUESTION:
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
            case MultiplayerGameFragment.STATE_WAITING_ANSWER:
                // When a child tagged "score" exists, the pause screen is not shown over it.
                if (getChildFragmentManager().findFragmentByTag("score") == null)
                    onPauseGame();
            default: break;
        }
        isPaused = true;
    }

    public void onDestroy() {
        //Release audios when the fragment is destroyed
        AudioHelper.getInstance(getActivity()).playAudioBg();
        super.onDestroy();
        isPaused = false;
        try {
            if (questionAudio != null) questionAudio.release();
            clockAudio.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        handlerToChoosePlayer.removeCallbacks(runToChoosePlayer);
        // The pending player choice, question load, curtain and game-over steps go too.
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Buttons Listeners
     **/
    private View.OnClickListener pauseClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPauseGame();
            }
        };
    }

    /**
     * Package-private handler, created in onCreateView.
     */
    Handler handler;
    /**
     * Always the most recently posted question step. Reusing one field lets removeCallbacks cancel
     * whichever step of loadQuestion is pending.
     */
    private Runnable runnable;

    /**
     * Posts the question setup after delay ms. It returns at once while paused, and the posted
     * step checks again when it fires.
     */
    void loadQuestion(int delay) {

        if (isPaused) return;

        // Set before the delay so a pause during the curtain wait can be resumed by onResume
        // reloading the question.
        gameState = STATE_BEFORE_QUESTION;
        if (runnable != null)
            handler.removeCallbacks(runnable);
        runnable = new Runnable() {
            @Override
            public void run() {
                if (isPaused) return;
                gameState = STATE_WAITING_QUESTION;
                getView().findViewById(R.id.game_light).setVisibility(View.GONE);
                gaPainel.setBackgroundResource(R.drawable.ga_painel);
                Topic topic = (Topic) getArguments().getSerializable("topic");
                gaPainel.setText(topic.getTitle());

                timer.setAnimation(R.raw.clock);
                timer.setProgress(0);
                // Each new question starts with the full 20 000 ms on the countdown.
                millisUntilFinishedTimer = QUESTION_DURATION * 1000;

                // gameIndex selects the question; createGame returns the question view first and
                // the AnswerFragment second.
                Fragment[] fragments = GameHelper.createGame(questions.get(gameIndex));
                questionFragment = fragments[0];
                answerFragment = (AnswerFragment) fragments[1];

                // commitAllowingStateLoss lets the swap go through even if the activity state has
                // already been saved.
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.question_frame, questionFragment)
                        .commitAllowingStateLoss();
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.answer_frame, answerFragment)
                        .commitAllowingStateLoss();

                if (!isPaused) AudioHelper.getInstance(getActivity()).playAudio(R.raw.question_intro);
                // The clock stays hidden until startTimer fades it in.
                timer.setAlpha(0f);
                ((MainActivity)getActivity()).openCurtain();

                // The step chains to the audio playback 1.5 s later and stores it in the same
                // field, so a later removeCallbacks can still cancel it.
                handler.removeCallbacks(runnable);
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        playQuestionAudio();
                    }
                };
                handler.postDelayed(runnable, 1500);
                choosingPlayerLayout.setVisibility(View.GONE);
                getActivity().findViewById(R.id.back_button).setVisibility(View.GONE);
            }
        };
        handler.postDelayed(runnable, delay);
    }

    /**
     * Plays the question's speech from base64 MP3 data wrapped in a data URI. When the speech
     * ends, an audio-question fragment is told to play its own audio; otherwise the answer
     * fragment is notified and the countdown starts.
     */
    private void playQuestionAudio() {
        try {
            String audioData = "data:audio/mp3;base64," + questions.get(gameIndex).getQuestionText2SpeechData();
            if (questionAudio != null) questionAudio.release();
            questionAudio = new MediaPlayer();
            questionAudio.setDataSource(audioData);
            questionAudio.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Preparation is asynchronous, so a pause that arrives meanwhile is checked
                    // here. onResume or onPause handle starting it later.
                    if (!isPaused) mp.start();
                }
            });
            questionAudio.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // To do if there is an error
                    if (questionFragment instanceof QuestionAudioFragment) {
                        ((QuestionAudioFragment) questionFragment).playAudio(answerFragment);
                    } else {
                        answerFragment.questionAudioPlayed();
                        // With AnswerAudiosFragment answers the countdown is not started here.
                        if (!(answerFragment instanceof AnswerAudiosFragment)) startTimer();
                    }
                    // Handled, so the completion listener doesn't start a second countdown.
                    return true;
                }
            });
            questionAudio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (questionFragment instanceof QuestionAudioFragment) {
                        ((QuestionAudioFragment) questionFragment).playAudio(answerFragment);
                    } else {
                        answerFragment.questionAudioPlayed();
                        // Same branching as the error listener, so a failed playback moves the
                        // game on just like a finished one.
                        if (!(answerFragment instanceof AnswerAudiosFragment)) startTimer();
                    }
                }
            });
            // Any exception from setting up the source is printed and leaves the game waiting on
            // this step.
            questionAudio.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the choosing music by level: 0 easy, 1 moderate, 2 challenging. Any other level leaves
     * resId at 0, and openRawResourceFd then throws into the catch, so no music plays.
     */
    private void playChooseMusic() {
        try {
            if (questionAudio != null) questionAudio.release();
            int resId = 0;
            switch (gameLevel) {
                case 0:
                    resId = getResources().getIdentifier("bq_music_easy", "raw",
                            MyApplication.getContext().getPackageName());
                    break;
                case 1:
                    resId = getResources().getIdentifier("bq_music_moderate", "raw",
                            MyApplication.getContext().getPackageName());
                    break;
                case 2:
                    resId = getResources().getIdentifier("bq_music_challenging", "raw",
                            MyApplication.getContext().getPackageName());
                    break;
            }
            AssetFileDescriptor afd = getContext().getResources().openRawResourceFd(resId);
            if(afd == null) return;
            questionAudio = new MediaPlayer();
            questionAudio.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Once setDataSource has taken the descriptor range, the asset descriptor can be
            // closed.
            afd.close();

            // With music off the player is still prepared, so onResume can start it later without
            // a null check.
            if(audioPreferences.getBoolean("playMusic", true)) {
                questionAudio.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
            }
            questionAudio.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the choosing music once a player is picked; questionAudio keeps a reference to the
     * released player until the next loader replaces it.
     */
    private void stopChooseMusic() {
        if (questionAudio != null) {
            try {
                questionAudio.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            questionAudio.release();
        }
    }


    /**
     * Game Logic
     **/
    private void onGameOver() {
        gameState = STATE_GAMEOVER;
        showGameOverFragment();
    }

    /**
     * Shows the game-over screen in the activity's container with the tag "score". It passes the
     * counts, level and round, then hides this fragment's game area if its view still exists.
     */
    public void showGameOverFragment() {
        Fragment fragment = new GameOverMultiplayerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("playersLeft", playersLeft);
        bundle.putInt("numPlayersForRestart", numPlayersForRestart);
        bundle.putInt("GAME_LEVEL", gameLevel);
        bundle.putInt("roundMultiplayer", multiplayerRound);
        fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.frag_container, fragment, "score")
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out)
                .commitAllowingStateLoss();
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.game_container).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the "choosing player" screen after delay minus 1000 ms, then schedules the random
     * reveal of whose turn it is. Example: choosePlayer(2000) shows the screen after 1 s.
     */
    public void choosePlayer(long delay) {
        if (isPaused) return;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // gameStarted becomes true only when this step actually runs, so a pause before it
                // leaves onResume starting a fresh game.
                gameState = STATE_CHOOSING_PLAYER;
                gameStarted = true;
                playChooseMusic();

                lottieBg.setAnimation(R.raw.bg_multiplayer);
                lottieBg.playAnimation();

                textchoose1.setText(R.string.choosing);
                textchoose2.setText(R.string.player);
                textchoose1.startAnimation(AnimationUtils.loadAnimation(MyApplication.getContext(), R.anim.alpha_blinker));
                textchoose2.startAnimation(AnimationUtils.loadAnimation(MyApplication.getContext(), R.anim.alpha_blinker));
                txtPlayersLeft.setText(String.format("%d players", playersLeft));
                playersLeftLayout.setVisibility(View.VISIBLE);
                choosingPlayerLayout.setVisibility(View.VISIBLE);

                try {
                    // Clears a reveal still pending from an earlier call so only one countdown to
                    // the reveal exists.
                    handlerToChoosePlayer.removeCallbacks(runToChoosePlayer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The play button stays hidden until the reveal, so a question can only be loaded
                // after a player has been picked.
                playQuestionButton.setVisibility(View.GONE);
                playQuestionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AudioHelper.getInstance(getActivity()).playAudio(R.raw.btn_forward);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).closeCurtain();
                                ((MainActivity) getActivity()).showQuestionIndicator(gameIndex + 1,
                                        questions.size() - 1);
                            }
                        });
                        // 3400 ms gives the curtain time to close and the indicator time to show
                        // before the question appears.
                        loadQuestion(400 + 3000); //wait curtain open
                    }
                });
                runToChoosePlayer = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs after the random wait. It switches the screen to "your Turn!"
                            // and shows the play button. A NullPointerException from views already
                            // gone is caught and printed.
                            gameState = STATE_PLAYER_CHOOSED;
                            stopChooseMusic();
                            if (!isPaused) AudioHelper.getInstance(getActivity())
                                    .playAudio(R.raw.bg_navmenu_finale1);

                            lottieBg.setAnimation(R.raw.bg_multiplayer2);
                            lottieBg.pauseAnimation();
                            textchoose1.setText("your");
                            textchoose2.setText("Turn!");
                            textchoose1.clearAnimation();
                            textchoose2.clearAnimation();
                            playersLeftLayout.setVisibility(View.GONE);

                            playQuestionButton.setVisibility(View.VISIBLE);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // nextInt(14000) returns 0 to 13999, plus 7000 gives a wait of 7000 to 20999 ms.
                int rnd = new Random().nextInt(TIME_CHOOSE_PLAYER_MAX - TIME_CHOOSE_PLAYER_MIN) + TIME_CHOOSE_PLAYER_MIN;
                handlerToChoosePlayer.postDelayed(runToChoosePlayer, rnd);
                if (getActivity() != null)
                    getActivity().findViewById(R.id.back_button).setVisibility(View.VISIBLE);
                ((MainActivity)getActivity()).openCurtain();
            }
        }, delay - 1000);
    }


    /**
     * Does nothing outside STATE_WAITING_ANSWER. Otherwise it stops the clock sound and the
     * countdown and shows the pause screen. millisUntilFinishedTimer still holds the last tick's
     * remaining time.
     */
    public void onPauseGame() {
        if (gameState != STATE_WAITING_ANSWER)
            return;
        // mTimer is set by startTimer, which is the only place gameState becomes
        // STATE_WAITING_ANSWER, so it exists here.
        clockAudio.pause();
        mTimer.cancel();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.frag_frame, new PauseFragment(), "pause")
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .commit();

        isPaused = true;
    }

    /**
     * Restarts the countdown from the stored remaining time only while a question is open. The
     * pause flag is cleared in every phase.
     */
    void unpauseTimer() {
        if (gameState == STATE_WAITING_ANSWER) {
            startTimer();
            clockAudio.start();
        }
        isPaused = false;
    }


    /**
     * Timer
     **/
    void startTimer() {
        gameState = STATE_WAITING_ANSWER;
        timer.animate().alpha(1);
        timer.removeAllAnimatorListeners();
        mTimer = new CountDownTimer(millisUntilFinishedTimer, 250) {

            public void onTick(long millisUntilFinished) {
                millisUntilFinishedTimer = millisUntilFinished;
                // Advances the clock animation by 0.015 per tick. Four ticks per second make 0.06
                // per second, so progress reaches 1.0 after about 67 ticks, close to 17 s into a
                // full 20 s countdown.
                timer.setProgress(timer.getProgress() + 0.015f);
            }

            public void onFinish() {
                timeUp();
            }

        };
        mTimer.start();
        clockAudio.start();

        pauseButton.setAlpha(1);
        pauseButton.setOnClickListener(pauseClickListener());
        canPause = true;
    }

    /**
     * Called when the countdown ends. It shows the times-up panel and red light, plays the
     * end-of-clock animation, removes a player and moves on after 1.5 s.
     */
    void timeUp() {
        gameState = STATE_ANSWERED;
        gaPainel.setBackgroundResource(R.drawable.ga_painel_red);
        gaPainel.setText(R.string.timesup);
        // The answer fragment is only told when this fragment is not being removed or detached.
        if (!isRemoving() && !isDetached()) answerFragment.timeUp();

        ImageView gameLight = getView().findViewById(R.id.game_light);
        gameLight.setImageResource(R.drawable.ga_redlight);
        gameLight.setVisibility(View.VISIBLE);

        // No delay, 500 ms on, 500 ms off, 500 ms on; -1 plays the pattern once.
        long[] pattern = {0, 500, 500, 500};
        ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, -1);
        timer.setAnimation(R.raw.clock_end);
        timer.setProgress(0);
        timer.setFrame(0);
        timer.removeAllAnimatorListeners();
        timer.playAnimation();

        playersLeft--;
        questionAnswered(1500);
    }

    /**
     * A correct answer keeps playersLeft unchanged. The clock sound is rewound as well as paused,
     * so the next question's clock starts from the beginning.
     */
    void correctAnswer() {
        gameState = STATE_ANSWERED;
        mTimer.cancel();
        timer.cancelAnimation();
        clockAudio.seekTo(0);
        clockAudio.pause();

        gaPainel.setBackgroundResource(R.drawable.ga_painel_green);
        gaPainel.setText(R.string.correct);

        ImageView gameLight = getView().findViewById(R.id.game_light);
        gameLight.setImageResource(R.drawable.ga_greenlight);
        gameLight.setVisibility(View.VISIBLE);

        AudioHelper.getInstance(getActivity()).playAudio(R.raw.answer_right);
        questionAnswered(2500);
    }

    /**
     * Same stop sequence as correctAnswer, plus a flashing red light, vibration and the loss of
     * one player.
     */
    void wrongAnswer() {
        gameState = STATE_ANSWERED;
        timer.cancelAnimation();
        mTimer.cancel();
        clockAudio.seekTo(0);
        clockAudio.pause();
        gaPainel.setBackgroundResource(R.drawable.ga_painel_red);
        gaPainel.setText(R.string.incorrect);

        ImageView gameLight = getView().findViewById(R.id.game_light);
        gameLight.setImageResource(R.drawable.ga_redlight);
        gameLight.setAlpha(0f);
        gameLight.setVisibility(View.VISIBLE);
        // The light starts at alpha 0, so the first step of the flash fades it in.
        redFlashingLight(gameLight, 1);

        AudioHelper.getInstance(getActivity()).playAudio(R.raw.answer_wrong);
        // Waits 100 ms, then three 300 ms pulses with 200 ms gaps.
        long[] pattern = {100, 300, 200, 300, 200, 300};
        ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, -1);

        playersLeft--;
        questionAnswered(2500);
    }

    /**
     * Flashes the light by chaining animations: odd turns fade to 1 and even turns to 0. Turns 1
     * to 5 give 1, 0, 1, 0, 1, so it ends visible, and turn 6 stops the chain. Each step waits 80
     * ms and lasts 80 ms.
     */
    void redFlashingLight(final View gameLight, final int turn) {
        final float newAlpha = turn % 2 == 0 ? 0 : 1;
        if (turn <= 5) {
            gameLight.animate()
                    .setStartDelay(80)
                    .setDuration(80)
                    .alpha(newAlpha)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            redFlashingLight(gameLight, turn + 1);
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
     * Shared follow-up to every outcome. It stops the question audio, moves to the next question,
     * disables pausing and schedules the next phase after delay ms.
     */
    private void questionAnswered(long delay) {
        //try to pause audio again in case of audio is backed on from bg
        try {
            if (questionFragment instanceof QuestionAudioFragment) {
                ((QuestionAudioFragment) questionFragment).pauseAudio();
            } else {
                questionAudio.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The increment happens before the end-of-game check, so the index compared there is the
        // next question's index.
        gameIndex++;
        pauseButton.setAlpha(0.5f);
        pauseButton.setOnClickListener(null);
        canPause = false;
        continueAfterQuestionAnswered(delay);
    }


    /**
     * Master Game Logic
     **/
    public void continueAfterQuestionAnswered(long delay) {
        // playersLeft reaching 1 also ends the game, because wrong answers and timeouts each
        // remove a player.
        if (gameIndex == questions.size() - 1 || playersLeft == 1) {
            // Last question or a single player. Its game over
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity)getActivity()).closeCurtain();
                }
            }, delay);
            // The game-over step fires at a fixed 4 s, independent of the 1.5 s or 2.5 s curtain
            // delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Drops any question step still pending so it cannot run after the game-over
                    // screen appears.
                    handler.removeCallbacks(runnable);
                    onGameOver();
                }
            }, 4000);

        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity)getActivity()).closeCurtain();
                    // The next choosing screen opens about 1 s after the curtain closes, per
                    // choosePlayer's delay minus 1000.
                    choosePlayer(2000);
                }
            }, delay);
        }
    }
}
