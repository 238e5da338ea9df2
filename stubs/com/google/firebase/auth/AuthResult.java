// Stand-in for Firebase Authentication's AuthResult: a plain in-memory stand-in, not the real service.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
