/*
 * Contract for a two-factor sign-in screen: user actions (select…), display control (showError,
 * showProgress) and outcome callbacks (on…) for a TwoFAPresenter.ChallengeKind challenge.
 */
package com.evrinor.android.views;

import com.evrinor.android.api.BzAPIException;
import com.evrinor.android.presenters.TwoFAPresenter;

public interface TwoFAView {

    void selectSendCode(String authenticationToken);

    void selectSignInAsOtherUser();

    void selectResendCode();

    void showError(BzAPIException apiException);

    void showProgress(boolean enable);

    void onChallenge(TwoFAPresenter.ChallengeKind challengeKind);

    void onVerificationCodeResent();

    void onVerificationCodeSubmitted();

    void onVerificationCodeMismatch();

    void onTwoFASuccess();

}
