/*
 * Draws three distinct numbers, shows their names and checks them against taps on a number pad.
 * Each pad button toggles its selected state and a shared counter, and the check runs only when a
 * selection brings the counter to three. Tapping the background closes the gate without running
 * the listener. setSuccessListener must be called before the gate can be solved.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import br.com.belvizo.bigquestions.R;

import java.util.Random;

/**
 * Parental gate that asks for three distinct numbers written as words. Selecting all three runs
 * the success listener and removes this gate.
 */
public class ParentalControlFragment extends Fragment {

    /**
     * Index i names the number i + 1 and matches pad child i, so the pad's children must run from
     * ONE to NINE in order.
     */
    private String[] numberNames = new String[]{"ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN", "EIGHT", "NINE"};
    private int num1, num2, num3, numSelected;
    private GridLayout gridLayout;
    private Runnable successListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parental, null, false);

        Random r = new Random();
        // Each draw is in 0 to 8 and is redrawn until it differs from the others, e.g. 0, 4 and 7
        // show "ONE  FIVE  EIGHT".
        num1 = r.nextInt(9);
        do {
            num2 = r.nextInt(9);
        } while (num2 == num1);

        do {
            num3 = r.nextInt(9);
        } while (num3 == num1 || num3 == num2);


        TextView numbers = (TextView) view.findViewById(R.id.pc_numbers);
        numbers.setText(numberNames[num1] + "  " + numberNames[num2] + "  " + numberNames[num3]);

        //configurate number pad
        gridLayout = (GridLayout) view.findViewById(R.id.numpad);
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            gridLayout.getChildAt(i).setOnClickListener(onClickButton());
        }

        view.findViewById(R.id.pcBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentFragment().getChildFragmentManager().beginTransaction().remove(ParentalControlFragment.this).commit();
                // Restores the activity's back button when the gate is closed this way.
                getActivity().findViewById(R.id.back_button).setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    public void setSuccessListener(Runnable successListener) {
        this.successListener = successListener;
    }

    public Runnable getSuccessListener() {
        return successListener;
    }

    private View.OnClickListener onClickButton() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.isSelected()) {
                    v.setSelected(false);
                    // Deselecting only lowers the count; the check runs only on a selection that
                    // brings the count to exactly three.
                    numSelected--;
                } else {
                    v.setSelected(true);
                    numSelected++;
                    if (numSelected == 3 && checkPass()) {
                        successListener.run();
                        getParentFragment().getChildFragmentManager().beginTransaction().remove(ParentalControlFragment.this).commit();
                    }
                }

            }
        };
    }

    /**
     * With exactly three selected, requiring all three asked children means no other child can be
     * selected, so this is an exact match.
     */
    private boolean checkPass() {
        // every asked number must be selected
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            if (i == num1 || i == num2 || i == num3)
                if (!gridLayout.getChildAt(i).isSelected())
                    return false;
        }

        return true;
    }
}
