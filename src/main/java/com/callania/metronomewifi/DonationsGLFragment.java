package com.callania.metronomewifi;

import android.app.Activity;
import android.os.Bundle;

import com.callania.metronomewifi.donations.ScreenDonations;
import com.callania.metronomewifi.donations.core.AppStoreName;
import com.callania.metronomewifi.utils.AppCoinWalletUtils;
import com.evnoza.arnold.framework.Screen;
import com.evnoza.arnold.framework.impl.AndroidGLGameFragment;

/**
 * OpenGL ES фрагмент экрана пожертвований.
 *
 */
public class DonationsGLFragment extends AndroidGLGameFragment implements ScreenDonations.OnBuyErrorListener {

    /**
     * Признак того, что наличие кошелька EvroBex
     * проверено или он установлен.
     *
     */
    private boolean walletEnsured;

    @Override
    public Screen getStartScreen() {
        final Activity activity = getActivity();
        // Without an activity there is no App to build the screen from, so this fails hard rather
        // than returning a null screen.
        if (activity == null) {
            throw new RuntimeException("Cannot initiate ScreenDonations!");
        }

        final App app = App.getInstance(activity);
        // This fragment is passed twice: once as the host and once as the listener that receives
        // purchase errors.
        return new ScreenDonations(this, app, this);
    }

    @Override
    public void onBuyError() {
        // Only EvroBex builds react to a failed purchase. For other stores the error is ignored
        // here.
        if (BuildConfig.APP_STORE_NAME == AppStoreName.APP_COINS) {
            final Activity activity = getActivity();
            if (activity != null) {
                AppCoinWalletUtils.onBuyError(activity);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is cleared on every creation, so a recreated fragment checks for the wallet
        // again on its next resume.
        walletEnsured = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Activity activity = getActivity();

        // Для магазина EvroBex нужно проверить,
        // установлен ли кошелек EvroBex.
        if ((BuildConfig.APP_STORE_NAME == AppStoreName.APP_COINS) &&
                !walletEnsured) {

            // The flag stays false until this call returns true, so every resume repeats the check
            // until then. After that, resumes take the else branch and only refresh donations.
            walletEnsured =
                    AppCoinWalletUtils.ensureAppCoinWallet(
                            activity,

                            // Если кошелек уже есть, нужно
                            // обновить сведения о пожертвованиях.
                            new AppCoinWalletUtils.OnAlreadyDoneListener() {

                                @Override
                                public void onAlreadyDone() {
                                    // The activity captured in onResume may be null;
                                    // refreshDonator skips the refresh in that case.
                                    refreshDonator(activity);
                                }
                            },

                            // При отмене установки кошелька ничего
                            // дополнительно делать не нужно.
                            new AppCoinWalletUtils.OnCancelListener() {

                                @Override
                                public void onCancel() {
                                }
                            }
                    );
        }
        else {
            // Нужно обновить сведения о пожертвованиях.
            refreshDonator(activity);
        }
    }

    /**
     * Обновляет сведения о пожертвованиях.
     *
     * @param activity Активность фрагмента или {@code null}.
     */
    private void refreshDonator(final Activity activity) {
        // Without an activity the App cannot be reached, so the refresh is silently skipped.
        if (activity != null) {
            App.getInstance(activity).getDonator().refresh();
        }
    }
}
