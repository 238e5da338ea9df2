// Stand-in for Google Play services' OnFailureListener: a plain in-memory stand-in, not the real library.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
