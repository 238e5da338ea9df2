package br.com.belvizo.bigquestions.oxford.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.fragments.AchievementFragment;
import br.com.belvizo.bigquestions.oxford.fragments.GameFragment;
import br.com.belvizo.bigquestions.oxford.fragments.HomeStartFragment;
import br.com.belvizo.bigquestions.oxford.fragments.MultiplayerGameFragment;
import br.com.belvizo.bigquestions.oxford.fragments.MultiplayerTutorialPage;
import br.com.belvizo.bigquestions.oxford.fragments.OnboardFragment;
import br.com.belvizo.bigquestions.oxford.fragments.ShopFragment;
import br.com.belvizo.bigquestions.oxford.fragments.SpinFragment;
import br.com.belvizo.bigquestions.oxford.helpers.AudioHelper;
import br.com.belvizo.bigquestions.oxford.helpers.FirebaseDatabaseManager;
import br.com.belvizo.bigquestions.oxford.helpers.subscription.ZUSubscriptionManager;
import br.com.belvizo.bigquestions.oxford.models.Achievement;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Hosts every screen: the current one in frag_container, onboarding over it in
 * onboard_container, the multiplayer tutorial in tutorial_pager and achievement cards in
 * achievements_container. The curtain closes over the screen between rounds and questions.
 */
public class MainActivity extends AppCompatActivity {

    private static final int CURTAIN_DURATION = 500;
    private static final String TUTORIAL_PREFERENCES = "br.com.belvizo.bigquestions.tutorial";
    private static final String TUTORIAL_SHOWED = "multiplayerTutorialShowed";

    /**
     * Set by SpinFragment when the tutorial opens before a multiplayer game; closing the tutorial
     * then starts the game.
     */
    public static boolean startGameAfterTutorial;

