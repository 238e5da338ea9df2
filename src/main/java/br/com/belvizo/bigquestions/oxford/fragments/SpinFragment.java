/*
 * Shows a wheel of topics for one game level, lets the player drag or fling it, and starts a
 * single-player or multiplayer game on the topic under the pointer. onViewCreated loads the
 * level's topics and puts them in slice order, and onResume attaches a shared wheel view and
 * installs the touch handling. Flings go through GestureListener to spinTheWheel, while drags
 * rotate the wheel directly. Both paths turn the wheel's degrees into a slice index, show that
 * title, set chosenTopic and switch the start and unlock buttons through checkIsUnlocked.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.activities.MainActivity;
import br.com.belvizo.bigquestions.oxford.activities.SplashActivity;
import br.com.belvizo.bigquestions.oxford.helpers.AudioHelper;
import br.com.belvizo.bigquestions.oxford.helpers.PlayerManager;
import br.com.belvizo.bigquestions.oxford.helpers.QuestionManager;
import br.com.belvizo.bigquestions.oxford.helpers.subscription.ZUSubscriptionManager;
import br.com.belvizo.bigquestions.oxford.models.Topic;
import br.com.belvizo.bigquestions.oxford.views.CustomWheelView;

import java.util.ArrayList;

/**
 * Reads its level, player count and multiplayer round from the arguments bundle, so it must be
 * given arguments before it is shown.
 */
public class SpinFragment extends Fragment {

    /**
     * Minimum travel in pixels along one axis for a fling to count as a spin, compared with raw
     * MotionEvent coordinate differences in GestureListener.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * Minimum fling speed on the same axis, in pixels per second as reported by GestureDetector.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Argument keys read in onCreateView; a missing key falls back to level 0, one player and
     * round 1.
     */
    public static final String NUMBER_OF_PLAYERS = "num_players";
    public static final String GAME_LEVEL = "GAME_LEVEL";
    public static final String ROUND_MULTIPLAYER = "roundMultiplayer";

    /**
     * numPlayers above 1 switches the screen to multiplayer mode.
     */
    private int gamelevel, multiplayerRound, numPlayers;

    /**
     * Topics in wheel-slice order, so slice index i maps to topics.get(i).
     */
    private ArrayList<Topic> topics;

    private TextView painel;
    private TextView startButton, unlockButton;

    /**
     * Degrees spanned by one slice of the current level's wheel; every degrees-to-index conversion
     * divides by it.
     */
    private float wheelPieceAngle;

    /**
     * Topic under the pointer after the last drag or finished spin; it stays null until the wheel
     * has moved, and neither button acts while it is null.
     */
    private Topic chosenTopic;

    private CustomWheelView wheel;

    /**
     * Spins whose main timer is still running; a fling during a spin adds another, and the result
     * is only settled when the count returns to zero.
     */
    private int activeTimers;

