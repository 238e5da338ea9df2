/*
 * Reads three leaderboard nodes from the Firebase Realtime Database and keeps each as a list of
 * player id, name and score, largest score first. Creating the singleton starts the reads, and
 * updateRankings starts them again. Each read runs once, and its callback clears and refills the
 * list it was given. The getters therefore return the same list objects every time, and those
 * lists are empty until the first answer arrives.
 */
package br.com.belvizo.bigquestions.oxford.helpers;

import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Keeps the three level rankings read from the database, highest score first. The lists are
 * refilled in place, so a list handed out earlier shows the latest read.
 */
public class RankingManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static RankingManager ourInstance;
    private DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference();

    private final ArrayList<RankItem> rankingEasy = new ArrayList<>();
    private final ArrayList<RankItem> rankingModerate = new ArrayList<>();
    private final ArrayList<RankItem> rankingChallenging = new ArrayList<>();

    public static RankingManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new RankingManager();
        }
        return ourInstance;
    }

    private RankingManager() {
        // The reads start here, so a getter called right after the first getInstance returns an
        // empty list until the callbacks have run.
        updateRankings();
    }

    /**
     * Each call registers one single-value listener per node; the three lists are updated
     * separately, in whatever order their answers arrive.
     */
    public void updateRankings() {
        readRanking("ranking_easy", rankingEasy);
        readRanking("ranking_moderate", rankingModerate);
        readRanking("ranking_challenging", rankingChallenging);
    }

    /**
     * Each child of the node is a player id holding gamername and score.
     */
    private void readRanking(String node, final ArrayList<RankItem> ranking) {
        dbRef.child(node).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Clearing first makes a repeated read replace the list instead of appending a
                // second copy of every player.
                ranking.clear();
                for (DataSnapshot player : dataSnapshot.getChildren()) {
                    // Firebase returns whole numbers as Long, hence the cast of the score before
                    // it is stored as a long.
                    ranking.add(new RankItem(player.getKey(),
                            (String) player.child("gamername").getValue(),
                            (Long) player.child("score").getValue()));
                }
                Collections.sort(ranking, new Comparator<RankItem>() {
                    @Override
                    public int compare(RankItem a, RankItem b) {
                        // The arguments are swapped to sort in descending order: for scores 20 and
                        // 50, compare(20, 50) gives Long.compare(50, 20) = 1, so 50 comes first.
                        // Equal scores keep the snapshot's order, because Collections.sort is
                        // stable.
                        return Long.compare(b.getScore(), a.getScore());
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Returns the live list that later reads refill, not a copy.
     */
    public ArrayList<RankItem> getRankingEasy() {
        return rankingEasy;
    }

    public ArrayList<RankItem> getRankingModerate() {
        return rankingModerate;
    }

    public ArrayList<RankItem> getRankingChallenging() {
        return rankingChallenging;
    }

    public static class RankItem {
        private String playerId;
        private String gamername;
        private long score;

        public RankItem(String playerId, String gamername, long score) {
            this.playerId = playerId;
            this.gamername = gamername;
            this.score = score;
        }

        public String getPlayerId() {
            return playerId;
        }

        public String getGamername() {
            return gamername;
        }

        public long getScore() {
            return score;
        }
    }
}
