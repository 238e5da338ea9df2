/*
 * Takes a spoken answer through the platform SpeechRecognizer and judges it against the expected
 * answer in the fragment arguments. onCreateView builds one recognizer and its intent through
 * setupSpeechRecognition. Tapping the say button starts listening; on Android 6.0 and later it
 * first asks for RECORD_AUDIO, and onRequestPermissionsResult starts listening once the permission
 * is granted. The recognition listener reports correct or wrong to the parent GameFragment or
 * MultiplayerGameFragment, and the lifecycle methods cancel and then release the recognizer.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import br.com.belvizo.bigquestions.R;

import java.util.ArrayList;

public class AnswerSpeechFragment extends AnswerFragment {

    public static final String CORRECT_SENTENCE = "correct";
    /**
     * Request code that ties the permission result back to the audio request made by the say
     * button.
     */
    private static final int REQUEST_AUDIO_PERMISSION_RESULT = 4242;
    private ProgressBar microphoneProgress;
    private SpeechRecognizer speechRecognizer;
    /**
     * Built once per view and reused by every startListening call, including the one after the
     * permission grant.
     */
    private Intent recognizerIntent;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_answer_talk, null, false);

        microphoneProgress = view.findViewById(R.id.microphone_progress);

        // BUTTON
        view.findViewById(R.id.say_btn).setOnClickListener(onClickListen());

        setupSpeechRecognition();

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_AUDIO_PERMISSION_RESULT) {
            // grantResults is empty when the permission request was interrupted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Listening starts here only in answer to the say button's request; a denial just
                // shows a message, and the player can tap again.
                speechRecognizer.startListening(recognizerIntent);
            } else {
                Toast.makeText(getActivity(), "Application requires audio permission" , Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDetach() {
        // Stops any recognition in progress when the fragment leaves its activity; the recognizer
        // itself is released later in onDestroy.
        speechRecognizer.cancel();
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        super.onDestroy();
    }

    private View.OnClickListener onClickListen() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permissions exist from Android 6.0 on; older versions grant RECORD_AUDIO
                // at install time, so listening starts directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED) {
                        speechRecognizer.startListening(recognizerIntent);
                    } else {
                        // The rationale message is shown alongside the request, not instead of it,
                        // so the system dialog still appears.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                            Toast.makeText(getActivity(), "App required access to audio", Toast.LENGTH_SHORT).show();
                        }
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION_RESULT);
                    }
                } else {
                    speechRecognizer.startListening(recognizerIntent);
                }
            }
        };
    }

    private void setupSpeechRecognition() {
        // A view made again (back from the back stack) replaces the recognizer of the old one.
        if (speechRecognizer != null) speechRecognizer.destroy();
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                params.describeContents();
            }

            @Override
            public void onBeginningOfSpeech() {

            }

            @Override
            public void onRmsChanged(float rmsdB) {
                // The cast binds before the multiplication, so the level is truncated first: rmsdB
                // -2.7 becomes 2.7, then 2, then a progress of 20.
                microphoneProgress.setProgress((int) Math.abs(rmsdB) * 10);
            }

            @Override
            public void onBufferReceived(byte[] buffer) {

            }

            @Override
            public void onEndOfSpeech() {

            }

            @Override
            public void onError(int error) {
                // Any recognizer error, such as no match or a timeout, counts as a wrong answer.
                failRecognizeWord();
            }

            @Override
            public void onResults(Bundle resultsBundle) {
                // Each of the up to five hypotheses is checked, and one that contains the expected
                // answer anywhere counts; "i think it is apples" matches "apples". The return
                // stops failRecognizeWord below from also firing. With no matching hypothesis, or
                // a parent of neither game type, the result ends as wrong.
                ArrayList<String> words = resultsBundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                String checkAnswer = getArguments().getString(CORRECT_SENTENCE).toLowerCase();

                for (String string : words) {
                    if (string.toLowerCase().contains(checkAnswer.toLowerCase())) {
                        if (getParentFragment() instanceof GameFragment) {
                            ((GameFragment) getParentFragment()).correctAnswer();
                            return;
                        }
                        else if (getParentFragment() instanceof MultiplayerGameFragment) {
                            ((MultiplayerGameFragment) getParentFragment()).correctAnswer();
                            return;
                        }
                    }
                }
                failRecognizeWord();

            }

            // Reports a wrong answer to the parent when it is one of the two game fragments, and
            // does nothing for any other parent.
            private void failRecognizeWord() {
                if (getParentFragment() instanceof GameFragment) {
                    ((GameFragment) getParentFragment()).wrongAnswer();
                }
                else if (getParentFragment() instanceof MultiplayerGameFragment) {
                    ((MultiplayerGameFragment) getParentFragment()).wrongAnswer();
                }
            }

            @Override
            public void onPartialResults(Bundle partialResults) {

            }

            @Override
            public void onEvent(int eventType, Bundle params) {

            }
        });
        // The intent asks for free-form British English, at most five results, and up to 4000 ms
        // of silence before input is taken as complete; the calling package is the activity's own.
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-GB");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 4000);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 4000);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getActivity().getPackageName());
    }
}
