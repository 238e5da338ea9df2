package br.com.belvizo.bigquestions.oxford.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.models.Question;

/**
 * Question with an audio clip (the asset, "audio/mp3;<base64>"). The parent calls playAudio after
 * the spoken question; when the clip ends (or fails) the answers open and the parent's timer
 * starts.
 */
public class QuestionAudioFragment extends Fragment {

    public static final String QUESTION_KEY = "question";

    private Question question;
    private MediaPlayer mediaPlayer;
    private boolean prepared;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_audio, null, false);

        question = (Question) getArguments().getSerializable(QUESTION_KEY);
        // With its instruction, as the text screen shows it under the question.
        ((TextView) view.findViewById(R.id.question_text)).setText(question.getTextWithInstruction());

        return view;
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) mediaPlayer.release();
        super.onDestroy();
    }

    public void playAudio(final AnswerFragment answerFragment) {
        try {
            if (mediaPlayer != null) mediaPlayer.release();
            prepared = false;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(question.getQuestionAudioData());
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    // While the game is paused, resumeAudio starts it.
                    if (!isParentPaused()) {
                        mp.start();
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    audioPlayed(answerFragment);
                }
            });
            // A clip that can't play still lets the question go on.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    audioPlayed(answerFragment);
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            audioPlayed(answerFragment);
        }
    }

    public void pauseAudio() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void resumeAudio() {
        if (prepared) {
            mediaPlayer.start();
        }
    }

    private boolean isParentPaused() {
        if (getParentFragment() instanceof MultiplayerGameFragment) {
            return MultiplayerGameFragment.isPaused;
        }
        return GameFragment.isPaused;
    }

    /**
     * Opens the answers and starts the parent's timer, as the parents do after a spoken question.
     * Audio answers start the timer themselves after their clips.
     */
    private void audioPlayed(AnswerFragment answerFragment) {
        answerFragment.questionAudioPlayed();
        if (!(answerFragment instanceof AnswerAudiosFragment)) {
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
        }
    }
}
