/*
 * Builds the home screen and turns its taps into fragment swaps in MainActivity's frag_container.
 * The only state is a player count, kept between 2 and 8 by the minus and plus buttons. The
 * multiplayer level buttons read that count when tapped and pass it, with the level, to a new
 * SpinFragment; the single-player buttons always pass 1. Options and profile replace the screen
 * the same way, except that profile opens onboarding over the screen when PlayerManager has no
 * current user.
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
import br.com.belvizo.bigquestions.oxford.activities.MainActivity;
import br.com.belvizo.bigquestions.oxford.helpers.AudioHelper;
import br.com.belvizo.bigquestions.oxford.helpers.PlayerManager;

/**
 * Home screen: single player at a level, multiplayer with a number of players and a level,
 * options and profile. The back button is hidden here.
 */
public class HomeStartFragment extends Fragment {

    /**
     * Bounds for the multiplayer count. The count starts at the minimum, so a newly created
     * fragment shows 2.
     */
    private static final int MIN_PLAYERS = 2;
    private static final int MAX_PLAYERS = 8;

    /**
     * Kept only in this field, so a new instance of the fragment starts again at MIN_PLAYERS.
     */
    private int numPlayers = MIN_PLAYERS;
    private TextView txtNumPlayers;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's own layout attributes from the XML are not
        // applied; the container supplies the layout.
        View view = inflater.inflate(R.layout.fragment_home_start, null, false);
        // Hidden because back on home finishes the activity; openScreen shows it again for the
        // screens it opens.
        getActivity().findViewById(R.id.back_button).setVisibility(View.GONE);

        // Levels 0, 1 and 2 match the easy, moderate and challenging wheels that SplashActivity
        // builds.
        view.findViewById(R.id.home_easy).setOnClickListener(onClickLevel(0, false));
        view.findViewById(R.id.home_moderate).setOnClickListener(onClickLevel(1, false));
        view.findViewById(R.id.home_challenging).setOnClickListener(onClickLevel(2, false));

        txtNumPlayers = (TextView) view.findViewById(R.id.home_num_players);
        // Shows the starting count before any tap.
        showNumPlayers();
        view.findViewById(R.id.home_players_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioHelper.getInstance(getActivity()).playAudio(R.raw.btn_back);
                // At 2 the tap still plays its sound and redraws the label, but the count stays at
                // 2.
                if (numPlayers > MIN_PLAYERS) numPlayers--;
                showNumPlayers();
            }
        });
        view.findViewById(R.id.home_players_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioHelper.getInstance(getActivity()).playAudio(R.raw.btn_forward);
                // Stops at 8: from 7 one tap gives 8, and a further tap leaves it at 8.
                if (numPlayers < MAX_PLAYERS) numPlayers++;
                showNumPlayers();
            }
        });

        // numPlayers is read when tapped, so the count chosen above is used.
        view.findViewById(R.id.home_multi_easy).setOnClickListener(onClickLevel(0, true));
        view.findViewById(R.id.home_multi_moderate).setOnClickListener(onClickLevel(1, true));
        view.findViewById(R.id.home_multi_challenging).setOnClickListener(onClickLevel(2, true));

        view.findViewById(R.id.home_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioHelper.getInstance(getActivity()).playAudio(R.raw.btn_forward);
                openScreen(new OptionsFragment(), "options");
            }
        });

        view.findViewById(R.id.home_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioHelper.getInstance(getActivity()).playAudio(R.raw.btn_forward);
                // A signed-in player sees their profile. Without one, onboarding opens at its
                // login page in its own container over this screen, without replacing it.
                if (PlayerManager.getInstance(getActivity()).getCurrentUser() != null) {
                    openScreen(new InfoFragment(), "info");
                } else {
                    ((MainActivity) getActivity()).openOnboardFromHome();
                }
            }
        });

        return view;
    }

    private void showNumPlayers() {
        txtNumPlayers.setText(getString(R.string.home_num_players, numPlayers));
    }

    /**
     * Opens the wheel of the level, for one player or for the number chosen for multiplayer.
     */
    private View.OnClickListener onClickLevel(final int gameLevel, final boolean multiplayer) {
        // Each button gets its own listener with the level and the mode captured; only numPlayers
        // is read at tap time.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioHelper.getInstance(getActivity()).playAudio(R.raw.btn_forward);
                Bundle bundle = new Bundle();
                bundle.putInt(SpinFragment.GAME_LEVEL, gameLevel);
                // For example, multiplayer moderate with the count at 4 puts level 1 and 4 players
                // in the arguments.
                bundle.putInt(SpinFragment.NUMBER_OF_PLAYERS, multiplayer ? numPlayers : 1);
                SpinFragment spinFragment = new SpinFragment();
                spinFragment.setArguments(bundle);
                // Replaced without going on the back stack, so back from the wheel reaches
                // MainActivity's goHome. State loss is allowed, so a tap after the activity saved
                // its state does not throw.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frag_container, spinFragment, "spin")
                        .commitAllowingStateLoss();
            }
        };
    }

    /**
     * Options and profile are left with the back button.
     */
    private void openScreen(Fragment fragment, String tag) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.frag_container, fragment, tag)
                .commitAllowingStateLoss();
        // Undoes the hiding done when home was built.
        getActivity().findViewById(R.id.back_button).setVisibility(View.VISIBLE);
    }
}
