/*
 * Shows the result of a finished round: the round score counting up, the best score for the
 * difficulty level, right answers, seconds left, a ranking list for that level and, for a
 * signed-in Firebase user, level progress. onCreateView reads the round data from the fragment
 * arguments, fills the fixed fields and builds the ranking before onViewCreated starts the score
 * count. Delayed callbacks then run in sequence: the count ends, one second later the page scrolls
 * and the level panel is filled, and half a second after that its bar and weight animate. Buttons
 * open a SpinFragment at the same level, return home behind the activity's curtain, share a
 * screenshot, or switch between the score and ranking panels.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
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
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.activities.MainActivity;
import br.com.belvizo.bigquestions.oxford.helpers.PlayerManager;
import br.com.belvizo.bigquestions.oxford.helpers.RankingManager;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.UUID;

public class ScoreFragment extends Fragment {

    /**
     * Argument keys the caller must use for the round score and the difficulty level; both are
     * read with getInt, and a missing key gives 0.
     */
    public static final String GAME_SCORE = "GAME_SCORE";
    public static final String GAME_LEVEL = "GAME_LEVEL";

    private TextView score;
    private TextView highscore;
    private TextView txtTimeLeft;
    private TextView txtRightAnswers;
    private TextView nameInRanking;
    private TextView scoreInRanking;
    private TextView positionInRanking;
    private TextView header;

    private RecyclerView rankingRecycler;

    /**
     * Round data copied from the arguments once in onCreateView; thisScore is a long but is filled
     * from an int argument, and timeLeft is shown truncated to whole seconds.
     */
    private long thisScore;
    private float timeLeft;
    private int rightAnswers;
    private int thisGameLevel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_score, null, false);
        // The right-answer and time-left keys are plain literals rather than constants, so a
        // caller must pass exactly "RIGHTANSWERS" and "TIMELEFT".
        thisScore = getArguments().getInt(GAME_SCORE, 0);
        thisGameLevel = getArguments().getInt(GAME_LEVEL, 0);
        rightAnswers = getArguments().getInt("RIGHTANSWERS", 0);
        timeLeft = getArguments().getFloat("TIMELEFT", 0f);

        header = (TextView) view.findViewById(R.id.header);

        setClickListeners(view);

        score = (TextView) view.findViewById(R.id.round_score);
        highscore = (TextView) view.findViewById(R.id.highscore);
        // Shows the larger of this round's score and the stored best for the level, so a new
        // record appears at once.
        highscore.setText(getHighscore(thisGameLevel));
        txtRightAnswers = (TextView) view.findViewById(R.id.rightAnswers);
        txtRightAnswers.setText(String.valueOf(rightAnswers));
        txtTimeLeft = (TextView) view.findViewById(R.id.timeLeft);
        txtTimeLeft.setText(String.valueOf((int) timeLeft));

        rankingRecycler = (RecyclerView) view.findViewById(R.id.ranking_recycler);
        nameInRanking = (TextView) view.findViewById(R.id.nameInRanking);
        scoreInRanking = (TextView) view.findViewById(R.id.scoreInRanking);
        positionInRanking = (TextView) view.findViewById(R.id.positionInRanking);

        // Runs after the three ranking text views are looked up, because setUpRanking writes into
        // them.
        setUpRanking(thisGameLevel);

        ((MainActivity) getActivity()).openCurtain();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started here rather than in onCreateView, so the count begins once the view exists; its
        // end triggers the rest of the delayed sequence.
        animateScoreText(score, (int) thisScore);
    }

    public void animateScoreText(final TextView view, final int targetScore) {
        // Counts the displayed score from 0 up to targetScore over 2 s.
        ValueAnimator animator = ValueAnimator.ofInt(0, targetScore);
        animator.setDuration(2000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                view.setText(valueAnimator.getAnimatedValue().toString());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Waits one second after the count reaches its target before scrolling down and
                // filling the level panel.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToEnd();
                    }
                }, 1000);
            }
        });
        animator.start();
    }


    public void scrollToEnd() {


        // getView() returns null once the fragment's view is destroyed, which can happen before
        // this delayed call runs; the catch turns that into a printed stack trace instead of a
        // crash.
        try {
            NestedScrollView scrollView = (NestedScrollView) getView().findViewById(R.id.your_score);
            // Requests a scroll to a y equal to the scroll view's own measured height;
            // NestedScrollView limits the target to its scroll range.
            scrollView.smoothScrollTo(0, scrollView.getMeasuredHeight());
            setupPlayerLevel(getView());
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Fills and animates the level panel from the Bundle that PlayerManager returns, using the
     * keys currentLevel, nextLevel, roundsForNextLevel and value; a signed-out user gets the panel
     * hidden instead.
     */
    public void setupPlayerLevel(final View view) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            view.findViewById(R.id.levelLayout).setVisibility(View.VISIBLE);
            final Bundle bundle = PlayerManager.getInstance(getContext()).getPlayerLevelInformation();

            ((TextView) view.findViewById(br.com.belvizo.oxford.bigquestions.R.id.currentLevel))
                    .setText(String.valueOf(bundle.getInt("currentLevel", 0)));

            ((TextView) view.findViewById(br.com.belvizo.oxford.bigquestions.R.id.nextLevel))
                    .setText(String.valueOf(bundle.getInt("nextLevel", 0)));

            ((LinearLayout.LayoutParams) view.findViewById(br.com.belvizo.oxford.bigquestions.R.id.progressWeight).getLayoutParams()).weight = 0.0f;

            // Picks the plural text only above one round; one, zero or a missing value use the
            // singular string, so 3 gives the roundsToNextLevel text with "3".
            if (bundle.getInt("roundsForNextLevel", 0) > 1) {
                ((TextView) view.findViewById(br.com.belvizo.oxford.bigquestions.R.id.numberToNextlevel))
                        .setText(String.format(getString(R.string.roundsToNextLevel), String.valueOf(bundle.getInt("roundsForNextLevel", 0))));
            } else {
                ((TextView) view.findViewById(br.com.belvizo.oxford.bigquestions.R.id.numberToNextlevel))
                        .setText(String.format(getString(R.string.roundsToNextLevel_one), String.valueOf(bundle.getInt("roundsForNextLevel", 0))));
            }

            // Delays the animations by half a second after the panel is made visible.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Animates the bar from 0 to value truncated to an int, so 42.7 ends at 42.
                    ObjectAnimator progressAnimator = ObjectAnimator.ofInt(
                            (ProgressBar) view.findViewById(br.com.belvizo.oxford.bigquestions.R.id.levelProgress),
                            "progress", 0, (int) bundle.getDouble("value", 0));
                    progressAnimator.setDuration(1080);
                    progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    progressAnimator.start();

                    ViewWeightAnimationWrapper animationWrapper;
                    ObjectAnimator anim;

                    animationWrapper = new ViewWeightAnimationWrapper(view.findViewById(br.com.belvizo.oxford.bigquestions.R.id.progressWeight));
                    // ObjectAnimator drives the wrapper's setWeight through the "weight" name; it
                    // starts from the current weight, which was reset to 0 above, and ends at
                    // value as a float.
                    anim = ObjectAnimator.ofFloat(animationWrapper,
                            "weight", animationWrapper.getWeight(), (float) bundle.getDouble("value", 0));
                    anim.setDuration(1200);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.start();
                }
            }, 500);
        } else {
            view.findViewById(R.id.levelLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Wires the five buttons; each handler uses getActivity() or getView() when tapped, so it
     * relies on the fragment still being attached then.
     */
    private void setClickListeners(View view) {
        view.findViewById(R.id.over_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpinFragment spinFragment = new SpinFragment();
                Bundle spinBundle = new Bundle();
                spinBundle.putInt(GAME_LEVEL, thisGameLevel);
                spinFragment.setArguments(spinBundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Removes this fragment in its own transaction, then replaces the container with
                // the spin screen and adds it to the back stack; commitAllowingStateLoss lets the
                // commit go through even after state was saved, at the cost of losing it on
                // restore.
                fragmentManager.beginTransaction().remove(ScoreFragment.this).commit();
                fragmentManager.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in,
                                android.R.anim.fade_out)
                        .replace(R.id.frag_container, spinFragment, "spin")
                        .addToBackStack("spin").commitAllowingStateLoss();
            }
        });

        view.findViewById(R.id.over_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is captured before the delay so the runnable does not call
                // getActivity() a second later.
                final MainActivity act = ((MainActivity) getActivity());
                act.closeCurtain();
                // Waits one second for the curtain to close, then swaps in the home screen without
                // a back-stack entry and reopens the curtain.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        act.getSupportFragmentManager().beginTransaction()
                                .replace(R.id.frag_container, new HomeStartFragment(), "home")
                                .commitAllowingStateLoss();
                        act.openCurtain();
                    }
                }, 1000);
            }
        });

        view.findViewById(R.id.over_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From API 23 the storage permission must be granted at runtime; below that the
                // image is shared at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        if (shouldShowRequestPermissionRationale(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            Toast.makeText(getActivity(), "App required access to gallery", Toast.LENGTH_SHORT).show();
                        }
                        // Request code 4242 is matched in onRequestPermissionsResult, which shares
                        // the image if the user grants access; the toast above only explains the
                        // request and does not replace it.
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4242);
                    } else {
                        sendImage();
                    }
                } else {
                    sendImage();
                }
            }
        });

        view.findViewById(R.id.sc_ranking).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A signed-in user gets the score panel and its toggle swapped for the ranking
                // panel; otherwise a dialog offers a path to onboarding through the activity.
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    view.setVisibility(View.GONE);

                    getView().findViewById(R.id.sc_score).setVisibility(View.VISIBLE);

                    getView().findViewById(R.id.your_score).setVisibility(View.GONE);
                    getView().findViewById(R.id.global_ranking).setVisibility(View.VISIBLE);
                    header.setText("RANKING");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder
                            .setMessage(getContext().getResources().getString(R.string.info_message))
                            .setNeutralButton(getContext().getResources().getString(android.R.string.ok), null)
                            .setPositiveButton(R.string.info_message_btn, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((MainActivity) getActivity()).openOnboardFromHome();
                                }
                            })
                            .show();
                }


            }
        });

        view.findViewById(R.id.sc_score).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reverses the ranking toggle: hides this button, shows the ranking button again
                // and restores the score panel and its header.
                view.setVisibility(View.GONE);

                getView().findViewById(R.id.sc_ranking).setVisibility(View.VISIBLE);

                getView().findViewById(R.id.global_ranking).setVisibility(View.GONE);
                getView().findViewById(R.id.your_score).setVisibility(View.VISIBLE);
                header.setText("GAME OVER");
            }
        });
    }

    /**
     * Returns the larger of this round's score and the stored best for the level, with levels 0, 1
     * and 2 mapped to the keys easy, moderate and challenging; for stored 120 a round of 150 gives
     * "150" and a round of 100 gives "120". Any other level returns the round score alone.
     */
    private String getHighscore(int level) {

        long yourScore = thisScore;

        switch (level) {
            case 0:

                if (yourScore > PlayerManager.getInstance(getContext())
                        .getScore()
                        .get("easy")) {
                    return String.valueOf(yourScore);
                } else {
                    return String.valueOf(PlayerManager.getInstance(getContext())
                            .getScore()
                            .get("easy"));
                }
            case 1:

                if (yourScore > PlayerManager.getInstance(getContext())
                        .getScore()
                        .get("moderate")) {
                    return String.valueOf(yourScore);
                } else {
                    return String.valueOf(PlayerManager.getInstance(getContext())
                            .getScore()
                            .get("moderate"));
                }
            case 2:
                if (yourScore > PlayerManager.getInstance(getContext())
                        .getScore()
                        .get("challenging")) {
                    return String.valueOf(yourScore);
                } else {
                    return String.valueOf(PlayerManager.getInstance(getContext())
                            .getScore()
                            .get("challenging"));
                }
            default:
                return String.valueOf(yourScore);
        }
    }

    /**
     * Chooses the ranking list for the level, with unknown levels falling back to easy, and fills
     * the player's own row before handing the list to the adapter.
     */
    private void setUpRanking(int level) {
        ArrayList<RankingManager.RankItem> rankingItems;
        switch (level) {
            case 0:
                rankingItems = RankingManager.getInstance().getRankingEasy();
                break;
            case 1:
                rankingItems = RankingManager.getInstance().getRankingModerate();
                break;
            case 2:
                rankingItems = RankingManager.getInstance().getRankingChallenging();
                break;
            default:
                rankingItems = RankingManager.getInstance().getRankingEasy();
        }

        // Defaults for a player not in the list: no position and this round's score.
        positionInRanking.setText("-");
        scoreInRanking.setText(String.valueOf(thisScore));

        // When the signed-in user's id matches an entry, the row shows its 1-based place with
        // suffix, so index 2 gives "3rd", along with "You" and the best score; a null id, meaning
        // no user, skips every match.
        String myId = FirebaseAuth.getInstance().getUid();
        for (RankingManager.RankItem rankItem : rankingItems) {
            if (myId != null && rankItem.getPlayerId().equals(myId)) {
                positionInRanking.setText(String.valueOf(
                        rankingItems.indexOf(rankItem) + 1 + getOrdinalFor(rankingItems.indexOf(rankItem) + 1)));
                nameInRanking.setText("You");
                scoreInRanking.setText(getHighscore(thisGameLevel));
            }
        }

        // The adapter gets the same list object, so its rows follow the list's order.
        rankingRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        rankingRecycler.setAdapter(new RankingAdapter(
                getContext(),
                this,
                rankingItems));
    }


    /**
     * Handles only request code 4242; grantResults is empty when the request is cancelled, which
     * falls into the refusal toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 4242:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendImage();
                } else {
                    Toast.makeText(
                            getActivity(),
                            "Application requires access to gallery",
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Shares a screenshot of the whole fragment view: the drawing cache is copied into a new
     * Bitmap, stored in MediaStore with a random UUID title and the description "ranking", and the
     * returned content URI is sent through a chooser.
     */
    private void sendImage() {
        ViewGroup containerView = (ViewGroup) getView();
        containerView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(containerView.getDrawingCache());

        String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
                bitmap,
                UUID.randomUUID().toString() + ".png",
                "ranking");

        // insertImage returns the stored image's URI as a String, which is parsed back for the
        // share intent.
        Uri uri = Uri.parse(path);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, "Share"));
    }

    /**
     * Binds each ranking entry to a row with its place, gamer name and score; the context and
     * fragment fields are stored but not read by the methods shown.
     */
    class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.RankingViewHolder> {

        Context context;
        ScoreFragment fragment;
        ArrayList<RankingManager.RankItem> list;


        public RankingAdapter(Context con, ScoreFragment sc, ArrayList<RankingManager.RankItem> list) {
            context = con;
            fragment = sc;
            this.list = list;
        }

        @NonNull
        @Override
        public RankingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.itemlist_ranking, parent, false);

            return new RankingViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RankingViewHolder holder, int position) {
            // position is 0-based, so the first row shows "1st" and the twelfth "12th".
            holder.position.setText(String.valueOf(position + 1 + getOrdinalFor(position + 1)));
            holder.userName.setText(list.get(position).getGamername());
            holder.score.setText(String.valueOf(list.get(position).getScore()));

        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Holds the three text views of one row so binding does not look them up again.
         */
        class RankingViewHolder extends RecyclerView.ViewHolder {

            TextView position;
            TextView userName;
            TextView score;

            public RankingViewHolder(View itemView) {
                super(itemView);
                position = (TextView) itemView.findViewById(R.id.txtPosition);
                userName = (TextView) itemView.findViewById(R.id.txtName);
                score = (TextView) itemView.findViewById(R.id.txtScore);
            }
        }

    }

    // Exposes a view's LinearLayout weight as an animatable "weight" property.
    public class ViewWeightAnimationWrapper {
        private View view;

        /**
         * Rejecting views outside a LinearLayout keeps the LayoutParams casts in setWeight and
         * getWeight valid.
         */
        public ViewWeightAnimationWrapper(View v) {
            if (!(v.getLayoutParams() instanceof LinearLayout.LayoutParams))
                throw new IllegalArgumentException("The view should have LinearLayout as parent");
            view = v;
        }

        /**
         * Changing the weight field alone does not move anything; requestLayout on the parent
         * makes the LinearLayout share the space again with the new weight.
         */
        public void setWeight(float weight) {
            ((LinearLayout.LayoutParams) view.getLayoutParams()).weight = weight;
            view.getParent().requestLayout();
        }

        public float getWeight() {
            return ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
        }

    }

    /**
     * Returns only the English suffix for a number, which callers append to its digits: 1 gives
     * "st", 2 "nd", 3 "rd", 4 and 0 give "th", 13 gives "th" and 22 gives "nd".
     */
    public static String getOrdinalFor(int cardinal) {
        String suffix = "th";

        // For 11 to 19, lastTwoDigits exceeds lastDigit by exactly 10, e.g. 112 gives 12 - 2 = 10
        // and "th", while 121 gives 21 - 1 = 20 and "st". A negative input gives a negative
        // lastDigit and so "th".
        int lastTwoDigits = cardinal % 100;
        int lastDigit = cardinal % 10;
        // 11 to 19 always take "th"
        if (lastTwoDigits - lastDigit == 10) {
            return suffix;
        }
        switch (lastDigit) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return suffix;
        }
    }
}
