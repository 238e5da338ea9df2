/*
 * Shows the bonus screen inside a game fragment; its button makes the parent load the next
 * question and then removes this screen. A true ALL_CORRECT_KEY argument switches the image and
 * texts to a double-points variant; otherwise the layout's own content stays. The parent must be a
 * GameFragment or a MultiplayerGameFragment, because any other parent is cast to the latter.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.belvizo.bigquestions.R;

public class BonusFragment extends Fragment {

    public static final String ALL_CORRECT_KEY = "ALL_CORRECT_KEY";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bonus, null, false);

        if(getArguments() != null){
            // A missing key reads as false, which keeps the default bonus content.
            boolean allCorrect = getArguments().getBoolean(ALL_CORRECT_KEY, false);
            if(allCorrect){
                ((ImageView)view.findViewById(R.id.bonus_img)).setImageResource(R.drawable.ga_lucky);
                ((TextView)view.findViewById(R.id.bonus_desc)).setText("Double points for\nthis question!");
                ((TextView)view.findViewById(R.id.bonus_title)).setText("LUCKY'S TREAT");
            }
        }

        view.findViewById(R.id.bonus_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getParentFragment() instanceof GameFragment) {
                    final GameFragment fragment = (GameFragment) getParentFragment();
                    // The parent loads its question at once, and this fragment is removed 300 ms
                    // later by a Handler on the current thread's Looper.
                    fragment.loadQuestion(0);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // commitAllowingStateLoss lets the delayed removal go ahead even if
                            // the parent's state was saved during the 300 ms wait.
                            fragment.getChildFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.fade_up, R.anim.fade_close, R.anim.fade_up, R.anim.fade_close)
                                    .remove(BonusFragment.this).commitAllowingStateLoss();
                        }
                    }, 300);
                }else{
                    final MultiplayerGameFragment fragment = (MultiplayerGameFragment) getParentFragment();
                    fragment.loadQuestion(0);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fragment.getChildFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.fade_up, R.anim.fade_close, R.anim.fade_up, R.anim.fade_close)
                                    .remove(BonusFragment.this).commitAllowingStateLoss();
                        }
                    }, 300);
                }
            }
        });

        return view;
    }
}
