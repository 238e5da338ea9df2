/*
 * Shows one achievement, passed in the fragment arguments under "achievement", as a badge image, a
 * title, a message and a button label, and closes when the background or the button is tapped.
 * onCreate reads the argument. onCreateView inflates the layout and binds the views, then calls
 * setupViews only when an achievement was supplied. Both taps go through the same kind of
 * listener, which plays a sound for the button only and then asks the hosting MainActivity to go
 * back.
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
import br.com.belvizo.bigquestions.oxford.MyApplication;
import br.com.belvizo.bigquestions.oxford.activities.MainActivity;
import br.com.belvizo.bigquestions.oxford.helpers.AudioHelper;
import br.com.belvizo.bigquestions.oxford.models.Achievement;

public class AchievementFragment extends Fragment {

    /**
     * Read in onCreate and null when there are no arguments; in that case the views keep their
     * layout defaults.
     */
    private Achievement achievement;

    private View bg;

    private TextView txtTitle;
    private TextView txtMessage;
    private TextView txtButtom;

    private ImageView badgeImage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null) {
            // getSerializable gives null when the key is absent, so achievement can still be null
            // with arguments present.
            achievement = (Achievement) arguments.getSerializable("achievement");
        } else {
            achievement = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_achievement, container,false);

        bg = view.findViewById(R.id.bg);
        txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtMessage = (TextView)view.findViewById(R.id.txtMessage);
        txtButtom = (TextView) view.findViewById(R.id.btn);
        badgeImage  = (ImageView) view.findViewById(R.id.badgeImage);


        // setupViews dereferences achievement, so it runs only when one was supplied.
        if (achievement != null) {
            setupViews();
        }

        bg.setOnClickListener(closeAchievement());
        txtButtom.setOnClickListener(closeAchievement());

        return view;
    }

    /**
     * Requires onCreateView to have bound the views first and achievement to be non-null.
     */
    public void setupViews() {
        // replace swaps every "op_" in the name, not just a leading one, e.g. "op_x" becomes
        // "ga_x"; getIdentifier then looks up a drawable by that name.
        String imgName = achievement.getBadge().replace("op_","ga_");

        //seta a imagem do badge
        badgeImage.setImageResource(getResources().getIdentifier(imgName, "drawable", MyApplication.getContext().getPackageName()));


        // The unlocked state picks the normal description and the reached strings, the locked
        // state the locked ones; either way each "%i" becomes the parameter, e.g. 10 turns "%i"
        // into "10".
        if (achievement.isUnlocked()) {
            txtMessage.setText(achievement.getDescription().replace("%i",String.valueOf(achievement.getParameter())));
            txtTitle.setText(R.string.achievements_reached_tittle);
            txtButtom.setText(R.string.achievements_reached_btn);
        } else {
            txtMessage.setText(achievement.getDescription_locked().replace("%i",String.valueOf(achievement.getParameter())));
            txtTitle.setText(R.string.achievements_locked_tittle);
            txtButtom.setText(R.string.achievements_locked_btn);
        }

    }


    /**
     * Each call returns a new listener, so bg and the button get separate but identical instances.
     */
    public View.OnClickListener closeAchievement() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity and the MainActivity cast are inside the try, so a missing or
                // different host prints a stack trace instead of crashing the tap.
                try {
                    // The click sound plays only when the tapped view is a TextView, as txtButtom
                    // is.
                    if (v instanceof TextView) {
                        AudioHelper.getInstance(getActivity()).playAudio(R.raw.btn_back);
                    }
                    ((MainActivity) getActivity()).backButtonPressed();
                }catch (Exception e){e.printStackTrace();}

            }
        };
    }
}
