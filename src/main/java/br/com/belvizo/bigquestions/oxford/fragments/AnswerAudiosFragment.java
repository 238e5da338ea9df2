/*
 * Presents a question's answer options as audio clips, each with a play button and an answer
 * button, in two or three visible slots. onCreateView trims the question's answers, dropping empty
 * options or one random wrong answer when four are present, and wires listeners by slot index.
 * questionAudioPlayed then takes the parent game fragment's MediaPlayer and plays the option clips
 * one after another through onPrepared and onCompletion; after the last clip it starts the
 * parent's timer and unblocks input. Answer taps release the shared player and report to whichever
 * parent hosts the fragment, GameFragment or MultiplayerGameFragment. applyHelp leaves only the
 * correct option and one random other active.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.models.Answer;
import br.com.belvizo.bigquestions.oxford.models.Question;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class AnswerAudiosFragment extends AnswerFragment implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public final static String QUESTION_KEY = "question";

    /**
     * The parent's questionAudio player, assigned only in questionAudioPlayed; the play, answer
     * and timeUp paths all call it and so expect that assignment to have happened.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Sized for four slots, but only the first numAnswers entries of these arrays are filled.
     */
    private View[] playButtons = new View[4];
    private LottieAnimationView[] soundwaves = new LottieAnimationView[4];
    private View[] buttons = new View[4];
    private Question question;
    /**
     * Set by either answer tap; onCompletion checks it so the automatic playback stops once an
     * answer is given.
     */
    private boolean answered = false;
    /**
     * Slot whose clip the automatic sequence is playing; starts at 0 and only increases.
     */
    private int audioIndex;

    /**
     * Visible slot count after trimming, 2 or 3; it stays 0 when the non-empty count is not 2, 3
     * or 4, and then no slot is wired.
     */
    private int numAnswers;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_answer_audios, null, false);

        // The Question from the arguments is changed below, by in-place removal in cases 2 and 4
        // and by list replacement in case 3.
        this.question = (Question) getArguments().getSerializable(QUESTION_KEY);

        Resources resources = getActivity().getResources();

        int count = 0;
        for (Answer answer : question.answers) {
            if (!answer.string.isEmpty()) count++;
        }

        switch (count) {
            case 2:
                this.numAnswers = 2;
                view.findViewById(R.id.audio_container_3).setVisibility(View.GONE);
                view.findViewById(R.id.audio_container_4).setVisibility(View.GONE);
                // Drops the empty options, as for three, so that list positions 0..1 line up with
                // containers 1..2.
                for (int i = question.answers.size() - 1; i >= 0; i--) {
                    if (question.answers.get(i).string.isEmpty()) question.answers.remove(i);
                }
                break;
            case 3:
                this.numAnswers = 3;
                view.findViewById(R.id.audio_container_4).setVisibility(View.GONE);
                // Keeps the non-empty answers in order, e.g. [A, "", B, C] becomes [A, B, C],
                // matching containers 1 to 3.
                ArrayList<Answer> answers = new ArrayList<>();
                for (Answer answer : question.answers) {
                    if (!answer.string.isEmpty()) answers.add(answer);
                }
                question.answers = null;
                question.answers = new ArrayList<>(answers);
                break;
            case 4:
                // With four options, one random wrong answer is removed so three slots show and
                // the correct one always stays.
                this.removeWrongAnswer();
                this.numAnswers = 3;
                view.findViewById(R.id.audio_container_4).setVisibility(View.GONE);
                break;
        }

        // Views are found by names with suffixes 1 to numAnswers; slot i uses array index and
        // answer index i - 1, so "play2" plays answers.get(1).
        for (int i = 1; i <= this.numAnswers; i++) {

            int playId = resources.getIdentifier("play" + i, "id", getActivity().getPackageName());
            int soundId = resources.getIdentifier("soundwave" + i, "id", getActivity().getPackageName());
            int buttonId = resources.getIdentifier("audio_button" + i, "id", getActivity().getPackageName());
            int markId = resources.getIdentifier("audio_marker" + i, "id", getActivity().getPackageName());

            this.playButtons[i - 1] = view.findViewById(playId);
            this.playButtons[i - 1].setOnClickListener(this.onClickPlayAudio(i - 1));

            this.soundwaves[i - 1] = (LottieAnimationView) view.findViewById(soundId);

            this.buttons[i - 1] = view.findViewById(buttonId);

            // The marker id is captured so each button reveals its own marker.
            if (question.answers.get(i - 1).isCorrect) this.buttons[i - 1].setOnClickListener(this.onClickCorrect(markId));
            else this.buttons[i - 1].setOnClickListener(this.onClickWrong(markId));
        }

        return view;
    }

    /**
     * Draws an index from 0 to 3 and removes it when wrong, recursing to draw again when it hits
     * the correct one; only called when four answers are present, so one removal leaves three.
     */
    private void removeWrongAnswer() {
        Random random = new Random();
        int i = random.nextInt(4);
        if (this.question.answers.get(i).isCorrect) {
            this.removeWrongAnswer();
        } else {
            this.question.answers.remove(i);
        }
        if (this.question.answers.size() > 3) this.removeWrongAnswer();
    }

    /**
     * Manual playback for one slot: tapping a selected button stops it, and tapping an unselected
     * one stops every slot and plays this option.
     */
    private View.OnClickListener onClickPlayAudio(final int index) {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (v.isSelected()) {
                    v.setSelected(false);
                    soundwaves[index].cancelAnimation();
                    soundwaves[index].setFrame(0);
                    try {
                        mediaPlayer.reset();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Clears the selection and animation of all slots first, so only the
                        // tapped slot ends up selected and animated.
                        mediaPlayer.reset();
                        for (int j = 1; j <= numAnswers; j++) {
                            soundwaves[j - 1].cancelAnimation();
                            soundwaves[j - 1].setFrame(0);
                            playButtons[j - 1].setSelected(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        mediaPlayer.reset();
                        v.setSelected(true);
                        // The clip is the segment after the first ";" of the answer string,
                        // wrapped in a base64 mp3 data URI and passed to the player as its source.
                        String url = "data:audio/mp3;base64," + question.answers.get(index).string.split(";")[1];
                        mediaPlayer.setDataSource(url);
                        // These listeners replace the ones questionAudioPlayed set to this
                        // fragment, so after a manual play the automatic sequence's callbacks no
                        // longer run.
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                mediaPlayer.start();
                                soundwaves[index].playAnimation();
                                soundwaves[index].setRepeatCount(LottieDrawable.INFINITE);
                            }
                        });
                        mediaPlayer.setOnCompletionListener(null);
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                soundwaves[index].cancelAnimation();
                                soundwaves[index].setFrame(0);
                                mediaPlayer.reset();
                                v.setSelected(false);
                            }
                        });
                        // Preparation runs asynchronously; playback and the animation start in
                        // onPrepared.
                        mediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Releases the shared player before the base class blocks input.
     */
    @Override
    public void timeUp() {
        this.mediaPlayer.release();
        super.timeUp();
    }

    private View.OnClickListener onClickCorrect(final int markId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the question answered, releases the player, makes the block view clickable
                // to stop further taps, shows this button's marker and reports to the parent.
                answered = true;
                mediaPlayer.release();
                getView().findViewById(R.id.block).setClickable(true);
                getView().findViewById(markId).setVisibility(View.VISIBLE);
                v.setBackgroundResource(R.drawable.ga_btn_answer_sound_right);
                // A parent of neither type gets no result.
                if (getParentFragment() instanceof GameFragment) {
                    ((GameFragment) getParentFragment()).correctAnswer();
                } else if (getParentFragment() instanceof MultiplayerGameFragment) {
                    ((MultiplayerGameFragment) getParentFragment()).correctAnswer();
                }

            }
        };
    }

    private View.OnClickListener onClickWrong(final int markId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answered = true;
                mediaPlayer.release();
                getView().findViewById(R.id.block).setClickable(true);
                // A wrong answer switches the marker to the wrong drawable before showing it; the
                // correct path keeps the layout's marker background.
                getView().findViewById(markId).setBackgroundResource(R.drawable.ga_mark_wrong);
                getView().findViewById(markId).setVisibility(View.VISIBLE);
                v.setBackgroundResource(R.drawable.ga_btn_answer_sound_wrong);
                if (getParentFragment() instanceof GameFragment) {
                    ((GameFragment) getParentFragment()).wrongAnswer();
                } else if (getParentFragment() instanceof MultiplayerGameFragment) {
                    ((MultiplayerGameFragment) getParentFragment()).wrongAnswer();
                }

            }
        };
    }

    @Override
    public void questionAudioPlayed() {
        // Runs once the question's own audio has played: it shows the container, dims each option
        // to 0.5 while the clips play, and starts the sequence with the first option.
        getView().findViewById(R.id.buttons_container).setAlpha(1f);
        for (int i = 0; i < this.numAnswers; i++) {
            buttons[i].setAlpha(0.5f);
        }
        if (getParentFragment() instanceof GameFragment) {
            this.mediaPlayer = ((GameFragment) getParentFragment()).questionAudio;
        } else if (getParentFragment() instanceof MultiplayerGameFragment) {
            this.mediaPlayer = ((MultiplayerGameFragment) getParentFragment()).questionAudio;
        }
        // Uses the first answer directly rather than audioIndex.
        String url = "data:audio/mp3;base64," + question.answers.get(0).string.split(";")[1];
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This fragment's onPrepared and onCompletion drive the automatic sequence.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Once answered the player has been released, so nothing further is done.
        if (!answered) {
            // Clears the slot whose clip just ended; with three options, completions at audioIndex
            // 0 and 1 load the next clip and the one at 2 ends the sequence.
            playButtons[audioIndex].setSelected(false);
            soundwaves[audioIndex].cancelAnimation();
            soundwaves[audioIndex].setFrame(0);
            // Advances to the next clip until the last option. After the last one it restores the
            // buttons, sets the game state to STATE_QUESTION_FINISHED, starts the timer unless
            // paused, and unblocks input.
            if (audioIndex != numAnswers - 1) {
                audioIndex++;
                String url = "data:audio/mp3;base64," + question.answers.get(audioIndex).string.split(";")[1];
                // reset is required before a new data source can be set.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(url);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mediaPlayer.prepareAsync();
            } else {
                for (int i = 0; i < this.numAnswers; i++) {
                    buttons[i].setAlpha(1f);
                }
                mediaPlayer.reset();
                if (getParentFragment() instanceof GameFragment) {
                    GameFragment.gameState = GameFragment.STATE_QUESTION_FINISHED;
                    if (!GameFragment.isPaused) {
                        ((GameFragment) getParentFragment()).startTimer();
                    }
                } else if (getParentFragment() instanceof MultiplayerGameFragment) {
                    MultiplayerGameFragment.gameState = MultiplayerGameFragment.STATE_QUESTION_FINISHED;
                    if (!MultiplayerGameFragment.isPaused) {
                        ((MultiplayerGameFragment) getParentFragment()).startTimer();
                    }
                }
                getView().findViewById(R.id.block).setClickable(false);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Marks the slot at audioIndex as playing and loops its animation until onCompletion
        // clears it.
        playButtons[audioIndex].setSelected(true);
        soundwaves[audioIndex].playAnimation();
        soundwaves[audioIndex].setRepeatCount(LottieDrawable.INFINITE);
        mediaPlayer.start();
    }

    @Override
    public void applyHelp() {
        super.applyHelp();
        // Takes the first correct answer's index, or 0 if none is marked correct.
        int correctIndex = 0;
        for (int i = 0; i < this.question.answers.size(); i++) {
            if (this.question.answers.get(i).isCorrect) {
                correctIndex = i;
                break;
            }
        }

        int excludeIndex;
        do {
            // Draws among the visible slots until the index differs from the correct one; with
            // three options, correct at 1 and exclude 2, only slot 0 is disabled.
            excludeIndex = (new Random()).nextInt(numAnswers);
        } while (correctIndex == excludeIndex);

        for (int i = 0; i < numAnswers; i++) {
            if (i == correctIndex || i == excludeIndex) continue;
            // Removing the listeners and dimming to 0.5 leaves these slots visible but
            // unresponsive.
            this.playButtons[i].setOnClickListener(null);
            this.playButtons[i].setAlpha(0.5f);
            this.soundwaves[i].setAlpha(0.5f);
            this.buttons[i].setOnClickListener(null);
            this.buttons[i].setAlpha(0.5f);
        }
    }
}
