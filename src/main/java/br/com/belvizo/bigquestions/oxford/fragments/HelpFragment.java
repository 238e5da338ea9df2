/*
 * Shows a help card for a question and passes the help to the parent game when its button is
 * tapped. GameHelper.getBonus picks the help type for the question, and HelpManager supplies that
 * help's image and text. For the FirstCharacter type, the first letter of the correct answer is
 * drawn on the image. The parent must be a GameFragment, and an achievement sound plays once the
 * view is created.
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
import br.com.belvizo.bigquestions.oxford.helpers.AudioHelper;
import br.com.belvizo.bigquestions.oxford.helpers.GameHelper;
import br.com.belvizo.bigquestions.oxford.helpers.HelpManager;
import br.com.belvizo.bigquestions.oxford.models.Answer;
import br.com.belvizo.bigquestions.oxford.models.Help;
import br.com.belvizo.bigquestions.oxford.models.HelpType;
import br.com.belvizo.bigquestions.oxford.models.Question;

public class HelpFragment extends Fragment {

    public static final String QUESTION_KEY = "question";

    public HelpFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_help, null, false);


        Question question = (Question) getArguments().getSerializable(QUESTION_KEY);

        final HelpType helpType = GameHelper.getBonus(question);
        final Help help = HelpManager.getInstance(getActivity()).getHelp(helpType);

        // Any failure while filling the card, such as an empty correct answer, is printed and
        // skipped, so the button below still gets its listener.
        try {
            TextView img = ((TextView) view.findViewById(R.id.bonus_img));
            TextView desc = ((TextView) view.findViewById(R.id.bonus_desc));

            img.setBackground(help.getImage());
            desc.setText(help.getText());

            if(helpType.equals(HelpType.FirstCharacter)){
                // Starts from the first answer and ends on the last one marked correct; a question
                // with no correct answer shows the first answer's initial.
                Answer correct = question.answers.get(0);
                for(Answer a : question.answers)
                    if(a.isCorrect)
                        correct = a;

                img.setText(correct.string.substring(0,1));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        view.findViewById(R.id.bonus_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GameFragment) getParentFragment()).applyHelp(help);
                // The help is applied to the game before this card is removed from the parent's
                // child fragments.
                getParentFragment().getChildFragmentManager().beginTransaction().remove(HelpFragment.this).commit();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AudioHelper.getInstance(getContext()).playAudio(R.raw.achievement);
    }
}
