// Stand-in for Firebase Realtime Database's ValueEventListener: a plain in-memory stand-in, not the real service.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
