package br.com.belvizo.bigquestions.oxford.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

/**
 * This class handles the player informations
 */

public class PlayerManager {

    private static PlayerManager ourInstance;
    /**
     * Keys of the score map; every map built by getUserFromPreferences holds all three, which the
     * Long unboxing in the save methods relies on.
     */
    public static final String SCORE_MODERATE = "moderate";
    public static final String SCORE_EASY = "easy";
    public static final String SCORE_CHALLENGING = "challenging";

    private String gamerName;
    private long currentRound = 1;
    private HashMap<String, Long> score;
    private FirebaseDatabase mDatabase;
    private DatabaseReference dbRef;
    private SharedPreferences preferences;

    public static PlayerManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new PlayerManager(context);
        }
        return ourInstance;
    }

    private PlayerManager(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        mDatabase = FirebaseDatabase.getInstance();
        dbRef = mDatabase.getReference();
        getUserData();
    }

    public void onLogin() {
        getUserData();
    }

    /**
     * Each call registers a fresh set of four listeners alongside any from an earlier call, and
     * none are removed here; with no signed-in user only the preferences values are loaded.
     */
    private void getUserData() {
        final String mUserID = FirebaseAuth.getInstance().getUid();

        // Loading preferences first also replaces score with a new map, and the listener callbacks
        // read the field when they fire, so they write into the current map.
        getUserFromPreferences();

        if (mUserID != null) {
            dbRef.child("users_data").child(mUserID).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // In an existing record a missing name becomes "Player 1", while a missing
                        // currentround keeps the value already loaded from preferences.
                        gamerName = (String) dataSnapshot.child("gamername").getValue();

                        if (gamerName == null) {
                            gamerName = "Player 1";
                        }

                        if (dataSnapshot.child("currentround").getValue() != null) {
                            currentRound = (Long) dataSnapshot.child("currentround").getValue();
                        }

                        saveUserInPreferences();

                        Log.i("DATABASE", dataSnapshot.toString());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    databaseError.toException().printStackTrace();
                }
            });

            dbRef.child("ranking_challenging").child(mUserID).child("score").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // Scores arrive from the database as Long; each update rewrites all three
                        // score keys in preferences, not only the one that changed.
                        score.put(SCORE_CHALLENGING, (Long) dataSnapshot.getValue());
                        saveScoreInPreferences();
                        Log.i("DATABASE", dataSnapshot.toString());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    databaseError.toException().printStackTrace();
                }
            });

            dbRef.child("ranking_moderate").child(mUserID).child("score").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        Log.i("DATABASE", dataSnapshot.toString());
                        score.put(SCORE_MODERATE, (Long) dataSnapshot.getValue());
                        saveScoreInPreferences();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    databaseError.toException().printStackTrace();
                }
            });

            dbRef.child("ranking_easy").child(mUserID).child("score").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        score.put(SCORE_EASY, (Long) dataSnapshot.getValue());
                        saveScoreInPreferences();
                        Log.i("DATABASE", dataSnapshot.toString());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    databaseError.toException().printStackTrace();
                }
            });
        }
    }

    private void getUserFromPreferences(){
        gamerName = preferences.getString("GAMER_NAME", null);
        currentRound = preferences.getLong("currentround", 1);
        score = new HashMap<>();
        score.put(SCORE_CHALLENGING, preferences.getLong("score_challenging", 0));
        score.put(SCORE_EASY, preferences.getLong("score_easy", 0));
        score.put(SCORE_MODERATE, preferences.getLong("score_moderate", 0));
    }

    private void saveUserInPreferences(){
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("GAMER_NAME", gamerName);
        ed.putLong("currentround", currentRound);
        ed.putLong("score_challenging", score.get(SCORE_CHALLENGING));
        ed.putLong("score_easy", score.get(SCORE_EASY));
        ed.putLong("score_moderate", score.get(SCORE_MODERATE));
        ed.commit();
    }

    private void saveScoreInPreferences(){
        SharedPreferences.Editor ed = preferences.edit();
        ed.putLong("score_challenging", score.get(SCORE_CHALLENGING));
        ed.putLong("score_easy", score.get(SCORE_EASY));
        ed.putLong("score_moderate", score.get(SCORE_MODERATE));
        ed.commit();
    }

    private void deleteUserFromPreferences(){
        SharedPreferences.Editor ed = preferences.edit();
        // Clears every key in this preferences file, not only the ones this class writes.
        ed.clear();
        ed.commit();
    }

    public FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public DatabaseReference getUserReference() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Writes the name under users_data/<uid>/gamername and sets the field at once; preferences
     * receive the name only when the users_data listener fires and saves.
     */
    public void setupNewRegisterWithGamerName(String gamerName) {
        String mUserID = FirebaseAuth.getInstance().getUid();
        dbRef.child("users_data").child(mUserID).child("gamername").setValue(gamerName);
        this.gamerName = gamerName;
    }

    public boolean isRegisteredUser() {
        return getCurrentUser() != null;
    }

    public String getGamerName() {
        return this.gamerName;
    }

    public long getCurrentRound() {
        return currentRound;
    }

    /**
     * Returns an empty Bundle when nobody is signed in, so callers cannot assume the keys are
     * present.
     */
    public Bundle getPlayerLevelInformation() {
        Bundle playerInfo = new Bundle();

        final String mUserID = FirebaseAuth.getInstance().getUid();

        if(mUserID != null){
            // Example for currentRound 4: round 0 completes level 1 (needs 1) and rounds 1 and 2
            // complete level 2 (needs 2). Round 3 is then one of three toward level 3, giving
            // currentLevel 2, nextLevel 3, value 33.3 and roundsForNextLevel 2. A new player at
            // round 1 already shows level 1.
            long currentRound = getCurrentRound();
            int roundLevel = 1;
            int levelNumber = 0;
            int roundsCompletedOnLevel = 0;
            // each level needs one more round than the previous one
            for (int round = 0; round < currentRound; round++) {
                roundsCompletedOnLevel++;
                if (roundsCompletedOnLevel == roundLevel) {
                    roundsCompletedOnLevel = 0;
                    roundLevel++;
                    levelNumber++;
                }
            }

            playerInfo.putInt("currentLevel", levelNumber);
            // nextLevel always equals currentLevel + 1, because both counters advance together
            // from 1 and 0, and it is also the number of rounds the next level needs.
            playerInfo.putInt("nextLevel", roundLevel);
            // value is the percentage of the current level's rounds already done, from 0 up to
            // below 100, since the counter resets on reaching roundLevel.
            playerInfo.putDouble("value", ((double) roundsCompletedOnLevel / roundLevel) * 100);
            playerInfo.putInt("roundsForNextLevel", roundLevel - roundsCompletedOnLevel);
        }

        return playerInfo;
    }

    public void updateCurrentRound() {
        // The round count rises in memory and preferences even without a signed-in user; only the
        // database write needs one.
        currentRound += 1;

        final String mUserID = FirebaseAuth.getInstance().getUid();
        if(mUserID != null){
            dbRef.child("users_data").child(mUserID).child("currentround").setValue(currentRound);
        }

        SharedPreferences.Editor ed = preferences.edit();
        ed.putLong("currentround", currentRound);
        ed.commit();
    }

    public HashMap<String, Long> getScore() {
        return score;
    }

    /**
     * mode 0, 1 and 2 select easy, moderate and challenging, and a score is written only when
     * strictly greater than the cached best. The map is not changed here; the ranking listener
     * updates it once the database reports the new value. Without a signed-in user nothing
     * happens, and other mode values save nothing but still refresh the rankings.
     */
    public void updateScore(int mode, long newScore) {
        final String mUserID = FirebaseAuth.getInstance().getUid();
        if (mUserID != null) {
            SharedPreferences.Editor ed = preferences.edit();
            switch (mode) {
                case 0:
                    if(newScore > score.get(SCORE_EASY)){
                        // The gamer name is written beside the score so the ranking entry carries
                        // the current display name.
                        dbRef.child("ranking_easy").child(mUserID).child("gamername").setValue(gamerName);
                        dbRef.child("ranking_easy").child(mUserID).child("score").setValue(newScore);
                        ed.putLong("score_easy", newScore);
                    }
                    break;
                case 1:
                    if(newScore > score.get(SCORE_MODERATE)){
                        dbRef.child("ranking_moderate").child(mUserID).child("gamername").setValue(gamerName);
                        dbRef.child("ranking_moderate").child(mUserID).child("score").setValue(newScore);
                        ed.putLong("score_moderate", newScore);
                    }
                    break;
                case 2:
                    if(newScore > score.get(SCORE_CHALLENGING)){
                        dbRef.child("ranking_challenging").child(mUserID).child("gamername").setValue(gamerName);
                        dbRef.child("ranking_challenging").child(mUserID).child("score").setValue(newScore);
                        ed.putLong("score_challenging", newScore);
                    }
                    break;
            }
            // apply stores the editor asynchronously, unlike the commit calls elsewhere in the
            // class.
            ed.apply();
            RankingManager.getInstance().updateRankings();
        }
    }

    public void logout(){
        deleteUserFromPreferences();
        // The name becomes an empty string rather than null, and the scores reread from the
        // just-cleared preferences come back as 0.
        gamerName = "";
        currentRound = 1;
        score.put(SCORE_CHALLENGING, preferences.getLong("score_challenging", 0));
        score.put(SCORE_EASY, preferences.getLong("score_easy", 0));
        score.put(SCORE_MODERATE, preferences.getLong("score_moderate", 0));
        AchievementManager.getInstance().onLogOut();
    }
}
