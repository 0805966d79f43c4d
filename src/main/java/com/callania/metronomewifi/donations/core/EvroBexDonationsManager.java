/*
 * Accepts donations through an in-app billing helper and reports item prices and purchase outcomes
 * to two listeners. init() builds the helper and starts setup. On success the setup listener
 * registers a purchases-updated receiver and queries the three donation items; the inventory
 * listener sorts them into unowned and still-owned, still-owned ones are consumed, and prices are
 * then published. donate() starts a purchase flow whose activity result must be passed in through
 * handleActivityResult(); the purchase listener then consumes the item and reports OK, CANCEL or
 * an error. Three locks guard the helper, the price maps and the receiver separately, and two
 * volatile flags track setup and shutdown across callbacks.
 */
package com.callania.metronomewifi.donations.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evrobex.vending.IabBroadcastReceiver;
import com.evrobex.vending.IabHelper;
import com.evrobex.vending.IabResult;
import com.evrobex.vending.Inventory;
import com.evrobex.vending.PayloadHelper;
import com.evrobex.vending.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Donations manager that accepts donations through EvroBex in-app billing.
 */
public class EvroBexDonationsManager
        implements DonationsManager, IabBroadcastReceiver.IabBroadcastListener
{
    /**
     * Shared by all instances and used only to pick purchase request codes in donate().
     */
    private static final Random random = new Random();

    /**
     * Wallet address and payload passed with the purchase intent, and the billing public key.
     */
    private static String developerAddress = "YOUR_WALLET_ADDRESS";
    private static String developerPayload = "dummy";
    private static String billingPublicKey = "YOUR_BILLING_PUBLIC_KEY";

    /**
     * Listener that is called when the billing setup finishes.
     */
    private final IabHelper.OnIabSetupFinishedListener setupFinishedListener =
            new IabHelper.OnIabSetupFinishedListener()
            {
                // Runs when the helper's setup attempt ends; every failure path here calls fail(),
                // which ends initialization and marks the manager finished without notifying any
                // listener.
                @Override
                public void onIabSetupFinished(final IabResult result)
                {
                    if (result.isSuccess())
                    {
                        receiverLock.lock();
                        try
                        {
                            // Passes this manager as the listener, so each purchases-updated
                            // broadcast reaches receivedBroadcast() and starts a fresh price
                            // query.
                            broadcastReceiver = new IabBroadcastReceiver(
                                    EvroBexDonationsManager.this);
                            IntentFilter filter = new IntentFilter(
                                    "com.android.vending.billing.PURCHASES_UPDATED");
                            // Registered only after a successful setup, and unregistered in
                            // dispose() under the same receiverLock.
                            context.registerReceiver(broadcastReceiver, filter);
                        }
                        finally
                        {
                            receiverLock.unlock();
                        }
                        managerLock.lock();
                        try
                        {
                            if (iabHelper != null)
                            {
                                // Asks for full details of the three SKUs built in the
                                // constructor; the results arrive in queryInventoryListener.
                                iabHelper.queryInventoryAsync(true,
                                        skus, null, queryInventoryListener);
                            }
                            else
                            {
                                fail();
                            }
                        }
                        catch (IabHelper.IabAsyncInProgressException |
                                IllegalStateException aipe)
                        {
                            // A query already running or a helper in a bad state ends the manager
                            // instead of retrying.
                            fail();
                        }
                        finally
                        {
                            managerLock.unlock();
                        }
                    }
                    else
                    {
                        fail();
                    }
                }
            };

    /**
     * Listener that is called when the inventory querying task finishes.
     */
    private final IabHelper.QueryInventoryFinishedListener queryInventoryListener =
            new IabHelper.QueryInventoryFinishedListener()
            {
                @Override
                public void onQueryInventoryFinished(final IabResult result,
                                                     final Inventory inventory)
                {
                    // A failed query ends the manager, so no prices are ever published for this
                    // setup.
                    if (result.isFailure())
                    {
                        fail();
                        return;
                    }
                    // Collects purchases the account still owns; they are consumed before their
                    // prices are published.
                    List<Purchase> purchases = new ArrayList<>();
                    pricesLock.lock();
                    try
                    {
                        // Fresh maps on every query, so an item missing from this inventory drops
                        // out of the published prices.
                        prices = new HashMap<>();
                        purchasedPrices = new HashMap<>();
                    }
                    finally
                    {
                        pricesLock.unlock();
                    }
                    for (String sku : skus)
                    {
                        // Items without details are left out of both maps.
                        if (!inventory.hasDetails(sku))
                        {
                            continue;
                        }
                        Donative donative = getDonative(sku);
                        if (donative == null)
                        {
                            continue;
                        }
                        String price = inventory.getSkuDetails(sku).getPrice();
                        Purchase purchase = inventory.getPurchase(sku);
                        pricesLock.lock();
                        try
                        {
                            // Checked again under the lock because dispose() nulls both maps and
                            // can run between the reset above and this point.
                            if ((prices != null) && (purchasedPrices != null))
                            {
                                // Example: donate1 unowned and donate2 owned gives prices
                                // {EURO_1}, purchasedPrices {EURO_2} and one purchase to consume.
                                if (purchase != null)
                                {
                                    purchases.add(purchase);
                                    purchasedPrices.put(donative, price);
                                }
                                else
                                {
                                    prices.put(donative, price);
                                }
                            }
                        }
                        finally
                        {
                            pricesLock.unlock();
                        }
                    }
                    // With nothing owned the prices are published at once; otherwise publishing
                    // waits for consumeMultiListener.
                    if (purchases.isEmpty())
                    {
                        publishPrices();
                    }
                    else
                    {
                        managerLock.lock();
                        try
                        {
                            if (iabHelper != null)
                            {
                                iabHelper.consumeAsync(purchases, consumeMultiListener);
                            }
                        }
                        catch (IabHelper.IabAsyncInProgressException |
                                IllegalStateException aipe)
                        {
                            fail();
                        }
                        finally
                        {
                            managerLock.unlock();
                        }
                    }
                }
            };

    /**
     * Listener that is called when the consumption task finishes.
     */
    private final IabHelper.OnConsumeMultiFinishedListener consumeMultiListener =
            new IabHelper.OnConsumeMultiFinishedListener()
            {
                @Override
                public void onConsumeMultiFinished(final List<Purchase> purchases,
                                                   final List<IabResult> results)
                {
                    // Uses the shorter of the two lists so that a length mismatch cannot index
                    // past the end of either.
                    int n = Math.min(purchases.size(), results.size());
                    for (int i = 0; i < n; i++)
                    {
                        // A failed consumption keeps that item out of the published prices,
                        // because its price stays only in purchasedPrices.
                        if (results.get(i).isFailure())
                        {
                            continue;
                        }
                        String sku = purchases.get(i).getSku();
                        Donative donative = getDonative(sku);
                        if (donative == null)
                        {
                            continue;
                        }
                        pricesLock.lock();
                        try
                        {
                            if ((prices != null) && (purchasedPrices != null))
                            {
                                String price = purchasedPrices.get(donative);
                                if (price != null)
                                {
                                    // Continuing the example, a successful consumption of donate2
                                    // moves its price into prices, so both EURO_1 and EURO_2 are
                                    // published.
                                    prices.put(donative, price);
                                }
                            }
                        }
                        finally
                        {
                            pricesLock.unlock();
                        }
                    }
                    // Publishes even when every consumption failed, which also ends
                    // initialization.
                    publishPrices();
                }
            };

    /**
     * Listener that is called when the purchase task finishes.
     */
    private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener()
            {
                @Override
                public void onIabPurchaseFinished(final IabResult result,
                                                  final Purchase purchase)
                {
                    // A failed purchase is reported directly; nothing is consumed.
                    if (result.isFailure())
                    {
                        DonationResult donationResult;
                        int resultCode = result.getResponse();
                        // 1: canceled by the user, -1005: canceled by the helper
                        if (resultCode == 1 ||
                                resultCode == -1005)
                        {
                            donationResult = DonationResult.CANCEL;
                        }
                        else
                        {
                            donationResult = DonationResult.ERROR_ON_BUY;
                        }
                        notifyDonatingFinished(donationResult);
                    }
                    else
                    {
                        // A successful purchase is consumed at once, and the donation counts as OK
                        // only when consumeListener sees that succeed.
                        managerLock.lock();
                        try
                        {
                            if (iabHelper != null)
                            {
                                iabHelper.consumeAsync(purchase, consumeListener);
                            }
                            else
                            {
                                // Reported as a consumption-stage error, since the purchase itself
                                // went through.
                                failDonation(false);
                            }
                        }
                        catch (IabHelper.IabAsyncInProgressException |
                                IllegalStateException aipe)
                        {
                            failDonation(false);
                        }
                        finally
                        {
                            managerLock.unlock();
                        }
                    }
                }
            };

    /**
     * Listener that is called when the consumption task finishes.
     */
    private final IabHelper.OnConsumeFinishedListener consumeListener =
            new IabHelper.OnConsumeFinishedListener()
            {
                @Override
                public void onConsumeFinished(final Purchase purchase,
                                              final IabResult result)
                {
                    DonationResult donationResult;
                    if (result.isFailure())
                    {
                        // The item was bought but not consumed, which the listener receives as a
                        // separate status from a failed buy.
                        donationResult = DonationResult.ERROR_ON_CONSUME;
                    }
                    else
                    {
                        donationResult = DonationResult.OK;
                    }
                    notifyDonatingFinished(donationResult);
                }
            };

    private final Context context;
    private final OnPricesUpdateListener pricesListener;
    private final OnDonatingFinishedListener donatingFinishedListener;

    /**
     * Set in init() and never reset to null afterwards; every access goes through managerLock.
     */
    private IabHelper iabHelper;
    /**
     * Filled once in the constructor with the three item identifiers and only read afterwards.
     */
    private List<String> skus;
    private IabBroadcastReceiver broadcastReceiver;
    /**
     * Prices of items found already owned, kept until their consumption succeeds; null before the
     * first query and after dispose().
     */
    private Map<Donative, String> purchasedPrices;
    /**
     * Prices of items that can be bought now, handed to the listener by publishPrices(); null
     * before the first query and after dispose().
     */
    private Map<Donative, String> prices;

    /**
     * managerLock guards iabHelper, pricesLock the two price maps, and receiverLock
     * broadcastReceiver; no method here holds two of them at once.
     */
    private final Lock managerLock;
    private final Lock pricesLock;
    private final Lock receiverLock;

    /**
     * True from init() until prices are published, a failure occurs or dispose() runs; while true,
     * finishIfIdle() leaves finished unset.
     */
    private volatile boolean initializing;
    /**
     * Read by isPzd() and by the refresh thread's loop, which stops once it turns true.
     */
    private volatile boolean finished;

    /**
     * Constructs the EvroBex donations manager.
     *
     * @param activityContext        application context.
     * @param onPricesUpdateListener additional listener necessary to publish results of the queries
     *                               about prices.
     *                               Can not be <b>null</b>.
     */
    public EvroBexDonationsManager(Context activityContext,
                                    OnPricesUpdateListener onPricesUpdateListener,
                                    OnDonatingFinishedListener onDonatingFinishedListener)
    {
        context = activityContext;
        pricesListener = onPricesUpdateListener;
        donatingFinishedListener = onDonatingFinishedListener;
        iabHelper = null;
        skus = new ArrayList<>();
        // The list order follows getSku2(), giving the identifiers donate1, donate2 and donate5.
        skus.add(getSku2(Donative.EURO_1));
        skus.add(getSku2(Donative.EURO_2));
        skus.add(getSku2(Donative.EURO_5));
        broadcastReceiver = null;
        purchasedPrices = null;
        prices = null;
        managerLock = new ReentrantLock();
        pricesLock = new ReentrantLock();
        receiverLock = new ReentrantLock();
        initializing = false;
        finished = false;
    }

    @Override
    public boolean isSandboxMode()
    {
        // Always reports the production environment.
        return false;
    }

    @Override
    public void dispose()
    {
        managerLock.lock();
        try
        {
            // Without a helper there is nothing to release, so the manager only finishes if it is
            // not initializing.
            if (iabHelper != null)
            {
                iabHelper.disposeWhenFinished();
            }
            else
            {
                finishIfIdle();
            }
        }
        finally
        {
            managerLock.unlock();
        }
        receiverLock.lock();
        try
        {
            if (broadcastReceiver != null)
            {
                context.unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            }
        }
        finally
        {
            receiverLock.unlock();
        }
        pricesLock.lock();
        try
        {
            prices = null;
            purchasedPrices = null;
        }
        finally
        {
            pricesLock.unlock();
        }
        // finished is set unconditionally here, which also ends any refresh thread still retrying
        // its query.
        initializing = false;
        finished = true;
    }

    @Override
    public void donate(Activity activity, Donative donative)
    {
        String sku = getSku2(donative);
        // nextInt(10000) yields 0 to 9999, so the request code is 1 to 10000; the matching
        // activity result must come back through handleActivityResult().
        int requestCode = Math.abs(random.nextInt(10000)) + 1;
        managerLock.lock();
        try
        {
            if (iabHelper != null)
            {
                // The payload combines the static wallet address and developer payload and travels
                // with the purchase intent.
                String extraData = PayloadHelper.buildIntentPayload(developerAddress, developerPayload);
                iabHelper.launchPurchaseFlow(activity, sku, requestCode,
                        purchaseFinishedListener, extraData);
            }
            else
            {
                // Without a helper the buy fails immediately and the listener receives
                // ERROR_ON_BUY.
                failDonation(true);
            }
        }
        catch (IabHelper.IabAsyncInProgressException |
                IllegalStateException aipe)
        {
            failDonation(true);
        }
        catch (Exception ignored)
        {
            // Any other exception from launching the flow is reported the same way as a failed
            // buy.
            failDonation(true);
        }
        finally
        {
            managerLock.unlock();
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        managerLock.lock();
        try
        {
            if (iabHelper != null)
            {
                // Forwarded under managerLock so it cannot overlap dispose() or another helper
                // call made by this class.
                return iabHelper.handleActivityResult(requestCode, resultCode, data);
            }
            else
            {
                // A missing helper is both reported to the listener as a buy error and answered
                // with false.
                failDonation(true);
                return false;
            }
        }
        catch (IllegalStateException ise)
        {
            failDonation(true);
            return false;
        }
        finally
        {
            managerLock.unlock();
        }
    }

    @Override
    public void init()
    {
        // Set before taking the lock so that a concurrent finishIfIdle() cannot mark the manager
        // finished while setup is under way.
        initializing = true;
        finished = false;
        managerLock.lock();
        try
        {
            // Replaces any earlier helper; setup continues asynchronously in
            // setupFinishedListener.
            iabHelper = new IabHelper(context, billingPublicKey);
            iabHelper.enableDebugLogging(false);
            IabHelper.OnIabSetupFinishedListener listener = setupFinishedListener;
            iabHelper.startSetup(listener);
        }
        catch (IllegalStateException ise)
        {
            fail();
        }
        finally
        {
            managerLock.unlock();
        }
    }

    @Override
    public void refresh()
    {
        // The same re-query of prices and purchases as after a purchases-updated broadcast.
        receivedBroadcast();
    }

    @Override
    public boolean isPzd()
    {
        return finished;
    }

    @Override
    public void receivedBroadcast()
    {
        // Runs the query on a new thread so the caller never blocks on the lock or on the retry
        // sleeps.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean querySuccess = false;
                // Retries every 400 ms, silently skipping rounds where another async operation is
                // in progress, until a query starts, the manager finishes or the thread is
                // interrupted.
                while (!querySuccess && !isPzd())
                {
                    managerLock.lock();
                    try
                    {
                        if (iabHelper != null)
                        {
                            iabHelper.queryInventoryAsync(queryInventoryListener);
                            querySuccess = true;
                        }
                        else
                        {
                            finishIfIdle();
                        }
                    }
                    catch (IabHelper.IabAsyncInProgressException ignored)
                    {
                    }
                    catch (IllegalStateException ise)
                    {
                        // An unusable helper stops the loop through finished, unless setup is
                        // still running, in which case the loop keeps retrying.
                        finishIfIdle();
                    }
                    finally
                    {
                        managerLock.unlock();
                    }
                    try
                    {
                        TimeUnit.MILLISECONDS.sleep(400L);
                    }
                    catch (InterruptedException ie)
                    {
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Sets the <b>finished</b> flag's value into the <b>true</b> state, if the manager is not
     * initializing now.
     */
    private void finishIfIdle()
    {
        // While initializing, the outcome is left to the setup callbacks, which end with either
        // publishPrices() or fail().
        if (!initializing)
        {
            finished = true;
        }
    }

    //============================== Private-scope methods ==============================

    /**
     * Translates an identifier of the in-app billing inventory's item into the Donative.
     *
     * @param sku the item identifier.
     * @return a Donative which price corresponds the specified item or <b>null</b> if the
     * identifier is not recognized.
     */
    private Donative getDonative(String sku)
    {
        if (sku == null)
        {
            return null;
        }
        // Inverse of getSku2(); unknown or null identifiers give null, which every caller skips.
        switch (sku)
        {
            case "donate1":
                return Donative.EURO_1;
            case "donate2":
                return Donative.EURO_2;
            case "donate5":
                return Donative.EURO_5;
            default:
                return null;
        }
    }

    /**
     * Sets the <b>finished</b> flag's value into the <b>true</b> state and indicates the fail.
     */
    private void fail()
    {
        initializing = false;
        // Unlike failDonation(), nothing is reported to a listener; the failure shows only through
        // isPzd().
        finished = true;
    }

    /**
     * Ends the initialization and passes the known prices to the listener.
     */
    private void publishPrices()
    {
        // Ends initialization even when prices is null after dispose(), in which case the listener
        // is not called.
        initializing = false;
        pricesLock.lock();
        try
        {
            if (prices != null)
            {
                // The listener receives the manager's own map while pricesLock is held.
                pricesListener.onPricesUpdate(prices);
            }
        }
        finally
        {
            pricesLock.unlock();
        }
    }

    /**
     * Notifies about donating finish in case of an error.
     *
     * @param buyingStage shows whether the error occurred while buying or consuming.
     */
    private void failDonation(boolean buyingStage)
    {
        // The finished flag follows the same idle rule as elsewhere, while the listener always
        // hears of the failure.
        finishIfIdle();
        notifyDonatingFinished(buyingStage ?
                DonationResult.ERROR_ON_BUY : DonationResult.ERROR_ON_CONSUME);
    }

    /**
     * Delegates donating error or success to the {@link #donatingFinishedListener}.
     *
     * @param result donating status.
     */
    private void notifyDonatingFinished(DonationResult result)
    {
        // Called from the helper's callbacks as well as directly from donate() and
        // handleActivityResult().
        donatingFinishedListener.onDonatingFinished(result);
    }

    /**
     * Translates a Donative into the identifier of the in-app billing inventory's item.
     *
     * @param donative the donation item.
     * @return an identifier of the inventory's item that corresponds to the specified Donative or
     * <b>null</b> if there is no such identifier.
     */
    private String getSku2(Donative donative)
    {
        String sku4Purchase;
        // A null donative throws NullPointerException here, before donate() takes its lock.
        switch (donative)
        {
            case EURO_1:
                sku4Purchase = "donate1";
                break;
            case EURO_2:
                sku4Purchase = "donate2";
                break;
            case EURO_5:
                sku4Purchase = "donate5";
                break;
            default:
                sku4Purchase = null;
        }
        return sku4Purchase;
    }
}