    public IInAppBillingService mService;

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    private View leftCurtain, rightCurtain, curtainContainer;
    private TextView questionIndicator;
    private ViewPager tutorialPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        leftCurtain = findViewById(R.id.left_curtain);
        rightCurtain = findViewById(R.id.right_curtain);
        curtainContainer = findViewById(R.id.curtain_container);
        questionIndicator = (TextView) findViewById(R.id.question_indicator);
        tutorialPager = (ViewPager) findViewById(R.id.tutorial_pager);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioHelper.getInstance(MainActivity.this).playAudio(R.raw.btn_back);
                onBackPressed();
            }
        });

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        if (savedInstanceState == null) {
            // The subscription's expiry is checked at each start: a signed-in player's as after a
            // login, otherwise from the last payment and the period.
            if (FirebaseAuth.getInstance().getUid() != null) {
                restore();
            } else {
                ZUSubscriptionManager.getInstance().validateActiveSubscriptions();
            }

            // Onboarding shows until it was closed once; OnboardPage sets "OnboardShowed".
            if (getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean("OnboardShowed", false)) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frag_container, new HomeStartFragment(), "home")
                        .commit();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.onboard_container, new OnboardFragment(), "onboard")
                        .commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The rounds stop the music themselves and play it again when they end.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.frag_container);
        if (!(current instanceof GameFragment) && !(current instanceof MultiplayerGameFragment)) {
            AudioHelper.getInstance(this).playAudioBg();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AudioHelper.getInstance(this).stopAudioBg();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    /**
     * Back from the player (key or back button) first closes a parental gate, as tapping outside
     * it does. Only here: the shop calls backButtonPressed from inside a passed gate to close.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.frag_container);
        Fragment parental = current == null ? null : current.getChildFragmentManager().findFragmentByTag("parental");
        if (parental != null && parental.isAdded()) {
            current.getChildFragmentManager().beginTransaction().remove(parental).commitAllowingStateLoss();
            findViewById(R.id.back_button).setVisibility(View.VISIBLE);
            return;
        }
        backButtonPressed();
    }

    /**
     * Leaves what is shown on top: an achievement card, the tutorial, onboarding opened from
     * home (to home), then the current screen (the shop back to the wheel, a round pauses while it can,
     * choosing a player leaves the game, anything else goes home).
     */
    public void backButtonPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment achievement = fragmentManager.findFragmentById(R.id.achievements_container);
        if (achievement != null) {
            closeAchievementFragment(achievement);
            return;
        }

        if (tutorialPager.getVisibility() == View.VISIBLE) {
            closeMultiplayerTutorial();
            return;
        }

        Fragment onboard = fragmentManager.findFragmentById(R.id.onboard_container);
        if (onboard != null) {
            if (((OnboardFragment) onboard).isComingFromHome()) {
                // Ends on home, as onboarding's own back arrow does (the screen under it may be a
                // profile that a logout left).
                fragmentManager.beginTransaction().remove(onboard).commitAllowingStateLoss();
                goHome();
            } else {
                finish();
            }
            return;
        }

        Fragment current = fragmentManager.findFragmentById(R.id.frag_container);
        if (current == null || current instanceof HomeStartFragment) {
            finish();
            return;
        }

        if (current instanceof GameFragment) {
            if (GameFragment.canPause) {
                ((GameFragment) current).onPauseGame();
            }
        } else if (current instanceof MultiplayerGameFragment) {
            if (MultiplayerGameFragment.canPause) {
                ((MultiplayerGameFragment) current).onPauseGame();
            } else if (MultiplayerGameFragment.gameState == MultiplayerGameFragment.STATE_CHOOSING_PLAYER
                    || MultiplayerGameFragment.gameState == MultiplayerGameFragment.STATE_PLAYER_CHOOSED) {
                goHome();
            }
        } else if (current instanceof ShopFragment) {
            // The shop was added to the back stack over the wheel.
            fragmentManager.popBackStack();
        } else {
            goHome();
        }
    }

    /**
     * Closes the shop as back does (ShopFragment calls it when the subscription is already owned).
     */
    public void onClickClose(View view) {
        backButtonPressed();
    }

    private void goHome() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.frag_container, new HomeStartFragment(), "home")
                .commitAllowingStateLoss();
    }

    /**
     * Opens onboarding at its login choice page, over the current screen.
     */
    public void openOnboardFromHome() {
        OnboardFragment onboardFragment = new OnboardFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("goToLogin", true);
        bundle.putBoolean("isComingFromHome", true);
        onboardFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.onboard_container, onboardFragment, "onboard")
                .commitAllowingStateLoss();
    }

    /**
     * Reads the signed-in player's subscription expiry, then turns the subscription on or off.
     */
    public void restore() {
        FirebaseDatabaseManager.getInstance().readFromDb(new Runnable() {
            @Override
            public void run() {
                ZUSubscriptionManager.getInstance().validateSubscriptions();
            }
        });
    }

    public void closeCurtain() {
        // An open curtain is hidden with its halves off screen; they are put there before showing it.
        if (curtainContainer.getVisibility() != View.VISIBLE) {
            leftCurtain.setTranslationX(-leftCurtain.getWidth());
            rightCurtain.setTranslationX(rightCurtain.getWidth());
            curtainContainer.setVisibility(View.VISIBLE);
        }
        leftCurtain.animate().translationX(0).setDuration(CURTAIN_DURATION);
        rightCurtain.animate().translationX(0).setDuration(CURTAIN_DURATION);
    }

    public void openCurtain() {
        questionIndicator.setVisibility(View.GONE);
        leftCurtain.animate().translationX(-leftCurtain.getWidth()).setDuration(CURTAIN_DURATION);
        rightCurtain.animate().translationX(rightCurtain.getWidth()).setDuration(CURTAIN_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        curtainContainer.setVisibility(View.INVISIBLE);
                    }
                });
    }

    /**
     * Shows "Question n of total" on the closed curtain until it opens.
     */
    public void showQuestionIndicator(int questionNumber, int totalQuestions) {
        questionIndicator.setText(getString(R.string.question_indicator, questionNumber, totalQuestions));
        questionIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the achievement's card over the screen. Cards opened together stack; back closes the
     * top one.
     */
    public void openAchievementFragment(Achievement achievement) {
        AchievementFragment fragment = new AchievementFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("achievement", achievement);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.achievements_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * After the last card the round goes on where it waited for the cards.
     */
    private void closeAchievementFragment(Fragment achievement) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().remove(achievement).commitNowAllowingStateLoss();

        if (fragmentManager.findFragmentById(R.id.achievements_container) == null) {
            Fragment current = fragmentManager.findFragmentById(R.id.frag_container);
            if (current instanceof GameFragment) {
                if (GameFragment.waitingForAchievementsToContinue) {
                    ((GameFragment) current).continueAfterQuestionAnswered(0);
                } else if (GameFragment.waitingForAchievementsToGameOver) {
                    ((GameFragment) current).showScoreFragment();
                }
            }
        }
    }

    /**
     * True until the multiplayer tutorial has been opened once.
     */
    public boolean checkIfIsFirstTime() {
        return !getTutorialPreferences().getBoolean(TUTORIAL_SHOWED, false);
    }

    public void resetMultiplayerTutorialPreferences() {
        getTutorialPreferences().edit().remove(TUTORIAL_SHOWED).apply();
    }

    private SharedPreferences getTutorialPreferences() {
        return getSharedPreferences(TUTORIAL_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Shows the tutorial's pages in a pager over the screen.
     */
    public void openMultiplayerTutorial() {
        getTutorialPreferences().edit().putBoolean(TUTORIAL_SHOWED, true).apply();
        tutorialPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return MultiplayerTutorialPage.Companion.newInstance(position);
            }

            @Override
            public int getCount() {
                return MultiplayerTutorialPage.Companion.getPAGES().size();
            }
        });
        tutorialPager.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the tutorial, then starts the waiting multiplayer game or opens the curtain on the
     * wheel again.
     */
    public void closeMultiplayerTutorial() {
        tutorialPager.setVisibility(View.GONE);
        tutorialPager.setAdapter(null);

        Fragment current = getSupportFragmentManager().findFragmentById(R.id.frag_container);
        if (startGameAfterTutorial && current instanceof SpinFragment) {
            ((SpinFragment) current).startMultiplayerGame();
        } else {
            openCurtain();
        }
    }
}
