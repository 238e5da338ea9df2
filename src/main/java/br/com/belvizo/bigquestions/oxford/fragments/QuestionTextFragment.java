/*
 * Shows a plain question from two string arguments.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.belvizo.bigquestions.R;

/**
 * Question shown as text, with an optional second line under it.
 */
public class QuestionTextFragment extends Fragment {

    /**
     * Both keys are read from the arguments without a check, so the arguments must be set.
     */
    public static final String TEXT_KEY = "text";
    public static final String SUBTEXT_KEY = "subtext";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A missing SUBTEXT_KEY gives null, and the second line then shows empty.
        View view = inflater.inflate(R.layout.fragment_question_text, null, false);

        ((TextView) view.findViewById(R.id.question_text)).setText(getArguments().getString(TEXT_KEY));
        ((TextView) view.findViewById(R.id.question_subtext)).setText(getArguments().getString(SUBTEXT_KEY));

        return view;
    }
}
