/*
 * Shows image answers read from four argument keys, using a two-image layout when exactly two have
 * non-empty strings and a four-image layout otherwise. Each image gets a listener chosen by its
 * correctness. The listener reports to the parent GameFragment or MultiplayerGameFragment, blocks
 * further taps and moves an overlay onto the tapped image with a correct or wrong drawable that
 * matches the layout. applyHelp dims and disables every image except the correct one and one
 * random other.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.models.Answer;

import java.util.Random;

public class AnswerImageFragment extends AnswerFragment {

    /**
     * All four keys must be supplied, because each answer's string is read in onCreateView.
     */
    public static String ANSWER_1_KEY = "answer 1";
    public static String ANSWER_2_KEY = "answer 2";
    public static String ANSWER_3_KEY = "answer 3";
    public static String ANSWER_4_KEY = "answer 4";

    /**
     * Holds all four answers, or only the two non-empty ones after trimming, so its length sets
     * the range applyHelp works over.
     */
    private Answer[] answers = new Answer[4];
    /**
     * Decided in onCreateView; the listeners also use it to choose overlay drawables of the right
     * size.
     */
    boolean twoAnswers;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        answers[0] = (Answer) getArguments().getSerializable(ANSWER_1_KEY);
        answers[1] = (Answer) getArguments().getSerializable(ANSWER_2_KEY);
        answers[2] = (Answer) getArguments().getSerializable(ANSWER_3_KEY);
        answers[3] = (Answer) getArguments().getSerializable(ANSWER_4_KEY);

        int count = 0;
        for (Answer answer : this.answers) {
            if (!answer.string.isEmpty()) count++;
        }
        // For example, strings "a", "", "b", "" give count 2 and select the two-image layout.
        twoAnswers = count == 2;

        View view;

        if (twoAnswers) {
            view = inflater.inflate(R.layout.fragment_answer_image_2, null, false);
            // answers stores the two non-empty answers
            Answer[] answers = new Answer[2];
            int index = 0;
            // Copy just the two non-empty answers to the new array
            for (int i = 0; i < 4; i++) {
                if (!this.answers[i].string.isEmpty()) {
                    try {
                        // index reaches at most 1 here, because this branch runs only when exactly
                        // two strings are non-empty.
                        answers[index] = this.answers[i];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    index++;
                }
            }

            // Replace the answers array by the array of two answers
            this.answers = null;
            this.answers = answers;

            this.setupAnswer(this.answers[0], (ImageView) view.findViewById(R.id.answer_image1));
            this.setupAnswer(this.answers[1], (ImageView) view.findViewById(R.id.answer_image2));
        } else {
            view = inflater.inflate(R.layout.fragment_answer_image_4, null, false);
            this.setupAnswer(this.answers[0], (ImageView) view.findViewById(R.id.answer_image1));
            this.setupAnswer(this.answers[1], (ImageView) view.findViewById(R.id.answer_image2));
            this.setupAnswer(this.answers[2], (ImageView) view.findViewById(R.id.answer_image3));
            this.setupAnswer(this.answers[3], (ImageView) view.findViewById(R.id.answer_image4));
        }

        return view;
    }

    private View.OnClickListener correctClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getParentFragment() instanceof GameFragment) {
                    ((GameFragment) getParentFragment()).correctAnswer();
                } else if (getParentFragment() instanceof MultiplayerGameFragment) {
                    ((MultiplayerGameFragment) getParentFragment()).correctAnswer();
                }

                // Making the block view clickable stops further answers.
                getView().findViewById(R.id.block).setClickable(true);
                View overlay = getView().findViewById(R.id.answer_overlay);
                // The overlay takes the tapped image's X and Y so it sits on top of that image.
                overlay.setX(view.getX());
                overlay.setY(view.getY());
                if (twoAnswers) {
                    overlay.setBackgroundResource(R.drawable.answer_2image_correct);
                } else {
                    overlay.setBackgroundResource(R.drawable.answer_4image_correct);
                }

            }
        };
    }

    private View.OnClickListener wrongClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getParentFragment() instanceof GameFragment) {
                    ((GameFragment) getParentFragment()).wrongAnswer();
                } else if (getParentFragment() instanceof MultiplayerGameFragment) {
                    ((MultiplayerGameFragment) getParentFragment()).wrongAnswer();
                }

                getView().findViewById(R.id.block).setClickable(true);
                View overlay = getView().findViewById(R.id.answer_overlay);
                overlay.setX(view.getX());
                overlay.setY(view.getY());

                if (twoAnswers) {
                    overlay.setBackgroundResource(R.drawable.answer_2image_wrong);
                } else {
                    overlay.setBackgroundResource(R.drawable.answer_4image_wrong);
                }
            }
        };
    }

    /**
     * Shows the answer's bitmap and attaches the correct or wrong listener according to isCorrect.
     */
    private void setupAnswer(Answer answer, ImageView target) {

        target.setImageBitmap(answer.getAnswerImage());

        if (answer.isCorrect) {
            target.setOnClickListener(this.correctClickListener());
        } else {
            target.setOnClickListener(this.wrongClickListener());
        }
    }

    @Override
    public void applyHelp() {
        super.applyHelp();
        // Stays 0 when no answer is marked correct.
        int correctIndex = 0;
        for (int i = 0; i < this.answers.length; i++) {
            if (this.answers[i].isCorrect) {
                correctIndex = i;
                break;
            }
        }

        int excludeIndex;
        do {
            // Drawn from the current array length; in the two-image layout it must be the other
            // answer, so the loop below disables nothing.
            excludeIndex = (new Random()).nextInt(this.answers.length);
        } while (correctIndex == excludeIndex);

        for (int i = 0; i < this.answers.length; i++) {
            if (i == correctIndex || i == excludeIndex) continue;
            // Views are found by the names answer_image1..4 (1..2 in the two-image layout).
            int resId = getResources().getIdentifier("answer_image" + (i + 1), "id", getActivity().getPackageName());
            // The id comes from the name answer_image plus i + 1, so slot 0 maps to answer_image1.
            this.getView().findViewById(resId).setAlpha(0.5f);
            this.getView().findViewById(resId).setOnClickListener(null);
        }
    }
}
