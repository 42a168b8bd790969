// Stand-in for the Facebook SDK: the outcome callback of a sign-in attempt.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
