/*
 * Lets the player rebuild a sentence by tapping its words, which are shown in shuffled order, and
 * then judges the result. The "sentence" argument is split on "/" into the correct word order, and
 * each word becomes a tappable chip in the choices area. Tapping a chip copies it into the answer
 * area; tapping that copy removes it and reactivates the chip. currentWordCount, shared by both
 * handlers, counts the placed words and drives a counter row of paired markers. Once as many words
 * are placed as the sentence has, the answer row is compared in order and the parent game fragment
 * is told the outcome.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.belvizo.bigquestions.R;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class AnswerTextChoicesFragment extends AnswerFragment {

    public static final String SENTENCE = "sentence";
    /**
     * Number of words now in the answer row; it also selects which counter pair is highlighted.
     */
    private int currentWordCount;
    private String[] correctSequence;
    /**
     * Shuffled copy of the words; a chip's index here equals its child index in the choices
     * layout, since the chips are added in this order.
     */
    private ArrayList<String> randomizedSequence;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_answer_text_choices, null, false);

        correctSequence = getArguments().getString(SENTENCE).split("/");

        randomizedSequence = new ArrayList<>();
        randomizedSequence.addAll(Arrays.asList(correctSequence));
        Collections.shuffle(randomizedSequence);

        FlexboxLayout flexboxLayout = view.findViewById(R.id.rows);
        for (int i = 0; i < randomizedSequence.size(); i++) {
            TextView choice = createText(randomizedSequence.get(i));
            choice.setOnClickListener(onClickWordChoice(i));
            flexboxLayout.addView(choice);
        }

        // NUMBER ROW HIDE
        LinearLayout numberRow = view.findViewById(R.id.row_words_counter);
        // The counter row holds two children per word slot, for nine slots. The pairs past the
        // sentence's length are hidden, so a four-word sentence hides children 8 to 17.
        for (int i = correctSequence.length; i < 9; i++) {
            numberRow.getChildAt(i*2).setVisibility(View.GONE);
            numberRow.getChildAt(i*2+1).setVisibility(View.GONE);
        }

        return view;
    }

    private View.OnClickListener onClickWordChoice(final int index) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int grey = getActivity().getResources().getColor(R.color.palecerulean);

                TextView word = (TextView) v;
                word.setBackgroundResource(R.drawable.rounded_cerulean);
                // The chip is shaded and its listener removed, so the same word cannot be placed
                // twice until its copy is taken back.
                word.setOnClickListener(null);

                TextView chosen = createText(word.getText().toString());
                chosen.setOnClickListener(onClickWordChosen(index));

                FlexboxLayout answerRow = getView().findViewById(R.id.rows_answer);
                answerRow.addView(chosen);

                LinearLayout numberRow = getView().findViewById(R.id.row_words_counter);
                // The pair of the previously placed word turns grey and the pair for this word
                // turns red. With currentWordCount 1, children 0 and 1 go grey and children 2 and
                // 3 go red.
                if (currentWordCount != 0) {
                    ((TextView) numberRow.getChildAt(2 * currentWordCount - 1)).setTextColor(grey);
                    ((TextView) numberRow.getChildAt(2 * currentWordCount - 2)).setTextColor(grey);
                }
                TextView n1  = (TextView) numberRow.getChildAt(2 * currentWordCount);
                TextView n2  = (TextView) numberRow.getChildAt(2 * currentWordCount + 1);
                int red = getActivity().getResources().getColor(R.color.rose);
                n1.setTextColor(red);
                n2.setTextColor(red);

                currentWordCount++;

                // Judging happens only when every slot is filled; the block view is made clickable
                // first, whatever the outcome.
                if (currentWordCount == correctSequence.length) {

                    getView().findViewById(R.id.block).setClickable(true);

                    if (isPhraseCorrect()) {
                        if (getParentFragment() instanceof GameFragment) {
                            ((GameFragment) getParentFragment()).correctAnswer();
                        }
                        else if (getParentFragment() instanceof MultiplayerGameFragment) {
                            ((MultiplayerGameFragment) getParentFragment()).correctAnswer();
                        }
                    }
                    else {
                        if (getParentFragment() instanceof GameFragment) {
                            ((GameFragment) getParentFragment()).wrongAnswer();
                        }
                        else if (getParentFragment() instanceof MultiplayerGameFragment) {
                            ((MultiplayerGameFragment) getParentFragment()).wrongAnswer();
                        }
                    }
                }
            }
        };
    }

    /**
     * Undoes a placement: the original chip at index gets its look and listener back, and the copy
     * is removed from the answer row, so a word chosen again is appended at the end.
     */
    private View.OnClickListener onClickWordChosen(final int index) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlexboxLayout choicesRow = getView().findViewById(R.id.rows);
                final TextView choice = (TextView) choicesRow.getChildAt(index);
                choice.setBackgroundResource(R.drawable.rounded_blue);
                choice.setOnClickListener(onClickWordChoice(index));

                // The pair of the last placed word goes grey and, unless it was the first word,
                // the pair before it turns red again. With currentWordCount 3, children 5 and 4 go
                // grey and children 3 and 2 go red.
                LinearLayout numberRow = getView().findViewById(R.id.row_words_counter);
                int grey = getActivity().getResources().getColor(R.color.palecerulean);
                ((TextView) numberRow.getChildAt(2*currentWordCount - 1)).setTextColor(grey);
                ((TextView) numberRow.getChildAt(2*currentWordCount - 2)).setTextColor(grey);

                if (currentWordCount != 1) {
                    TextView n1 = (TextView) numberRow.getChildAt(2 * currentWordCount - 3);
                    TextView n2 = (TextView) numberRow.getChildAt(2 * currentWordCount - 4);
                    int red = getActivity().getResources().getColor(R.color.rose);
                    n1.setTextColor(red);
                    n2.setTextColor(red);
                }

                currentWordCount--;

                ((ViewGroup)v.getParent()).removeView(v);

            }
        };
    }

    /**
     * Builds a word label in the AnswerOption style and font, with a space_answers gap to its
     * right and below; it is used both for the chips and for the placed copies.
     */
    private TextView createText(String word) {
        TextView answer = new TextView(getActivity(), null, R.style.AnswerOption, R.style.AnswerOption);
        answer.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.teko_semi_bold));
        answer.setText(word);
        LinearLayout.LayoutParams flowTextParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        flowTextParam.setMarginEnd((int) getActivity().getResources().getDimension(R.dimen.space_answers));
        flowTextParam.setMargins(0, 0,(int) getActivity().getResources().getDimension(R.dimen.space_answers), (int) getActivity().getResources().getDimension(R.dimen.space_answers));
        answer.setLayoutParams(flowTextParam);

        return answer;
    }

    /**
     * Compares the placed words with the correct sequence position by position; repeated words are
     * interchangeable because only their text is compared.
     */
    private boolean isPhraseCorrect() {
        FlexboxLayout answerRow = getView().findViewById(R.id.rows_answer);
        for (int i = 0; i < answerRow.getChildCount(); i++) {
            String phraseSubstring = ((TextView) answerRow.getChildAt(i)).getText().toString();
            if (!phraseSubstring.equals(correctSequence[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * When time runs out, the block view is made clickable without any answer being judged.
     */
    @Override
    public void timeUp() {
        getView().findViewById(R.id.block).setClickable(true);
    }
}