    public static final String ROUND = "round";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spin, null, false);
        // The back button lives in the activity layout, and onStop hides it again, so each view
        // creation shows it.
        getActivity().findViewById(R.id.back_button).setVisibility(View.VISIBLE);

        this.gamelevel = getArguments().getInt(GAME_LEVEL, 0);
        this.numPlayers = getArguments().getInt(NUMBER_OF_PLAYERS, 1);
        this.multiplayerRound = getArguments().getInt(ROUND_MULTIPLAYER, 1);

        startButton = view.findViewById(R.id.spin_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignored until a topic is chosen and while any spin runs, so the game cannot
                // start on a topic that is still changing.
                if (chosenTopic != null && activeTimers == 0) {
                    AudioHelper.getInstance(getActivity()).playAudio(R.raw.bg_navmenu_finale1);
                    ((MainActivity) getActivity()).closeCurtain();

                    // The 600 ms delay lets the curtain close before the fragment is swapped.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A second tap's start finds this screen already replaced.
                            if (!isAdded()) return;

                            if (numPlayers > 1) {
                                // On a first-time multiplayer start the tutorial opens instead and
                                // MainActivity.startGameAfterTutorial is set, which
                                // startMultiplayerGame clears again; otherwise the game starts at
                                // once.
                                if (((MainActivity) getActivity()).checkIfIsFirstTime()) {
                                    // A further 500 ms passes before the tutorial opens and the
                                    // background music stops.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((MainActivity) getActivity()).openMultiplayerTutorial();
                                            AudioHelper.getInstance(getActivity()).stopAudioBg();
                                        }
                                    }, 500);
                                    MainActivity.startGameAfterTutorial = true;
                                } else {
                                    startMultiplayerGame();
                                }
                            } else {
                                // The single-player game gets the topic, player count and level;
                                // the multiplayer round is not passed on this path.
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("topic", chosenTopic);
                                bundle.putSerializable("numPlayers", numPlayers);
                                bundle.putSerializable(GAME_LEVEL, gamelevel);
                                GameFragment gameFragment = new GameFragment();
                                gameFragment.setArguments(bundle);
                                // commitAllowingStateLoss lets the swap go ahead even if the
                                // delayed callback runs after the activity state was saved.
                                getActivity()
                                        .getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.frag_container, gameFragment, "single")
                                        .commitAllowingStateLoss();
                            }
                        }
                    }, 600);
                }
            }
        });

        unlockButton = view.findViewById(R.id.unlock_button);
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Made visible only for locked slices by checkIsUnlocked; it opens the shop after
                // the same curtain close.
                if (chosenTopic != null) {
                    AudioHelper.getInstance(getActivity()).playAudio(R.raw.btn_forward);
                    ((MainActivity) getActivity()).closeCurtain();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Added to the back stack, so back returns to this screen, whose view
                            // is then rebuilt through onCreateView.
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .addToBackStack("shop")
                                    .replace(R.id.frag_container, new ShopFragment(), "shop")
                                    .commitAllowingStateLoss();

                            // Once the shop is in place, the back button is shown again and the
                            // curtain reopens on it.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().findViewById(R.id.back_button).setVisibility(View.VISIBLE);
                                    ((MainActivity) getActivity()).openCurtain();
                                }
                            }, 100);
                        }
                    }, 1000);
                }
            }
        });
        // Slice widths match the counts of names in orderArrayToMatchWheel: 11 × 32.75 ≈ 360 for
        // level 0, 12 × 30 = 360 for level 1, 13 × 27.7 ≈ 360 for level 2. Any other level uses 30
        // like level 1.
        switch (gamelevel) {
            case 0:
                wheelPieceAngle = 32.75f;
                break;
            case 2:
                wheelPieceAngle = 27.7f;
                break;
            case 1:
            default:
                wheelPieceAngle = 30;
                break;
        }

        painel = view.findViewById(R.id.painel);

        final TextView rodada = view.findViewById(R.id.round_counter);
        // Multiplayer shows a fixed label and reveals the tutorial button; single player shows the
        // round kept by PlayerManager.
        if (numPlayers > 1) {
            rodada.setText("New Game");
            view.findViewById(br.com.belvizo.oxford.bigquestions.R.id.btnTutorial).setVisibility(View.VISIBLE);
        } else {
            rodada.setText("ROUND " + PlayerManager.getInstance(getActivity()).getCurrentRound());
        }

        // The listener is set in both modes, but code only makes the button visible in
        // multiplayer.
        view.findViewById(br.com.belvizo.oxford.bigquestions.R.id.btnTutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioHelper.getInstance(getActivity()).playAudio(R.raw.btn_forward);
                ((MainActivity) getActivity()).closeCurtain();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).openMultiplayerTutorial();
                    }
                }, 600);
            }
        });
        return view;
    }

    /**
     * Starts the multiplayer game on chosenTopic; unlike the single-player path it also passes the
     * multiplayer round, and it clears the tutorial flag set by the start button.
     */
    public void startMultiplayerGame() {
        MainActivity.startGameAfterTutorial = false;
        Bundle bundle = new Bundle();
        bundle.putSerializable("topic", chosenTopic);
        bundle.putSerializable("numPlayers", numPlayers);
        bundle.putSerializable(GAME_LEVEL, gamelevel);
        bundle.putSerializable(ROUND_MULTIPLAYER, multiplayerRound);

        MultiplayerGameFragment multiplayerGameFragment = new MultiplayerGameFragment();
        multiplayerGameFragment.setArguments(bundle);
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frag_container, multiplayerGameFragment, "multi")
                .commitAllowingStateLoss();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The level's topics come from QuestionManager and are reordered in place to follow the
        // wheel.
        topics = QuestionManager.getInstance(getActivity()).getTopicsWithGameLevel(gamelevel);

        orderArrayToMatchWheel();

        // Pads the list to 12 entries. Since i and topics.size() grow together, i - topics.size()
        // stays 0, so each added entry is the first topic: with 11 topics, one copy of
        // topics.get(0) is appended.
        if (topics.size() < 12) {
            for (int i = topics.size(); i < 12; i++) {
                topics.add(topics.get(i - topics.size()));
            }
        }
    }

    /**
     * Rebuilds topics in the order their titles appear on the wheel for the current level. Each
     * name takes the first topic whose title matches exactly; names with no match are skipped,
     * topics not named are dropped, and a level outside 0 to 2 leaves the name array empty, so the
     * list ends up empty.
     */
    public void orderArrayToMatchWheel() {
        String[] wheelTopics = new String[0];
        switch (gamelevel) {
            case 0:
                wheelTopics = new String[]{"Things", "Animals", "School", "People", "Food and Drink", "Numbers", "Home", "Free Time", "Colours", "Time", "Lucky Dip"};
                break;
            case 1:
                wheelTopics = new String[]{"Free Time", "Lucky Dip", "Travel", "Numbers", "Time", "People", "Food and Drink", "Home", "Colours", "Health", "Animals", "Technology",};
                break;
            case 2:
                wheelTopics = new String[]{"Free Time", "Time", "Food and Drink", "Environment", "Lucky Dip", "Science", "Animals", "Travel", "People", "Home", "Numbers", "Colours", "Technology"};
                break;
        }
        ArrayList<Topic> ordemTopics = new ArrayList<>();

        for (int i = 0; i < wheelTopics.length; i++) {
            for (Topic t : topics) {
                if (t.getTitle().equals(wheelTopics[i])) {
                    ordemTopics.add(t);
                    break;
                }
            }
        }

        // Clearing and refilling keeps the same list object rather than assigning a new one.
        topics.clear();
        topics.addAll(ordemTopics);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted, so it runs on a later pass of the main loop after onResume returns.
        getView().post(new Runnable() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public void run() {
                // Runs before the shared wheel for this level is read from SplashActivity's static
                // fields.
                SplashActivity.checkAndReloadMissingWhell();
                switch (gamelevel) {
                    case 0:
                        wheel = SplashActivity.wheelEasy;
                        break;
                    case 1:
                        wheel = SplashActivity.wheelModerate;
                        break;
                    case 2:
                        wheel = SplashActivity.wheelChallenging;
                        break;
                    default:
                        wheel = SplashActivity.wheelModerate;
                        break;
                }
                FrameLayout wheelArea = getView().findViewById(R.id.wheel_container);
                // The wheel views are shared statics from SplashActivity, and a view can have only
                // one parent. onStop removes the wheel, and a resume without a stop finds it here.
                wheelArea.removeView(wheel);
                wheelArea.addView(wheel);

                // Every touch event goes to the detector so a fling can be recognised;
                // GestureListener then starts the spin.
                final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());

                wheel.setOnTouchListener(new View.OnTouchListener() {

                    // Last touch point, used as the start of the next rotation step.
                    float x0 = 0, y0 = 0;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean retorno = gestureDetector.onTouchEvent(event);

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            x0 = event.getX();
                            y0 = event.getY();
                        } else {
                            // When the detector reports a fling on this event, the spin is already
                            // started and no drag step is applied.
                            if (retorno) {
                                return true;
                            }

                            // Rotation in degrees from the last point to the current one, around
                            // the point given by wheel.getX() and getY() plus half the wheel's
                            // size.
                            float diff = angleBetweenTwoPointsWithFixedPoint(x0, y0, event.getX(), event.getY(), wheel.getX() + wheel.getWidth() / 2, wheel.getY() + wheel.getHeight() / 2);
                            // Steps of 0.05 degrees or less are ignored, and the start point moves
                            // only when a step is applied, so slow drags still add up.
                            if (diff < -0.05f || diff > 0.05f) {
                                x0 = event.getX();
                                y0 = event.getY();
                                wheel.dragWheel(diff);

                                // Turns the wheel's degrees into the slice under the pointer. With
                                // 30° slices, degrees 100 gives 359 + 15 - 100 = 274, and 274 / 30
                                // gives index 9; degrees 10 is not past half a slice, so |10 - 15|
                                // = 5 gives index 0.
                                int degreeToVerify = 0;

                                if (wheel.degrees > wheelPieceAngle / 2) {
                                    int restoDeDegree = (int) (wheel.degrees) % 360;
                                    degreeToVerify = (int) (359 + wheelPieceAngle / 2 - restoDeDegree) % 360;
                                } else {
                                    degreeToVerify = (int) Math.abs(wheel.degrees - wheelPieceAngle / 2) % 360;
                                }

                                int indexTopic = (int) (degreeToVerify / wheelPieceAngle);
                                String lastTitleFromPainel = painel.getText().toString();
                                painel.setText(topics.get(indexTopic).getTitle());
                                checkIsUnlocked(indexTopic);

                                // The tick sound plays only when the title changed and the panel
                                // was not still showing the initial spin prompt.
                                if (!lastTitleFromPainel.equals(painel.getText()) && !lastTitleFromPainel.equals(getString(R.string.spintostart))) {
                                    AudioHelper.getInstance(getActivity()).playAudio(R.raw.wheel_sound);
                                }
                                chosenTopic = topics.get(indexTopic);
                            }
                        }
                        return true;
                    }
                });

                // Posted on the wheel so the hand hint starts after the wheel has been added.
                wheel.post(new Runnable() {
                    @Override
                    public void run() {
                        animateHand(0);
                    }
                });
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        ((FrameLayout) getView().findViewById(R.id.wheel_container)).removeView(wheel);
        // Hidden on leaving; onCreateView and the unlock flow's delayed callback show it again.
        getActivity().findViewById(R.id.back_button).setVisibility(View.GONE);
    }

    /**
     * Runs two timers of the same length: the first drives the wheel and settles the chosen topic,
     * and the second refreshes the panel and buttons every 48 ms while it turns. diffX only picks
     * the direction, and velocity sets the length.
     */
    public void spinTheWheel(final float diffX, float velocity) {

        // Duration is |velocity| divided by a dimension resource, so faster flings spin longer; if
        // that dimension resolved to 3, a 3000 px/s fling would last 1000 ms.
        final long duracao = (long) (Math.abs(velocity) / getResources().getDimension(R.dimen.wheel_spin_durantion));


        // Counted before the timers start, so the start button stays inactive until this spin's
        // onFinish.
        activeTimers++;
        CountDownTimer timer1 = new CountDownTimer(duracao, 2) {
            float lastDegrees;

            @Override
            public void onTick(long millisUntilFinished) {

                // Fraction of time left, in steps of 0.01 because the long division happens before
                // dividing by 100f. With 500 ms left of 1000 this gives 50, then 0.5, passed as
                // 0.5^2.4 ≈ 0.19, so the factor drops toward 0 faster than linearly.
                float percent = millisUntilFinished * 100 / duracao / 100f;
                // A negative diffX passes true, so its sign alone picks the direction.
                wheel.rodaARoda(diffX < 0, (float) Math.pow(percent, 2.4));
                // Plays a tick each time the wheel has moved at least one slice since the last
                // tick, measured from the half-slice offset.
                if (Math.abs(wheel.degrees - wheelPieceAngle / 2 - lastDegrees) >= wheelPieceAngle) {
                    AudioHelper.getInstance(getActivity()).playAudio(R.raw.wheel_sound);
                    lastDegrees = wheel.degrees - wheelPieceAngle / 2;
                }
            }

            @Override
            public void onFinish() {
                activeTimers--;

                // With overlapping spins only the last to finish picks the topic, using the same
                // degrees-to-index conversion as the drag handler.
                if (activeTimers == 0) {
                    int degreeToVerify = 0;

                    if (wheel.degrees > wheelPieceAngle / 2) {
                        int restoDeDegree = (int) (wheel.degrees) % 360;
                        degreeToVerify = (int) (359 + wheelPieceAngle / 2 - restoDeDegree) % 360;
                    } else {
                        degreeToVerify = (int) Math.abs(wheel.degrees - wheelPieceAngle / 2) % 360;
                    }

                    int indexTopic = (int) (degreeToVerify / wheelPieceAngle);
                    painel.setText(topics.get(indexTopic).getTitle());
                    checkIsUnlocked(indexTopic);

                    chosenTopic = topics.get(indexTopic);
                }
            }
        };

        // Updates only the panel and buttons, not chosenTopic, and leaves activeTimers alone.
        CountDownTimer timer2 = new CountDownTimer(duracao, 48) {
            @Override
            public void onTick(long millisUntilFinished) {
                int degreeToVerify = 0;

                if (wheel.degrees > wheelPieceAngle / 2) {
                    int restoDeDegree = (int) (wheel.degrees) % 360;
                    degreeToVerify = (int) (359 + wheelPieceAngle / 2 - restoDeDegree) % 360;
                } else {
                    degreeToVerify = (int) Math.abs(wheel.degrees - wheelPieceAngle / 2) % 360;
                }

                int indexTopic = (int) (degreeToVerify / wheelPieceAngle);
                painel.setText(topics.get(indexTopic).getTitle());
                checkIsUnlocked(indexTopic);

            }

            @Override
            public void onFinish() {
            }
        };

        timer1.start();
        timer2.start();
    }

    /**
     * Returns the angle of point1 minus the angle of point2, each taken with atan2 around the
     * fixed point, in degrees. With fixed (0,0), point1 (1,0) is at 0° and point2 (0,1) at 90°,
     * giving -90. Each atan2 lies in -180 to 180, so the result lies in -360 to 360.
     */
    public float angleBetweenTwoPointsWithFixedPoint(double point1X, double point1Y, double point2X, double point2Y, double fixedX, double fixedY) {
        double angle1 = Math.atan2(point1Y - fixedY, point1X - fixedX);
        double angle2 = Math.atan2(point2Y - fixedY, point2X - fixedX);
        return (float) (Math.toDegrees(angle1) - Math.toDegrees(angle2));
    }

    /**
     * Fades the hint hand to 0.2 alpha while sliding it two of its widths to the right over 1100
     * ms after a 400 ms delay, then hides it and returns it to its start. Any exception from
     * finding or animating the view is caught and dropped.
     */
    private void animateHand(final int tentativas) {
        try {
            final View hand = getView().findViewById(R.id.spin_hand);
            hand.animate()
                    .alpha(0.2f)
                    .translationX(hand.getWidth() * 2)
                    .setDuration(1100)
                    .setStartDelay(400)

                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            hand.setAlpha(0);
                            hand.setTranslationX(0);
                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * Without a subscription only slices 0 to 2 show the start button, and index 3 or above swaps
     * it for the unlock button; subscribers always get the start button.
     */
    public void checkIsUnlocked(int indexTopic) {
        if (!ZUSubscriptionManager.getInstance().isSubscribed()) {
            if (indexTopic >= 3) {
                startButton.setVisibility(View.INVISIBLE);
                unlockButton.setVisibility(View.VISIBLE);
            } else {
                startButton.setVisibility(View.VISIBLE);
                unlockButton.setVisibility(View.INVISIBLE);
            }
        } else {
            startButton.setVisibility(View.VISIBLE);
            unlockButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns flings into spinTheWheel calls. Horizontal checks come first, so a diagonal fling with
     * enough travel and speed on both axes counts as horizontal.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Both horizontal cases pass e1.x - e2.x: a leftward fling gives a positive value and
            // a rightward one a negative value, which spinTheWheel reads as the other direction.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                spinTheWheel(e1.getX() - e2.getX(), velocityX);
                return true;
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                spinTheWheel(e1.getX() - e2.getX(), velocityX);
                return true;
            } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                // For vertical flings the sign depends on which half of the wheel the fling began
                // in: an upward fling on the left half passes e2.y - e1.y < 0, like a rightward
                // fling, while on the right half it passes a positive value, like a leftward one.
                if (e1.getX() < wheel.getX() + wheel.getWidth() / 2) {
                    spinTheWheel(e2.getY() - e1.getY(), velocityY);
                } else {
                    spinTheWheel(e1.getY() - e2.getY(), velocityY);
                }
                return true;

            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                if (e1.getX() < wheel.getX() + wheel.getWidth() / 2) {
                    spinTheWheel(e2.getY() - e1.getY(), velocityY);
                } else {
                    spinTheWheel(e1.getY() - e2.getY(), velocityY);
                }
                return true;
            }
            // When neither axis has both enough travel and enough speed, false reaches the touch
            // listener, which then applies the event as a drag.
            return false;
        }
    }
}
