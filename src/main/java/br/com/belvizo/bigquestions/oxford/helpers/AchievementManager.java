/*
 * Keeps the player's achievements: the constructor builds the list from the bundled
 * achievements.json asset, then reads the signed-in user's Firebase achievements node and marks
 * the entries it holds as true. During play, saveAchievementParameter raises a per-key counter in
 * SharedPreferences and hands the new count to checkIfReachedAchievement. That method unlocks
 * every threshold just crossed, writes those achievements back to Firebase and queues them for
 * display. The UI reads and then clears that queue through hasAchievementsToShow,
 * getAchievementsToShow and clearAchievementsToShowList. onLogOut wipes counters and relocks
 * everything, and onLogin reads the remote flags again.
 */
package br.com.belvizo.bigquestions.oxford.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import br.com.belvizo.bigquestions.oxford.MyApplication;
import br.com.belvizo.bigquestions.oxford.fragments.InfoFragment;
import br.com.belvizo.bigquestions.oxford.models.Achievement;
import br.com.belvizo.bigquestions.oxford.models.Topic;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AchievementManager {

    /**
     * Created eagerly when the class loads, so MyApplication.getContext() must already return a
     * context at that point; the constructor reads preferences and assets with it.
     */
    private static AchievementManager ourInstance = new AchievementManager();
    private FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
    private DatabaseReference dbRef = mDatabase.getReference();

    /**
     * Master list in asset order: all rounds entries, then topics, questions and levels.
     * getAchievements hands out this same list, not a copy.
     */
    private ArrayList<Achievement> achievements = new ArrayList<>();
    /**
     * Achievements unlocked since the last clearAchievementsToShowList. An entry is only added at
     * the moment it goes from locked to unlocked, so it is not queued twice unless it is relocked.
     */
    private ArrayList<Achievement> achievementsToShowToUser = new ArrayList<>();
    /**
     * Holds the progress counters; onLogOut clears this whole file.
     */
    private SharedPreferences preferences;

    /**
     * The single listener told when remote flags arrive; it stays null until setInfoFragment is
     * called.
     */
    InfoFragment infoFragment;

    /**
     * These strings serve both as Achievement type tags and as switch cases; rounds, questions and
     * levels also serve as counter keys.
     */
    public static final String TYPE_ROUNDS = "rounds";
    public static final String TYPE_TOPICS = "topics";
    public static final String TYPE_QUESTIONS = "questions";
    public static final String TYPE_LEVELS = "levels";


    public static AchievementManager getInstance() {
        return ourInstance;
    }

    private AchievementManager() {

        preferences = MyApplication.getContext().getSharedPreferences(MyApplication.getContext().getPackageName(), Context.MODE_PRIVATE);

        // Order matters: the Firebase callback walks the achievements list, so parseJson must fill
        // it first. The remote result arrives later and asynchronously.
        parseJson();
        getFirebaseDatabaseData();
    }

    /**
     * Only marks entries as unlocked, so it depends on onLogOut having relocked the previous
     * player's entries.
     */
    public void onLogin() {
        getFirebaseDatabaseData();
    }

    public ArrayList<Achievement> getAchievements () {
        return achievements;
    }

    public void setInfoFragment(InfoFragment infoFragment) {
        this.infoFragment = infoFragment;
    }

    /**
     * Makes one read of users_data/<uid>/achievements, keyed by each achievement's relationship
     * string. It does nothing when no user is signed in, and it never relocks an entry.
     */
    public void getFirebaseDatabaseData() {
        final String userUid = FirebaseAuth.getInstance().getUid();
        if (userUid != null) {
            dbRef.child("users_data").child(userUid).child("achievements").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot achievementsBD) {
                    if (achievementsBD.exists()) {
                        for (Achievement achievementTemp:achievements) {
                            if (achievementsBD.child(achievementTemp.getRelationship()).exists()) {
                                // The stored value is unboxed as a Boolean, so each child is
                                // expected to hold true or false; a false child leaves the entry
                                // as it was.
                                if ((boolean) achievementsBD.child(achievementTemp.getRelationship()).getValue()) {
                                    achievementTemp.setUnlocked(true);
                                }
                            }
                        }
                        // Listeners are notified only when the node exists; a user with no stored
                        // achievements triggers no callback.
                        notifyListeners();
                    }
                }

                // On a failed read nothing is unlocked and no listener is notified.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }

    }
    

    /**
     * Any exception thrown by the fragment's refresh is printed and swallowed.
     */
    public void notifyListeners() {


        if (infoFragment != null) {
            try {
                infoFragment.notifyAchievements();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sets users_data/<uid>/achievements/<relationship> to true for each entry. The signed-in
     * check uses FirebaseAuth, while the uid in the path comes from PlayerManager's current user.
     */
    public void updateReachedAchievementInFirebase(ArrayList<Achievement> achievementsList) {
        for (Achievement achievementTemp:achievementsList
                ) {
            String achievementRelationship = achievementTemp.getRelationship();
            String curruserID = FirebaseAuth.getInstance().getUid();
            if (curruserID != null) {
                dbRef.child("users_data").child(PlayerManager.getInstance(MyApplication.getContext()).getCurrentUser().getUid()).child("achievements").child(achievementRelationship).setValue(true);
            }
        }

    }

    /**
     * Reads the four arrays in a fixed order and tags each entry with the type of the array it
     * came from. The list is appended to without being cleared, so a second call would duplicate
     * every achievement. A missing key, a bad value or a null asset string throws into the catch,
     * which keeps whatever entries were already added.
     */
    public void parseJson() {
        try {
            JSONObject obj = new JSONObject(loadJSONFromAsset());

            JSONArray m_jArry = obj.getJSONArray("rounds");

            for (int i = 0; i < m_jArry.length(); i++) {
                Achievement achievement = new Achievement(m_jArry.getJSONObject(i).getInt("order"),
                        m_jArry.getJSONObject(i).getString("relationship"),
                        m_jArry.getJSONObject(i).getString("badge"),
                        m_jArry.getJSONObject(i).getString("description"),
                        m_jArry.getJSONObject(i).getString("description_locked"),
                        m_jArry.getJSONObject(i).getInt("parameter"),
                        TYPE_ROUNDS, false);

                achievements.add(achievement);

            }

            m_jArry = obj.getJSONArray("topics");

            for (int i = 0; i < m_jArry.length(); i++) {
                Achievement achievement = new Achievement(m_jArry.getJSONObject(i).getInt("order"),
                        m_jArry.getJSONObject(i).getString("relationship"),
                        m_jArry.getJSONObject(i).getString("badge"),
                        m_jArry.getJSONObject(i).getString("description"),
                        m_jArry.getJSONObject(i).getString("description_locked"),
                        m_jArry.getJSONObject(i).getInt("parameter"),
                        TYPE_TOPICS, false);

                achievements.add(achievement);

            }
            m_jArry = obj.getJSONArray("questions");

            for (int i = 0; i < m_jArry.length(); i++) {
                Achievement achievement = new Achievement(m_jArry.getJSONObject(i).getInt("order"),
                        m_jArry.getJSONObject(i).getString("relationship"),
                        m_jArry.getJSONObject(i).getString("badge"),
                        m_jArry.getJSONObject(i).getString("description"),
                        m_jArry.getJSONObject(i).getString("description_locked"),
                        m_jArry.getJSONObject(i).getInt("parameter"),
                        TYPE_QUESTIONS, false);

                achievements.add(achievement);

            }
            m_jArry = obj.getJSONArray("levels");

            for (int i = 0; i < m_jArry.length(); i++) {
                Achievement achievement = new Achievement(m_jArry.getJSONObject(i).getInt("order"),
                        m_jArry.getJSONObject(i).getString("relationship"),
                        m_jArry.getJSONObject(i).getString("badge"),
                        m_jArry.getJSONObject(i).getString("description"),
                        m_jArry.getJSONObject(i).getString("description_locked"),
                        m_jArry.getJSONObject(i).getInt("parameter"),
                        TYPE_LEVELS, false);

                achievements.add(achievement);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the buffer with available() and fills it with a single read, then decodes it as UTF-8.
     * It returns null on IOException.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = MyApplication.getContext().getAssets().open("achievements.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * Picks the counter key: the type name for rounds, questions and levels, and the raw topic
     * title for topics. For example, finishing a second round reads 1 under "rounds", stores 2 and
     * calls checkIfReachedAchievement("rounds", 2, topic).
     */
    public void saveAchievementParameter(String type, @Nullable Topic topic) {

        String key = "";
        switch (type) {
            case TYPE_ROUNDS:
                key = "rounds";
                break;

            case TYPE_TOPICS:
                if (topic != null) {
                    key = topic.getTitle();
                }
                break;

            case TYPE_QUESTIONS:
                key = "questions";
                break;

            case TYPE_LEVELS:
                key = "levels";
                break;
        }

        int count = preferences.getInt(key, 0);
        count++;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt (key, count); // value to store
        // commit writes synchronously, so the stored count matches the value checked just below.
        editor.commit();

        checkIfReachedAchievement(type, count, topic);
    }

    /**
     * Unlocks every still-locked achievement whose parameter is at most value. In the rounds,
     * questions and levels cases the match is by type. With rounds thresholds of 1, 5 and 10 and a
     * value of 5, the first two unlock if they are still locked, so one call can unlock several
     * achievements.
     */
    public void checkIfReachedAchievement(String type, int value, @Nullable Topic topic) {

        ArrayList<Achievement> reachedAchievementsList = new ArrayList<>();

        switch (type) {
            case TYPE_ROUNDS:

                for (Achievement achievementTemp : achievements) {
                    if (achievementTemp.getType().equals(type)) {
                        if (value >= achievementTemp.getParameter()) {
                            if (!achievementTemp.isUnlocked()) {
                                achievementTemp.setUnlocked(true);
                                reachedAchievementsList.add(achievementTemp);
                            }
                        }
                    }
                }
                break;

            case TYPE_TOPICS:

                for (Achievement achievementTemp : achievements) {
                    // A topic matches by relationship equal to its title lowercased with spaces
                    // removed, so "Free Will" matches "freewill". This branch needs a non-null
                    // topic.
                    if (achievementTemp.getRelationship().equals(topic.getTitle().toLowerCase().replace(" ", ""))) {
                        if (value >= achievementTemp.getParameter()) {
                            if (!achievementTemp.isUnlocked()) {
                                achievementTemp.setUnlocked(true);
                                reachedAchievementsList.add(achievementTemp);
                            }
                        }
                    }
                }
                break;

            case TYPE_QUESTIONS:

                for (Achievement achievementTemp : achievements) {
                    if (achievementTemp.getType().equals(type)) {
                        if (value >= achievementTemp.getParameter()) {
                            if (!achievementTemp.isUnlocked()) {
                                achievementTemp.setUnlocked(true);
                                reachedAchievementsList.add(achievementTemp);
                            }
                        }
                    }
                }
                break;

            case TYPE_LEVELS:

                for (Achievement achievementTemp : achievements) {
                    if (achievementTemp.getType().equals(type)) {
                        if (value >= achievementTemp.getParameter()) {
                            if (!achievementTemp.isUnlocked()) {
                                achievementTemp.setUnlocked(true);
                                reachedAchievementsList.add(achievementTemp);
                            }
                        }
                    }
                }
                break;
        }

        // Logs the count with the type string as the tag.
        Log.i(type, "  " + String.valueOf(value));

        // Only newly unlocked entries get here: they are pushed to Firebase and appended to the
        // display queue.
        if (reachedAchievementsList.size() > 0) {

            updateReachedAchievementInFirebase(reachedAchievementsList);

            achievementsToShowToUser.addAll(reachedAchievementsList);

        }

        // Clearing does not touch the queue, because addAll copied the references and the Firebase
        // loop has already finished.
        reachedAchievementsList.clear();
    }

    public boolean hasAchievementsToShow() {
        return (achievementsToShowToUser.size() > 0);
    }

    /**
     * Returns a copy, so callers can iterate it while clearAchievementsToShowList empties the
     * queue.
     */
    public ArrayList<Achievement> getAchievementsToShow() {
        return new ArrayList<>(achievementsToShowToUser);
    }

    public void clearAchievementsToShowList() {
        achievementsToShowToUser.clear();
    }

    public void onLogOut() {
        // Clears every key in the preferences file, which resets all counters to 0.
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();

        clearAchievementsToShowList();
        // Locked until the next player's own are read (getFirebaseDatabaseData only unlocks).
        for (Achievement achievement : achievements) {
            achievement.setUnlocked(false);
        }
    }
}
