/*
 * Contract between the two-factor screen and its presenter: start a challenge, submit or resend a
 * code, or restart sign-in; ChallengeKind names the code channel.
 */
package com.evrinor.android.presenters;

import android.app.Activity;
import android.content.Context;

public interface TwoFAPresenter {
    enum ChallengeKind {
        SMS,
        TOTP,
        NONE
    }

    void submitVerificationCode(ChallengeKind type, String code, boolean isTrustedClient, Activity activity);

    void requestVerificationCodeResend();

    void onRequest(ChallengeKind type, String email, String password, String hguid);

    void signInAsOtherUser(Context context);
}
