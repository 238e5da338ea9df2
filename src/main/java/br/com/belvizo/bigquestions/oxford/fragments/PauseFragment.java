/*
 * Overlay added to a round's child fragment manager while the round is paused. Its resume button
 * restarts the parent's timer and then removes this fragment from that same child manager. It
 * serves either GameFragment or MultiplayerGameFragment as its parent.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.helpers.AudioHelper;

/**
 * Overlay shown while a round is paused. Its button restarts the parent's timer from the time left
 * and removes the overlay.
 */
public class PauseFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pause, null, false);

        view.findViewById(R.id.pause_resume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioHelper.getInstance(getActivity()).playAudio(R.raw.btn_forward);
                // The parent is checked by type for each of the two round fragments. Under any
                // other parent the tap only removes the overlay.
                if (getParentFragment() instanceof GameFragment) {
                    ((GameFragment) getParentFragment()).unpauseTimer();
                } else if (getParentFragment() instanceof MultiplayerGameFragment) {
                    ((MultiplayerGameFragment) getParentFragment()).unpauseTimer();
                }
                // This must run in the manager the overlay was added to. A plain commit throws if
                // the state has already been saved.
                getParentFragment().getChildFragmentManager().beginTransaction().remove(PauseFragment.this).commit();
            }
        });

        return view;
    }
}
