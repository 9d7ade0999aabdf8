/*
 * Stand-in for the Facebook SDK's CallbackManager: it hands an activity result to the callback
 * registered for its request code.
 */
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

public interface CallbackManager {
    /** True only when a callback is registered for the request code and took the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Registers the handler of one request code's results; used by LoginManager. */
    void registerCallback(int requestCode, ResultCallback callback);

    interface ResultCallback {
        void onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private final SparseArray<ResultCallback> callbacks = new SparseArray<>();

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    ResultCallback callback = callbacks.get(requestCode);
                    if (callback == null) {
                        return false;
                    }
                    callback.onActivityResult(resultCode, data);
                    return true;
                }

                @Override
                public void registerCallback(int requestCode, ResultCallback callback) {
                    callbacks.put(requestCode, callback);
                }
            };
        }
    }
}
