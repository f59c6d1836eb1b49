// Stand-in for the Facebook SDK login (not served here): plain stand-in, written from the app's callers.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
