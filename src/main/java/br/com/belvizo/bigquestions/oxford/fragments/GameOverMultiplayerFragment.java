/*
 * Shows the end-of-round screen of a multiplayer game with next round, restart, home and share
 * buttons. onCreateView reads the player count, level and round from the arguments, shows one of
 * two layouts depending on how many players are left, and opens the activity's curtain. Next and
 * restart both clear the activity back stack and replace the container with a SpinFragment for the
 * following round. Home closes the curtain and swaps in the home screen a second later. Share
 * saves a snapshot of this screen to the gallery and offers it through a chooser, asking for
 * storage permission first where the platform grants it at runtime.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.activities.MainActivity;
import br.com.belvizo.bigquestions.oxford.helpers.AudioHelper;

import java.util.UUID;

public class GameOverMultiplayerFragment extends Fragment {

    public static final String GAME_LEVEL
            = "GAME_LEVEL";
    /**
     * Passed unchanged to the next SpinFragment, so a new round keeps the same player count.
     */
    private int numPlayersForRestart;
    private int gamelevelForRestart;
    /**
     * More than one player left shows lastPlayersLayout; otherwise onePlayerLayout is shown.
     */
    public int playersLeft;
    /**
     * Round number handed on, incremented, to the next SpinFragment.
     */
    private int multiplayerRound;

    public GameOverMultiplayerFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_game_over, null, false);

         // Without arguments every field stays 0, so onePlayerLayout is shown and the next round
         // is sent as 1.
         if(getArguments()!= null){
             // With arguments, missing keys fall back to 1 player left, 2 players, level 1 and
             // round 1.
             playersLeft= getArguments().getInt("playersLeft",1);
             numPlayersForRestart = getArguments().getInt("numPlayersForRestart", 2);
             gamelevelForRestart = getArguments().getInt(GAME_LEVEL, 1);
             multiplayerRound = getArguments().getInt("roundMultiplayer", 1);
         }

        if(playersLeft>1){
            view.findViewById(R.id.lastPlayersLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.onePlayerLayout).setVisibility(View.GONE);
        }else{
            view.findViewById(R.id.lastPlayersLayout).setVisibility(View.GONE);
            view.findViewById(R.id.onePlayerLayout).setVisibility(View.VISIBLE);
        }
        setClickListeners(view);

        ((MainActivity)getActivity()).openCurtain();

        return view;
    }

    public void setClickListeners(View view) {

        view.findViewById(R.id.over_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AudioHelper.getInstance(getActivity()).playAudio(R.raw.btn_forward);

                SpinFragment spinFragment = new SpinFragment();
                Bundle arguments = new Bundle();
                arguments.putInt(SpinFragment.NUMBER_OF_PLAYERS, numPlayersForRestart);
                arguments.putInt(GAME_LEVEL, gamelevelForRestart);
                // The prefix increment also stores the new round in the field: a roundMultiplayer
                // of 2 sends round 3 to the spin screen.
                arguments.putInt(SpinFragment.ROUND_MULTIPLAYER, (++multiplayerRound));
                spinFragment.setArguments(arguments);

                // Pops every back stack entry at once, so the new round starts with only "spin" on
                // the stack.
                getActivity().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .replace(R.id.frag_container, spinFragment, "spin").addToBackStack("spin")
                        .commitAllowingStateLoss();
            }
        });

        view.findViewById(R.id.over_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                AudioHelper.getInstance(getActivity()).playAudio(R.raw.btn_forward);

                final MainActivity act = (MainActivity)getActivity();
                // The curtain closes first. After 1000 ms the home screen replaces the container,
                // without a back stack entry, and the curtain opens again; the delayed step uses
                // the MainActivity captured beforehand.
                act.closeCurtain();

                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HomeStartFragment homeFragment = new HomeStartFragment();
                        act.getSupportFragmentManager().beginTransaction()
                                .replace(R.id.frag_container, homeFragment, "home")
                                .commitAllowingStateLoss();
                        act.openCurtain();
                    }
                }, 1000);

            }
        });

        view.findViewById(R.id.over_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AudioHelper.getInstance(getActivity()).playAudio(R.raw.btn_forward);

                // Storage write permission is checked at runtime only from API 23 on; older
                // versions grant it at install, so the image is sent directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                        sendImage();
                    else {
                        if (shouldShowRequestPermissionRationale(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // The rationale toast appears only when the system asks for it, and
                            // the permission request follows in both cases.
                            Toast.makeText(getActivity(), "App required access to gallery", Toast.LENGTH_SHORT).show();
                        }
                        // Request code 4242 ties this request to the case in
                        // onRequestPermissionsResult, which sends the image once permission is
                        // granted.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4242);
                    }
                } else {
                    sendImage();
                }
            }
        });

        // Restart does the same as next round: same players and level, with the round incremented.
        view.findViewById(R.id.over_restart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AudioHelper.getInstance(getActivity()).playAudio(R.raw.btn_forward);

                SpinFragment spinFragment = new SpinFragment();
                Bundle arguments = new Bundle();
                arguments.putInt(SpinFragment.NUMBER_OF_PLAYERS, numPlayersForRestart);
                arguments.putInt(GAME_LEVEL, gamelevelForRestart);
                arguments.putInt(SpinFragment.ROUND_MULTIPLAYER, (++multiplayerRound));
                spinFragment.setArguments(arguments);

                getActivity().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .replace(R.id.frag_container, spinFragment, "spin").addToBackStack("spin")
                        .commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any other request code is ignored.
        switch (requestCode) {
            case 4242: {
                // a cancelled request delivers empty results
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendImage();
                } else {
                    Toast.makeText(getActivity(), "Application requires access to gallery", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    private void sendImage() {
        // Snapshots this fragment's whole root view from its drawing cache, and createBitmap makes
        // the copy that gets stored.
        View view = getView();
        view.setDrawingCacheEnabled(true);
        Bitmap bm = Bitmap.createBitmap(view.getDrawingCache());

        // The image is stored in the gallery under a random UUID title with "ranking" as its
        // description; the call returns the stored image's URI as a string.
        String bmpPath = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bm, UUID.randomUUID().toString() + ".png", "ranking");
        // No picture was saved, so there is nothing to share.
        if (bmpPath == null) return;
        Uri bmpUri = Uri.parse(bmpPath);

        // The chooser lists apps that accept an image/png stream.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }
}
