/*
 * Builds the answer buttons for a text question from four Answer arguments and hides the empty
 * ones. onCreateView counts the non-empty answers and picks the four-slot or three-slot layout. It
 * packs the non-empty answers to the front of a shorter array and binds each one to a TextView,
 * with a listener chosen by Answer.isCorrect. A tap marks the button right or wrong, shows the
 * mark beside it and reports to the parent GameFragment or MultiplayerGameFragment. applyHelp
 * works on the packed array and the inflated view, so it must run after onCreateView.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.models.Answer;

import java.util.Random;

public class AnswerTextFragment extends AnswerFragment {

    public static String ANSWER_1_KEY = "answer 1";
    public static String ANSWER_2_KEY = "answer 2";
    public static String ANSWER_3_KEY = "answer 3";
    public static String ANSWER_4_KEY = "answer 4";
    /**
     * Set in onCreateView; both click listeners read it to choose the slim drawables that match
     * the four-slot layout.
     */
    private boolean fourAnswers;
    private boolean threeAnswers;

    /**
     * Holds the four argument answers until onCreateView packs it down to three or two entries;
     * applyHelp relies on the packed order matching the slots answer1, answer2 and so on.
     */
    private Answer[] answers = new Answer[4];

    public AnswerTextFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable
    ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each of the four keys must hold a non-null Answer with a non-null string, because the
        // loop below calls isEmpty on every one.
        answers[0] = (Answer) getArguments().getSerializable(ANSWER_1_KEY);
        answers[1] = (Answer) getArguments().getSerializable(ANSWER_2_KEY);
        answers[2] = (Answer) getArguments().getSerializable(ANSWER_3_KEY);
        answers[3] = (Answer) getArguments().getSerializable(ANSWER_4_KEY);

        int count = 0;
        for (Answer a : answers)
            if (!a.string.isEmpty())
                count++;

        // With four answer objects, a count above 3 means all four are non-empty.
        fourAnswers = count > 3;
        threeAnswers = count == 3;

        View view = null;

        if (fourAnswers) {
            view = inflater.inflate(R.layout.fragment_answer_text_4, null, false);
            setupAnswer(answers[0], (TextView) view.findViewById(R.id.answer1));
            setupAnswer(answers[1], (TextView) view.findViewById(R.id.answer2));
            setupAnswer(answers[2], (TextView) view.findViewById(R.id.answer3));
            setupAnswer(answers[3], (TextView) view.findViewById(R.id.answer4));
        } else {

            if (threeAnswers) {
                // Packs the non-empty answers in their original order, e.g. strings "A", "", "C",
                // "D" give ["A", "C", "D"], shown in slots answer1 to answer3.
                Answer[] nAnswers = new Answer[3];
                int nId = 0;
                for (int i = 0; i < 4; i++) {
                    if (!answers[i].string.isEmpty()) {
                        try {
                            nAnswers[nId] = answers[i];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        nId++;
                    }
                }

                answers = null;
                answers = nAnswers;

                view = inflater.inflate(R.layout.fragment_answer_text_3, null, false);
                setupAnswer(answers[0], (TextView) view.findViewById(R.id.answer1));
                setupAnswer(answers[1], (TextView) view.findViewById(R.id.answer2));
                setupAnswer(answers[2], (TextView) view.findViewById(R.id.answer3));
            } else {
                Answer[] nAnswers = new Answer[2];
                int nId = 0;
                for (int i = 0; i < 4; i++)
                    if (!answers[i].string.isEmpty()) {
                        try {

                            nAnswers[nId] = answers[i];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        nId++;
                    }
                answers = null;
                answers = nAnswers;
                view = inflater.inflate(R.layout.fragment_answer_text_3, null, false);
                setupAnswer(answers[0], (TextView) view.findViewById(R.id.answer1));
                setupAnswer(answers[1], (TextView) view.findViewById(R.id.answer2));
                // The three-slot layout is reused for two answers, with its third row hidden
                // instead of inflating a separate layout.
                view.findViewById(R.id.answer3_container).setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Every bound answer gets exactly one listener, right or wrong, so a tap can report the
     * outcome without looking the answer up again.
     */
    private void setupAnswer(Answer a, TextView tv) {
        tv.setText(a.string);
        if (a.isCorrect) {
            tv.setOnClickListener(correctClickListener());
        } else {
            tv.setOnClickListener(wrongClickListener());
        }
    }

    /**
     * The mark is taken as child 1 of the tapped view's parent, so every answer row in both
     * layouts must keep its mark at that index. Here the mark keeps the look the layout gives it,
     * while the wrong listener sets ga_mark_wrong first.
     */
    private View.OnClickListener correctClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both listeners make the block view clickable as soon as an answer is chosen,
                // before the parent is told.
                getView().findViewById(R.id.block).setClickable(true);

                if (fourAnswers)
                    v.setBackgroundResource(R.drawable.ga_btn_answer_slim_right);
                else
                    v.setBackgroundResource(R.drawable.ga_btn_answer_right);

                ((ViewGroup) v.getParent()).getChildAt(1).setVisibility(View.VISIBLE);

                // A parent of any other type gets no callback; the button still shows its result.
                if (getParentFragment() instanceof GameFragment) {
                    ((GameFragment) getParentFragment()).correctAnswer();
                } else if (getParentFragment() instanceof MultiplayerGameFragment) {
                    ((MultiplayerGameFragment) getParentFragment()).correctAnswer();
                }
            }
        };
    }

    private View.OnClickListener wrongClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getView().findViewById(R.id.block).setClickable(true);
                if (fourAnswers)
                    v.setBackgroundResource(R.drawable.ga_btn_answer_slim_wrong);
                else
                    v.setBackgroundResource(R.drawable.ga_btn_answer_wrong);

                ((ViewGroup) v.getParent()).getChildAt(1).setBackgroundResource(R.drawable.ga_mark_wrong);
                ((ViewGroup) v.getParent()).getChildAt(1).setVisibility(View.VISIBLE);

                if (getParentFragment() instanceof GameFragment) {
                    ((GameFragment) getParentFragment()).wrongAnswer();
                } else if (getParentFragment() instanceof MultiplayerGameFragment) {
                    ((MultiplayerGameFragment) getParentFragment()).wrongAnswer();
                }
            }
        };
    }

    @Override
    public void applyHelp() {
        super.applyHelp();

        // Takes the index of the first correct answer; if none is marked correct, correct stays 0.
        int correct = 0;
        for (int i = 0; i < answers.length; i++) {
            if (answers[i].isCorrect) {
                correct = i;
                break;
            }
        }

        //get wrong answer
        Random r;
        int wrong;
        // Redraws until the index differs from the correct one, so one wrong answer stays visible
        // next to the right one.
        do {
            r = new Random();
            wrong = r.nextInt(answers.length);
        } while (correct == wrong);

        // lmt is the slot count of the inflated layout. With two answers, correct and wrong are 0
        // and 1, so only i = 2 is touched, and slot answer3 sits in the hidden row.
        int lmt = 3;
        if (fourAnswers)
            lmt = 4;

        // Example with four answers, correct = 2 and wrong = 0: slots answer2 and answer4 drop to
        // half alpha and lose their listeners, leaving answer1 and answer3 tappable.
        for (int i = 0; i < lmt; i++)
            if (i != correct && i != wrong) {
                // Slot ids are looked up by resource name, so the layouts must keep the ids
                // answer1 to answer4.
                int id = getResources().getIdentifier("answer" + (i+1), "id", getActivity().getPackageName());
                getView().findViewById(id).setAlpha(0.5f);
                getView().findViewById(id).setOnClickListener(null);
            }
    }
}
