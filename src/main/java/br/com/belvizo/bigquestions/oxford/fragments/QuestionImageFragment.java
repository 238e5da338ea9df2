/*
 * Shows an image question from the Question passed as a serializable argument under QUESTION_KEY.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.models.Question;

/**
 * Question shown as its text over its image (the asset, "image/png;<base64>").
 */
public class QuestionImageFragment extends Fragment {

    /**
     * Callers put the Question under this key. onCreateView reads it without a null check, so the
     * argument is required.
     */
    public static final String QUESTION_KEY = "question";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_image, null, false);

        // A missing argument or key fails here, before any view is filled.
        Question question = (Question) getArguments().getSerializable(QUESTION_KEY);
        // With its instruction, as the text screen shows it under the question.
        ((TextView) view.findViewById(R.id.question_text)).setText(question.getTextWithInstruction());
        ((ImageView) view.findViewById(R.id.question_image)).setImageBitmap(question.getQuestionImage());

        return view;
    }
}
