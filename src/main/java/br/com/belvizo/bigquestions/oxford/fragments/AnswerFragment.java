/*
 * Base for the answer fragments, gating input through the "block" view: questionAudioPlayed shows
 * the buttons and unblocks, timeUp blocks, and applyHelp does nothing unless overridden.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.support.v4.app.Fragment;

import br.com.belvizo.bigquestions.R;

public class AnswerFragment extends Fragment {

    public void questionAudioPlayed(){
        getView().findViewById(R.id.buttons_container).setAlpha(1f);
        getView().findViewById(R.id.block).setClickable(false);
    }

    public void timeUp() {
        try{
            getView().findViewById(R.id.block).setClickable(true);
        }catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    public void applyHelp() {}
}
