package com.callania.metronomewifi.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.callania.metronomewifi.R;

import unnamed.DialogHelper;

/**
 * Помощник работы с кошельком EvroBex, через который магазин EvroBex принимает оплату.
 */
public final class AppCoinWalletUtils {

    /**
     * Пакет приложения кошелька EvroBex.
     */
    public static final String WALLET_PACKAGE = "com.evrobex.wallet";

    /**
     * Вопрос об установке кошелька, показанный последним, или {@code null}.
     */
    private static Dialog walletQuestion;

    private AppCoinWalletUtils() {
    }

    /**
     * Слушатель того, что кошелек уже установлен.
     */
    public interface OnAlreadyDoneListener {
        void onAlreadyDone();
    }

    /**
     * Слушатель отказа от установки кошелька.
     */
    public interface OnCancelListener {
        void onCancel();
    }

    /**
     * Проверить, установлен ли кошелек. Если он есть, вызывается {@code onAlreadyDone}; иначе
     * пользователю предлагается установить кошелек, а при отказе вызывается {@code onCancel}.
     * Пока вопрос показан в этой активности, второй не показывается.
     *
     * @param activity      активность или {@code null}.
     * @param onAlreadyDone слушатель наличия кошелька или {@code null}.
     * @param onCancel      слушатель отказа от установки или {@code null}.
     * @return {@code true}, если кошелек установлен.
     */
    public static boolean ensureAppCoinWallet(final Activity activity,
                                              final OnAlreadyDoneListener onAlreadyDone,
                                              final OnCancelListener onCancel) {
        if (activity == null) {
            return false;
        }
        if (isWalletInstalled(activity)) {
            if (onAlreadyDone != null) {
                onAlreadyDone.onAlreadyDone();
            }
            return true;
        }
        if (walletQuestion != null && walletQuestion.isShowing()
                && walletQuestion.getOwnerActivity() == activity) {
            return false;
        }
        walletQuestion = DialogHelper.showConfirmationDialog(activity,
                R.string.donations_wallet_install_message,
                R.string.donations_wallet_install_title,
                new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        installWallet(activity);
                    }
                },
                new DialogHelper.CancelCallback() {
                    @Override
                    public void onCancel() {
                        if (onCancel != null) {
                            onCancel.onCancel();
                        }
                    }
                });
        walletQuestion.setOwnerActivity(activity);
        return false;
    }

    /**
     * Обработать ошибку покупки: если кошелька нет, предложить его установить. Может
     * вызываться не из потока интерфейса.
     *
     * @param activity активность.
     */
    public static void onBuyError(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    ensureAppCoinWallet(activity, null, null);
                }
            }
        });
    }

    /**
     * Проверить через менеджер пакетов, установлен ли кошелек.
     *
     * @param activity активность.
     * @return {@code true}, если кошелек установлен.
     */
    public static boolean isWalletInstalled(final Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo(WALLET_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Открыть страницу кошелька в магазине приложений.
     *
     * @param activity активность.
     */
    public static void installWallet(final Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + WALLET_PACKAGE));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.donations_wallet_no_store, Toast.LENGTH_SHORT).show();
        }
    }
}
