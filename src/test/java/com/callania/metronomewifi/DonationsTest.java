package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.callania.metronomewifi.Screener.ScreenName;
import com.callania.metronomewifi.donations.Coin;
import com.callania.metronomewifi.donations.ScreenDonations;
import com.callania.metronomewifi.donations.core.AppStoreName;
import com.callania.metronomewifi.utils.AppCoinWalletUtils;
import com.evnoza.arnold.framework.Sound;
import com.evnoza.arnold.framework.impl.AndroidSound;
import com.evnoza.arnold.framework.impl.AndroidTexture;
import com.evrobex.vending.PaidStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import unnamed.DonationState;

/**
 * The Donations screen from the app's start: each test starts the app (the splash's preparation,
 * warm-up and calibration, takes most of its ten seconds) and opens Donations from the drawer. Touches go to the screen's GLSurfaceView
 * as MotionEvents; their positions come from the screen's own coin layout.
 */
@RunWith(RobolectricTestRunner.class)
public class DonationsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /** The finger on the screen: when it went down, and where it is. */
    private long downTime;
    private float[] finger;

    @Before
    public void startApp() {
        controller = AppStarter.startMain();
        main = controller.get();
    }

    @After
    public void unpay() {
        PaidStore.setPaid(false);
    }

    @Test
    public void showsEachCoinWithItsPrice() {
        ScreenDonations screen = screen(openDonations());
        assertEquals("€1.00", screen.coinLayout.getString(Coin.ONE_EURO));
        assertEquals("€2.00", screen.coinLayout.getString(Coin.TWO_EURO));
        assertEquals("€5.00", screen.coinLayout.getString(Coin.FIVE_EURO));
        assertFalse(screen.isDonating());
        // The GPU took the screen's textures: each got an id.
        assertNotEquals(0, ((AndroidTexture) screen.graphicAssets.coins).textureId);
        assertNotEquals(0, ((AndroidTexture) screen.graphicAssets.font).textureId);
    }

    @Test
    public void unpaidCoinDraggedToPigMakesItSorryAndComesBack() {
        DonationsGLFragment fragment = openDonations();
        ScreenDonations screen = screen(fragment);
        int sorrow = streamOf(screen.app.getSoundAssets().pigSorrow);

        dragCoin(fragment, Coin.TWO_EURO, 1.1f);

        awaitSound(screen.app.getSoundAssets().pigSorrow, sorrow);
        assertPigIn(screen, 8f, 10f);
        assertNull(screen.donator.getSelectedCoin());
        assertFalse(screen.isDonating());
        assertEquals(0f, layout(screen).dragY.get(Coin.TWO_EURO).value, 0f);
    }

    @Test
    public void paidCoinDraggedToPigBringsLuckWithTheCoinsSound() {
        PaidStore.setPaid(true);
        DonationsGLFragment fragment = openDonations();
        ScreenDonations screen = screen(fragment);
        int luck = streamOf(screen.app.getSoundAssets().pigLuckFiveEuro);

        dragCoin(fragment, Coin.FIVE_EURO, 1.1f);

        awaitSound(screen.app.getSoundAssets().pigLuckFiveEuro, luck);
        assertPigIn(screen, 6f, 8f);
        assertFalse(screen.isDonating());
    }

    @Test
    public void coinReleasedShortOfThePigIsAMiss() {
        // Paid, so that only a miss can make the pig sorry.
        PaidStore.setPaid(true);
        DonationsGLFragment fragment = openDonations();
        ScreenDonations screen = screen(fragment);
        int sorrow = streamOf(screen.app.getSoundAssets().pigSorrow);
        int luck = streamOf(screen.app.getSoundAssets().pigLuckOneEuro);

        dragCoin(fragment, Coin.ONE_EURO, 0.5f);

        awaitSound(screen.app.getSoundAssets().pigSorrow, sorrow);
        assertPigIn(screen, 8f, 10f);
        assertEquals(luck, streamOf(screen.app.getSoundAssets().pigLuckOneEuro));
    }

    @Test
    public void walletCheckOnResumeEndsOnceTheWalletIsInstalled() {
        ScreenDonations screen = screen(openDonations());
        boolean walletStore = BuildConfig.APP_STORE_NAME == AppStoreName.APP_COINS;
        int shown = ShadowDialog.getShownDialogs().size();
        assertEquals(walletStore, shown > 0);
        if (walletStore) {
            // Yes opens the wallet's page in the store.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.donations_wallet_install_message),
                    ((TextView) dialog.findViewById(R.id.dialog_text_view_message)).getText());
            dialog.findViewById(R.id.dialog_button_positive).performClick();
            Intent store = shadowOf(main).getNextStartedActivity();
            assertEquals("market://details?id=" + AppCoinWalletUtils.WALLET_PACKAGE,
                    store.getDataString());

            // Not installed yet: the next resume asks again, but not while the question shows.
            controller.pause().resume();
            AppStarter.idle(100);
            assertEquals(++shown, ShadowDialog.getShownDialogs().size());
            controller.pause().resume();
            AppStarter.idle(100);
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
        }

        PackageInfo wallet = new PackageInfo();
        wallet.packageName = AppCoinWalletUtils.WALLET_PACKAGE;
        shadowOf(main.getPackageManager()).installPackage(wallet);
        // With the wallet there, a resume refreshes the donations: prices lost since come back.
        screen.donator.onPricesUpdate(new HashMap<>());
        controller.pause().resume();
        idleUntil(() -> screen.coinLayout.hasString(Coin.ONE_EURO), "the prices");
        controller.pause().resume();
        AppStarter.idle(100);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void buyErrorOffersTheWalletAndBillingRestarts() {
        DonationsGLFragment fragment = openDonations();
        ScreenDonations screen = screen(fragment);
        boolean walletStore = BuildConfig.APP_STORE_NAME == AppStoreName.APP_COINS;
        if (walletStore) {
            // The wallet question of the screen's resume, answered No: no other shows while it does.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_negative).performClick();
        }
        int shown = ShadowDialog.getShownDialogs().size();
        int sorrow = streamOf(screen.app.getSoundAssets().pigSorrow);
        DonationState.CoinLayout layout = layout(screen);
        pressCoin(fragment, Coin.ONE_EURO, 1.1f);
        // The arrow hint shows while the coin is dragged out of its row. Billing is lost while
        // the coin is in hand, just after the screen's check for a billing restart (every 1.5 s).
        idleUntil(() -> layout.isReleased(Coin.ONE_EURO) && screen.fadeOverlay.isVisible()
                && screen.elapsedTime < 0.3f, "the coin to be dragged");
        screen.donator.dispose();
        lift(fragment);

        awaitSound(screen.app.getSoundAssets().pigSorrow, sorrow);
        AppStarter.idle(100);
        assertEquals(walletStore ? shown + 1 : shown, ShadowDialog.getShownDialogs().size());
        idleUntil(() -> !screen.isDonating(), "billing to restart");
    }

    @Test
    public void pigLookIsKeptAcrossVisits() {
        DonationsGLFragment fragment = openDonations();
        ScreenDonations screen = screen(fragment);
        float w = fragment.getGLGraphics().getWidth();
        float h = fragment.getGLGraphics().getHeight();
        float turn = screen.positioner.getTurnAngle();
        // The pig stands in the middle, below the coins.
        press(fragment, new float[]{w / 2, h / 2}, new float[]{w * 3 / 4, h / 2},
                () -> screen.positioner.getTurnAngle() != turn);
        lift(fragment);
        float turned = screen.positioner.getTurnAngle();

        AppStarter.openScreen(main, ScreenName.METRONOME);
        ScreenDonations again = screen(openDonations());
        assertNotEquals(screen, again);
        assertEquals(turned, again.positioner.getTurnAngle(), 0f);
    }

    /** Opens Donations from the drawer and waits for its screen's first frame. */
    private DonationsGLFragment openDonations() {
        Fragment donations = AppStarter.openScreen(main, ScreenName.DONATIONS);
        DonationsGLFragment[] gl = new DonationsGLFragment[1];
        idleUntil(() -> (gl[0] = (DonationsGLFragment) donations.getChildFragmentManager()
                .findFragmentById(R.id.content_child_frame)) != null
                && gl[0].getCurrentScreen() != null && screen(gl[0]).setupReported, "the Donations screen's first frame");
        return gl[0];
    }

    /** Drags the coin straight down by the given part of the distance that releases it. */
    private void dragCoin(DonationsGLFragment fragment, Coin coin, float partOfRelease) {
        pressCoin(fragment, coin, partOfRelease);
        lift(fragment);
    }

    /** Grabs the coin and moves it down, the finger staying on the screen. */
    private void pressCoin(DonationsGLFragment fragment, Coin coin, float partOfRelease) {
        DonationState.CoinLayout layout = layout(screen(fragment));
        float[] at = coinOnScreen(fragment, coin);
        float[] to = {at[0], at[1] + layout.releaseThreshold * partOfRelease};
        press(fragment, at, to, () -> layout.rawDragY.get(coin).value < 0);
    }

    /**
     * Puts a finger down and moves it, each step taken by the screen in a frame of its own, as a
     * hand is slower than the frames; a screen that sees no finger down resets its touches.
     */
    private void press(DonationsGLFragment fragment, float[] from, float[] to, BooleanSupplier moved) {
        downTime = SystemClock.uptimeMillis();
        touch(fragment, MotionEvent.ACTION_DOWN, from);
        idleUntil(screen(fragment).touchHandler::charged, "the finger to be down");
        touch(fragment, MotionEvent.ACTION_MOVE, to);
        idleUntil(moved, "the finger to move");
    }

    private void lift(DonationsGLFragment fragment) {
        touch(fragment, MotionEvent.ACTION_UP, finger);
    }

    /** The coin's centre in view pixels (the layout's origin is the centre, Y up). */
    private static float[] coinOnScreen(DonationsGLFragment fragment, Coin coin) {
        DonationState.CoinLayout layout = layout(screen(fragment));
        float w = fragment.getGLGraphics().getWidth();
        float h = fragment.getGLGraphics().getHeight();
        return new float[]{w / 2 + layout.getDisplayX(coin), h / 2 - layout.getRawDisplayY(coin)};
    }

    private void touch(DonationsGLFragment fragment, int action, float[] xy) {
        finger = xy;
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                xy[0], xy[1], 0);
        fragment.glSurfaceView.dispatchTouchEvent(event);
        event.recycle();
    }

    private static DonationState.CoinLayout layout(ScreenDonations screen) {
        assertNotNull(screen.coinLayout.layout);
        return screen.coinLayout.layout;
    }

    private static ScreenDonations screen(DonationsGLFragment fragment) {
        return (ScreenDonations) fragment.getCurrentScreen();
    }

    private static int streamOf(Sound sound) {
        return ((AndroidSound) sound).streamId;
    }

    private static void awaitSound(Sound sound, int before) {
        idleUntil(() -> streamOf(sound) != before, "the sound");
    }

    private static void assertPigIn(ScreenDonations screen, float from, float to) {
        float position = screen.pigManager.getPosition();
        assertTrue("pig at " + position, from <= position && position <= to);
    }

    /** The GL thread runs in real time, of which a step of looper time takes only a part. */
    private static void idleUntil(BooleanSupplier condition, String what) {
        AppStarter.idleUntil(condition, 30_000, what);
    }
}
