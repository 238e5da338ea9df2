/*
 * Reads and writes the signed-in user's subscription expiry in Firebase through a lazily created
 * singleton. writeToDb stores the expiry under users_data/<uid>/expires_date. readFromDb reads
 * users_data/<uid> once, copies expires_date into the first object held by ZUSubscriptionManager,
 * then runs the caller's callback. The callback runs after a completed read or at once when no
 * user is signed in, but not when the read is cancelled.
 */
package br.com.belvizo.bigquestions.oxford.helpers;

import br.com.belvizo.bigquestions.oxford.helpers.subscription.ZUSubscription;
import br.com.belvizo.bigquestions.oxford.helpers.subscription.ZUSubscriptionManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FirebaseDatabaseManager {
    private static FirebaseDatabaseManager instance;

    private FirebaseDatabase database;
    private DatabaseReference myRef;

    private FirebaseDatabaseManager() {
        database = FirebaseDatabase.getInstance();
        myRef = database.getReference();
    }

    public static FirebaseDatabaseManager getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabaseManager();
        }

        return instance;
    }

    public void writeToDb(ZUSubscription subscription) {
        String userID = FirebaseAuth.getInstance().getUid();
        if (userID != null) {
            // Stores the millisecond value returned by getTime().
            myRef.child("users_data").child(userID).child("expires_date").setValue(subscription.getNextExpirationDate().getTime());
        }
    }

    public void readFromDb(final Runnable runnable) {
        final String userID = FirebaseAuth.getInstance().getUid();
        if (userID != null) {
            myRef.child("users_data").child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        try {
                            // If expires_date is missing, unboxing null throws and the catch skips
                            // the update, but the callback still runs.
                            long expiresAt = (long) dataSnapshot.child("expires_date").getValue();

                            ((ZUSubscription) ZUSubscriptionManager.getInstance().getObjects().get(0)).setExpirationDate(expiresAt);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // Runs whether or not the user node exists.
                    runnable.run();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            // With no signed-in user the callback runs synchronously, before readFromDb returns.
            runnable.run();
        }

    }
}
