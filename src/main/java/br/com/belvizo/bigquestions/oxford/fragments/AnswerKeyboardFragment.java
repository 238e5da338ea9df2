/*
 * Provides an on-screen keyboard for typing a free-text answer and checks it against the expected
 * answer passed in the fragment arguments. onCreateView wires every key in the three letter rows
 * and three number rows to the same append and key-preview listeners, and gives backspace, space,
 * shift, OK and the two layout-switch keys their own listeners. The typed text lives only in the
 * answer TextView, which every key handler reads and rewrites. Pressing OK compares that text with
 * the arguments' "correct" value and reports the outcome to the parent fragment when it is a
 * GameFragment or a MultiplayerGameFragment.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.belvizo.bigquestions.R;

public class AnswerKeyboardFragment extends AnswerFragment {

    /**
     * Argument key for the expected answer; the value may list several accepted answers separated
     * by "/".
     */
    public static final String CORRECT_SENTENCE = "correct";

    /**
     * Case of the letter keys; it starts true and each shift press flips it, so the first press
     * turns the letters to lower case.
     */
    private boolean isUpperCase = true;
    private TextView answer;
    /**
     * The two preview labels over a pressed key are always given the same text and position
     * together.
     */
    private TextView highlight;
    private TextView highlight2;
    /**
     * Letter-keyboard rows; shift changes case only on these, not on the number rows.
     */
    private LinearLayout[] keyboardRows;
    private View keyboardNumbers;
    private View keyboardLetters;
    private LinearLayout[] keyboardNumbersRows;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_answer_keyboard, null, false);

        answer = view.findViewById(R.id.keyboard_text);
        highlight = view.findViewById(R.id.keyboard_highlight);
        highlight2 = view.findViewById(R.id.keyboard_highlight2);

        keyboardRows = new LinearLayout[3];
        keyboardRows[0] = (LinearLayout) view.findViewById(R.id.keyboard_row1);
        keyboardRows[1] = (LinearLayout) view.findViewById(R.id.keyboard_row2);
        keyboardRows[2] = (LinearLayout) view.findViewById(R.id.keyboard_row3);

        keyboardNumbersRows = new LinearLayout[3];
        keyboardNumbersRows[0] = view.findViewById(R.id.keyboard2_row1);
        keyboardNumbersRows[1] = view.findViewById(R.id.keyboard2_row2);
        keyboardNumbersRows[2] = view.findViewById(R.id.keyboard2_row3);

        // Each key gets its own listener instances: the touch listener shows the preview and the
        // click listener appends the key's text.
        for (LinearLayout row : keyboardRows) {
            for (int i = 0; i < row.getChildCount(); i++) {
                row.getChildAt(i).setOnClickListener(onClickLetter());
                row.getChildAt(i).setOnTouchListener(onTouchLetter());
            }
        }

        for (LinearLayout row : keyboardNumbersRows) {
            for (int i = 0; i < row.getChildCount(); i++) {
                row.getChildAt(i).setOnClickListener(onClickLetter());
                row.getChildAt(i).setOnTouchListener(onTouchLetter());
            }
        }

        // These calls run after the row loops, so if any of these keys sits inside a row, its
        // letter click listener is replaced, since a view holds a single click listener.
        view.findViewById(R.id.backspace).setOnClickListener(onClickBackspace());
        view.findViewById(R.id.backspace2).setOnClickListener(onClickBackspace());
        view.findViewById(R.id.shift).setOnClickListener(onClickShift());
        view.findViewById(R.id.space).setOnClickListener(onClickSpace());
        view.findViewById(R.id.space2).setOnClickListener(onClickSpace());
        view.findViewById(R.id.ok).setOnClickListener(onClickOK());
        view.findViewById(R.id.ok2).setOnClickListener(onClickOK());
        view.findViewById(R.id.numbers).setOnClickListener(onClickKeyboardNumbers());
        view.findViewById(R.id.letters).setOnClickListener(onClickKeyboardLetters());

        // The letter layout starts visible and the number layout hidden; INVISIBLE keeps the
        // hidden layout's space reserved.
        keyboardNumbers = view.findViewById(R.id.keyNumbers);
        keyboardNumbers.setVisibility(View.INVISIBLE);

        keyboardLetters = view.findViewById(R.id.keyLetters);
        keyboardLetters.setVisibility(View.VISIBLE);

        return view;
    }

    private View.OnClickListener onClickKeyboardNumbers() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardNumbers.setVisibility(View.VISIBLE);
                keyboardLetters.setVisibility(View.INVISIBLE);
            }
        };
    }

    private View.OnClickListener onClickKeyboardLetters() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardNumbers.setVisibility(View.INVISIBLE);
                keyboardLetters.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Appends the pressed key's label to the answer; views with the shift or backspace ids are
     * skipped, and every other view reaching the cast must be a TextView.
     */
    private View.OnClickListener onClickLetter() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() != R.id.shift && v.getId() != R.id.backspace && v.getId() != R.id.backspace2) {
                    String text = answer.getText() + ((TextView) v).getText().toString();
                    answer.setText(text);
                }
            }
        };
    }

    /**
     * Shows the preview above a key while it is pressed and hides it on release or cancel.
     * Returning false leaves the event unconsumed, so the view still handles it and the click
     * listener that appends the letter still fires.
     */
    private View.OnTouchListener onTouchLetter() {

        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() != R.id.shift && v.getId() != R.id.backspace && v.getId() != R.id.backspace2) {
                    TextView letter = (TextView) v;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            highlight.setText(letter.getText());
                            highlight2.setText(letter.getText());
                            int[] positions = new int[2];
                            v.getLocationInWindow(positions);
                            // The preview's y comes from the top of the key's row within its
                            // parent; on phones it is raised to 90% of that value, e.g. a row top
                            // of 200 px gives 180. The x is the key's left edge in window
                            // coordinates.
                            int topY = getResources().getBoolean(R.bool.isTablet) ? ((View) v.getParent()).getTop() : (int) (((View) v.getParent()).getTop() * 0.9);
                            highlight.setX(positions[0]);
                            highlight.setY(topY);
                            highlight.setVisibility(View.VISIBLE);
                            highlight2.setX(positions[0]);
                            highlight2.setY(topY);
                            highlight2.setVisibility(View.VISIBLE);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            highlight.setVisibility(View.GONE);
                            highlight2.setVisibility(View.GONE);
                            break;
                        case MotionEvent.ACTION_UP:
                            highlight.setVisibility(View.GONE);
                            highlight2.setVisibility(View.GONE);
                            break;
                    }

                }
                return false;
            }
        };
    }

    /**
     * Drops the last character; on an empty answer nothing happens.
     */
    private View.OnClickListener onClickBackspace() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = answer.getText().toString();
                if (!text.isEmpty()) {
                    text = text.substring(0, text.length() - 1);
                    answer.setText(text);
                }
            }
        };
    }

    /**
     * Rewrites each letter key's label in the other case and then flips isUpperCase; views with
     * the shift or backspace ids are left alone. Typed text always copies the key's current label,
     * so the case that is typed follows this toggle.
     */
    private View.OnClickListener onClickShift() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (LinearLayout row : keyboardRows) {
                    for (int i = 0; i < row.getChildCount(); i++) {
                        View view = row.getChildAt(i);
                        if (view.getId() != R.id.shift && view.getId() != R.id.backspace && view.getId() != R.id.backspace2) {
                            TextView letter = (TextView) view;
                            if (isUpperCase) {
                                letter.setText(letter.getText().toString().toLowerCase());
                            }
                            else {
                                letter.setText(letter.getText().toString().toUpperCase());
                            }
                        }
                    }
                }
                isUpperCase = !isUpperCase;
            }
        };
    }

    private View.OnClickListener onClickSpace() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A trailing space does not affect the check, because OK trims the typed text.
                String text = answer.getText() + " ";
                answer.setText(text);
            }
        };
    }

    private View.OnClickListener onClickOK() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The block view is made clickable before the answer is judged, so this happens
                // whether the answer turns out right or wrong.
                getView().findViewById(R.id.block).setClickable(true);
                // Both sides are lower-cased, but only the typed answer is trimmed. Typing "Colour
                // " therefore matches "colour", while spacing inside the expected value must match
                // exactly.
                String checkAnswer = getArguments().getString(CORRECT_SENTENCE).toLowerCase();
                String indicatedAnswer = answer.getText().toString().toLowerCase().trim();
                // A "/" in the expected value marks alternatives: with "colour/color", typing
                // "Color" matches the second word and reports correct at once. The return keeps
                // the wrongAnswer call below from also running. If no alternative matches, or the
                // parent is neither game type, the loop ends and wrongAnswer is tried.
                if (checkAnswer.contains("/")) {
                    String[] words = checkAnswer.split("/");
                    for (String word : words) {
                        if (indicatedAnswer.equals(word)) {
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
                    if (getParentFragment() instanceof GameFragment) {
                        ((GameFragment) getParentFragment()).wrongAnswer();
                    }
                    else if (getParentFragment() instanceof MultiplayerGameFragment) {
                        ((MultiplayerGameFragment) getParentFragment()).wrongAnswer();
                    }
                }
                else {
                    // Without a "/", the whole typed answer must equal the expected value; a
                    // parent of neither game type gets no report.
                    if (indicatedAnswer.equals(checkAnswer)) {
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

}
