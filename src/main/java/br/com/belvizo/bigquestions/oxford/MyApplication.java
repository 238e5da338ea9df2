package br.com.belvizo.bigquestions.oxford;

import android.app.Application;
import android.content.Context;

import br.com.belvizo.bigquestions.oxford.helpers.AchievementManager;
import br.com.belvizo.bigquestions.oxford.helpers.PlayerManager;

/**
 * Keeps the application context for the helpers and the player's data policy answer. The answer
 * has its own preferences file, so a logout, which clears the package-named preferences, keeps it.
 */
public class MyApplication extends Application {

    private static final String DATA_POLICY_PREFERENCES = "br.com.belvizo.bigquestions.datapolicy";
    private static final String AGREED_WITH_DATA_POLICY = "agreedWithDataPolicy";

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean getIfAgreedWithDataPolicy() {
        return context.getSharedPreferences(DATA_POLICY_PREFERENCES, Context.MODE_PRIVATE).getBoolean(AGREED_WITH_DATA_POLICY, false);
    }

    public static void setIfAgreedWithDataPolicy(boolean agreed) {
        context.getSharedPreferences(DATA_POLICY_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(AGREED_WITH_DATA_POLICY, agreed).apply();
    }

    /**
     * Loads the signed-in player's data and achievements.
     */
    public static void initUserManagers() {
        PlayerManager.getInstance(context).onLogin();
        AchievementManager.getInstance().onLogin();
    }
}
