/*
 * Drives the screen where the device finds Wi-Fi Direct groups and joins one as a client. The
 * state it shows lives in shared objects reached through App: GroupManager, WiFiDirect,
 * NetworkCommunicator, TickDescription and Notificator. The fragment subscribes to their events in
 * onCreateView and unsubscribes in onDestroy, and most handlers re-read that state into four
 * areas: the own-joint panel, the selected-group panel, the client preparation row and the groups
 * list. User actions (tapping a row, join, disjoin, return to the initial network state, pull to
 * refresh) go to GroupManager, and modal progress dialogs stay open until the matching callback
 * arrives. Returning runs as a two-step Transaction executed by a Transactor.
 */
package com.callania.metronomewifi;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.callania.metronomewifi.network.wifi.WiFiDirect;
import com.callania.metronomewifi.utils.BackgroundResolver;
import com.callania.metronomewifi.utils.DialogUtils;
import com.callania.metronomewifi.utils.TimeString;
import com.callania.metronomewifi.utils.ViewGroupUtils;
import com.callania.metronomewifi.utils.transaction.Transaction;
import com.callania.metronomewifi.utils.transaction.Transactor;
import com.callania.metronomewifi.widget.TextViewEqualinable;

import java.util.List;

import unnamed.DialogHelper;
import unnamed.GroupManager;
import unnamed.GroupsAdapter;
import unnamed.SettingsLauncher;
import unnamed.WiFiSettingsHelper;

/**
 * Позволяет подключиться к выбранной группе как клиенту.
 */
public class NetworkJoinToGroupFragment
        extends NetworkChildFragment
        implements
        WiFiDirect.OnWiFiDirectStateChangeListener,
        NetworkCommunicator.OnClientPreparationsChangedListener,
        GroupManager.AvailableGroupsListener,
        GroupManager.JointDropListener,
        Notificator.DisjoinListener
{

    /**
     * The fragment gives this callback to GroupManager in addFindGroupsCallback. What it does when
     * called depends on performedListener: if a return step is waiting, it finishes that step; if
     * not, it only refreshes the pull-to-refresh spinner.
     */
    private final GroupManager.OperationCallback performedCallback = new GroupManager.OperationCallback()
    {

        /**
         * Завершает ожидающий шаг транзакции возврата, а при его отсутствии обновляет индикатор обновления списка
         * групп.
         */
        @Override
        public void onResult(boolean isAvailable, boolean isCanceled)
        {
            // performedListener is non-null only from the moment the first return step stores its
            // listener until this call. The step is completed with success and the field is
            // cleared, so a later search result cannot complete the same step a second time.
            if (performedListener != null) {
                performedListener.onPerformed(true, null);
                performedListener = null;
            } else {
                // With no return step waiting, the result only means a search ended. The spinner
                // is therefore recomputed from isFindingGroups and the record count.
                updateRefreshing();
            }
        }
    };

    /**
     * GroupManager holds this callback through setGroupCallback; it is not passed to each leave
     * call. It is the only code in the fragment that hides disjoiningDialog, which is shown both
     * by disjoin and by onDisjoinInit.
     */
    private final GroupManager.OperationCallback disjoinCallback = new GroupManager.OperationCallback()
    {

        /**
         * Скрывает диалог отключения.<br>
         * При успешном отключении обновляет интерфейс, иначе, если операция не прервана, сообщает об ошибке.
         *
         * @param isExecuted {@code true}, если операция выполнена, иначе {@code false}.
         * @param isAborted  {@code true}, если операция прервана, иначе {@code false}.
         */
        @Override
        public void onResult(boolean isExecuted, boolean isAborted)
        {
            Activity activity = getActivity();

            // The result can arrive after the fragment is detached. Without an activity there are
            // no resources or views to update, so nothing is done.
            if (activity != null) {
                hideDisjoiningDialog();

                if (isExecuted) {
                    updateMyJointView();
                    updateSelectedGroupView();

                    App             app         = App.getInstance(activity);
                    GroupManager    manager     = app.getNetworkManager();
                    TickDescription description = app.getTickDescription();

                    // Leaving changes the joined MAC, so the list rows are refilled from the
                    // manager to match it.
                    updateAdapter(manager, description);
                } else {
                    // An aborted leave is not reported. Only a failure that was not aborted shows
                    // a toast.
                    if (!isAborted) {
                        Toast.makeText(activity,
                                R.string.error_message_failed_to_disjoin,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * Added to TickDescription in addTickListener and removed in removeTickListener. The rows
     * carry a flag saying whether the tick source is NETWORK, so every tick event refills the
     * adapter to keep that flag current.
     */
    private final TickDescription.TickListener tickListener = new TickDescription.TickListener()
    {
        /**
         * При изменении описания тика обновляет адаптер списка групп.
         */
        @Override
        public void onTick()
        {
            // The event can come while the fragment is detached; in that case the refill is
            // skipped.
            Activity activity = getActivity();

            if (activity != null) {
                App             app         = App.getInstance(activity);
                GroupManager    manager     = app.getNetworkManager();
                TickDescription description = app.getTickDescription();

                updateAdapter(manager, description);
            }
        }
    };

    /**
     * Root of the inflated layout. It is also where the equalineTextViews walk starts in onResume.
     */
    private LinearLayout rootLayout;
    private View         myJointContainer;
    private View         myJointDashboard;
    private View         clientPreparationsContainer;
    private View         selectedGroupContainer;
    private View         selectedGroupDashboard;
    private View         discoveryContainer;
    private TextView     disjoinedText;
    private TextView     clientPreparationsText;
    private TextView     disjoinHintText;
    private TextView     noGroupSelectedText;
    private TextView     jointHintText;
    private Button       initialNetworkStateButton;
    private Button       disjoinButton;
    private Button       joinButton;
    private ProgressBar  clientPreparationsProgress;
    private SwipeRefreshLayout swipeRefresh;
    private ListView           groupsListView;
    /**
     * Stays null if createAdapter ran while detached. Every method that uses this field checks it
     * for null first.
     */
    private GroupsAdapter      adapter;
    private ImageButton        networkSettingsButton;
    private ImageButton        wifiSettingsButton;
    /**
     * Created once per fragment in onCreate. It both builds and runs the return transactions.
     */
    private Transactor   transactor;

    /**
     * Holds the completion listener of the first return step until performedCallback fires. It is
     * null when no such step is pending.
     */
    private Transaction.OnPerformedListener performedListener;
    /**
     * Guards confirmReturn: a second tap while the confirmation is open does not open another
     * dialog. Both the confirm and the cancel callbacks clear it.
     */
    private boolean  returnConfirming;
    /**
     * Same guard for confirmDisjoin.
     */
    private boolean  disjoinConfirming;
    /**
     * Each dialog field is null while its dialog is not showing. The hide methods reset them after
     * dismissing, and the joint-drop OK button resets jointDroppedDialog.
     */
    private Dialog   returningDialog;
    private Dialog   joiningDialog;
    private Dialog   disjoiningDialog;
    private Dialog   jointDroppedDialog;

    /*******************************************************
     * ============ Переопределение Fragment ============ *
     *******************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // showJointDroppedDialog builds a dialog only while this field is null, so it starts out
        // null.
        jointDroppedDialog = null;
        transactor = new Transactor();
        returnConfirming = false;
        disjoinConfirming = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // BackgroundResolver chooses one of two layouts. bindViews then reads the same set of ids
        // from whichever layout was inflated.
        int resourceId = BackgroundResolver.getResource(getActivity(),
                R.layout.fragment_network_join_to_group,
                R.layout.fragment_network_join_to_group_bb);
        View view = inflater.inflate(resourceId, container, false);

        // bindViews runs first because every later step reads the bound fields: createAdapter
        // attaches to groupsListView and decorateSwipeRefresh styles swipeRefresh. Listeners and
        // callbacks are registered before the views are filled from the current state. Click and
        // refresh listeners are attached last, once the views already show that state.
        bindViews(view);                    // saves views
        adapter = createAdapter();          // creates groups adapter
        decorateSwipeRefresh();             // decorates swipe refresh
        registerListeners();                // subscribes listeners for changes
        addFindGroupsCallback();            // adds callback for finding groups
        addDisjoinCallback();               // adds callback for disjoining
        addTickListener();                  // subscribes tick listener
        updateMyJointView();                // prepares my joint view
        updateSelectedGroupView();          // prepares selected group view
        updateGroupsList();                 // shows groups list or discovery
        updateRefreshing();                 // updates refresh progress animation
        updateWiFiSettingsButton();         // updates Wi-Fi settings button
        // Uses the manager's isServerStopping flag, separately from onJointDropped, which shows
        // the dialog only while the fragment is visible.
        checkJointDropped();                // handles joint drop
        setClickListeners();                // attaches click listeners
        setRefreshListener();               // attaches refresh listener
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Posting defers the walk to a later turn of the UI thread's message queue instead of
        // running it inside onResume. The TextViewEqualinable views are therefore reached only
        // after the work currently on the thread has finished.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                equalineTextViews(rootLayout);
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // Undoes every subscription made in onCreateView. The manager, communicator, notificator
        // and tick description are reached through App and are not owned by this fragment.
        // Skipping this would leave them holding this fragment and calling it after it is
        // destroyed.
        unregisterListeners();          // unsubscribes listeners for changes
        removeFindGroupsCallback();     // removes callback for finding groups
        removeDisjoinCallback();        // removes callback for disjoining
        removeTickListener();           // unsubscribes tick listener
        super.onDestroy();
    }

    /*********************************************************
     * ============ Переопределение JointDropListener ============ *
     *********************************************************/

    @Override
    public void onJointDropped()
    {
        Activity activity = getActivity();

        // The dialog is shown only while the fragment is visible; otherwise this event shows
        // nothing. The only other place that can show it is checkJointDropped, which runs in
        // onCreateView.
        if (activity != null && isVisible()) {
            showJointDroppedDialog(activity);
        }
    }

    /************************************************************************
     * ============ Переопределение OnWiFiDirectStateChangeListener ============ *
     ************************************************************************/

    /**
     * При изменении состояния Wi-Fi Direct обновляет панели своего участия и выбранной группы, а также кнопку
     * настроек Wi-Fi.
     *
     * @param wiFiDirect состояние Wi-Fi Direct.
     */
    @Override
    public void onWiFiDirectStateChange(WiFiDirect wiFiDirect)
    {
        // Both panels set their enabled state from WiFiDirect.isEnabled, so a state change has to
        // re-run them. Each panel method checks for a missing activity itself.
        updateMyJointView();
        updateSelectedGroupView();

        Activity activity = getActivity();

        if (activity != null) {
            WiFiSettingsHelper.updateButton(activity, wifiSettingsButton);
        }
    }

    /********************************************************************
     * ============ Переопределение OnClientPreparationsChangedListener ============ *
     ********************************************************************/

    /**
     * При изменении состояния фаз клиентского подключения обновляет соответствующую группу элементов
     * интерфейса.
     */
    @Override
    public void onClientPreparationsChanged()
    {
        updateClientPreparations();
    }

    /**********************************************************
     * ============ Переопределение AvailableGroupsListener ============ *
     **********************************************************/

    /**
     * Обновляет список доступных групп и панель выбранной группы.
     *
     * @param manager менеджер групп.
     */
    @Override
    public void onAvailableGroupsListChange(GroupManager manager)
    {
        // Order of refresh: the rows are refilled first, then the list and the discovery indicator
        // are swapped, then the selected-group panel is rebuilt. That panel is hidden whenever the
        // record list is empty.
        refreshAdapter(manager);
        updateGroupsListVisibility(manager);
        updateSelectedGroupView();
    }

    /**
     * Выводит информационное сообщение о разрыве соединения. По нажатию кнопки сбрасывает присоединённую группу и
     * обновляет интерфейс.
     *
     * @param activity активити.
     */
    private void showJointDroppedDialog(final Activity activity)
    {
        // Only one joint-dropped dialog exists at a time. While one is open, further drops and
        // checkJointDropped calls do nothing.
        if (jointDroppedDialog == null) {
            jointDroppedDialog = DialogUtils.createDialog(activity, R.layout.dialog_info);

            TextView textViewMessage = (TextView) jointDroppedDialog.findViewById(R.id.dialog_text_view_message);
            Button   buttonOk        = (Button)   jointDroppedDialog.findViewById(R.id.dialog_button_ok);

            // The info layout is reused: the message is set here, and the OK button, which the
            // layout may keep hidden, is made visible.
            textViewMessage.setText(R.string.dialog_message_joint_dropped);
            buttonOk.setVisibility(View.VISIBLE);
            buttonOk.setOnClickListener(new View.OnClickListener() {

                /**
                 * При нажатии кнопки сбрасывает присоединённую группу, скрывает диалог и обновляет интерфейс.
                 */
                @Override
                public void onClick(View v)
                {
                    App             app         = App.getInstance(activity);
                    GroupManager    manager     = app.getNetworkManager();

                    // Clears the joined group in the manager before the two panels are redrawn
                    // from the manager's state.
                    manager.clearJoinedGroup();
                    jointDroppedDialog.dismiss();
                    // Nulling the field lets a later drop build a new dialog.
                    jointDroppedDialog = null;

                    updateMyJointView();
                    updateSelectedGroupView();
                }
            });

            jointDroppedDialog.setTitle(R.string.app_name);
            // The dialog is not cancelable, so the back key does not close it. Only OK closes it,
            // and OK also clears the joined group.
            jointDroppedDialog.setCancelable(false);
            jointDroppedDialog.show();
        }
    }

    /*******************************************************************
     * ============ Переопределение Disjoin Listener ============ *
     *******************************************************************/

    @Override
    public void onDisjoinInit()
    {
        // Notificator reports that a disjoin has started. The progress dialog shown here is hidden
        // by disjoinCallback, the same way as the one shown by disjoin.
        Activity activity = getActivity();

        if (activity != null) {
            showDisjoiningDialog(activity);
        }
    }

    /*******************************************************
     * ============ Внутренние методы и классы ============ *
     *******************************************************/

    /**
     * Показывает список групп, если он не пуст, иначе показывает индикатор обнаружения.
     * @param manager менеджер групп.
     */
    private void updateGroupsListVisibility(GroupManager manager)
    {
        // With no records the swipe list is hidden and the discovery indicator takes its place;
        // with any records it is the reverse. After this call exactly one of the two is visible.
        if (manager.getServiceRecords().isEmpty()) {
            swipeRefresh.setVisibility(View.GONE);
            discoveryContainer.setVisibility(View.VISIBLE);
        } else {
            swipeRefresh.setVisibility(View.VISIBLE);
            discoveryContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Запрашивает подтверждение возврата к исходному сетевому состоянию и при подтверждении выполняет возврат.
     *
     * @param activity активити.
     */
    private void confirmReturn(final Activity activity)
    {
        // While a confirmation is pending, further taps return here, so at most one return
        // confirmation dialog is open.
        if (returnConfirming) {
            return;
        }

        returnConfirming = true;

        DialogHelper.showConfirmationDialog(activity,
                R.string.dialog_message_confirm_return,
                R.string.dialog_title_confirm_return,
                new DialogHelper.ConfirmCallback()
                {
                    /**
                     * Выполняет возврат.
                     */
                    @Override
                    public void onConfirm()
                    {
                        // The flag is cleared once the transaction has been started, not when it
                        // finishes. While it runs, the non-cancelable returning dialog stays on
                        // screen.
                        returnToInitialState(activity);
                        returnConfirming = false;
                    }
                },
                new DialogHelper.CancelCallback()
                {
                    /**
                     * Снимает признак ожидания подтверждения.
                     */
                    @Override
                    public void onCancel()
                    {
                        returnConfirming = false;
                    }
                });
    }

    /**
     * Отображает диалог возврата и выполняет транзакцию возврата. По её завершении скрывает диалог и обновляет
     * страницу.
     *
     * @param activity активити.
     */
    private void returnToInitialState(final Activity activity)
    {
        // The progress dialog is shown before the transaction starts. It stays until onComplete,
        // whatever the outcome.
        showReturningDialog(activity);

        Transaction transaction = newReturnTransaction(new Transaction.OnCompleteListener()
        {
            /**
             * Скрывает диалог возврата и обновляет страницу.
             */
            @Override
            public void onComplete(boolean isExecuted, boolean isAborted)
            {
                hideReturningDialog();

                // Runs whether the transaction executed or was aborted, so the page is redrawn
                // either way.
                invalidatePage();
            }
        });

        transactor.performTransaction(transaction);
    }

    /**
     * Создает и настраивает адаптер списка обнаруженных групп.
     *
     * @return адаптер списка обнаруженных групп.
     */
    private GroupsAdapter createAdapter()
    {
        // If called while detached, this returns null and the list view gets no adapter.
        // fillAdapter loads the current records before the adapter is attached, so the first draw
        // already shows them.
        Activity activity = getActivity();
        GroupsAdapter adapter = null;

        if (activity != null) {
            App          app  = App.getInstance(activity);
            adapter      = new GroupsAdapter(activity);

            fillAdapter(app.getNetworkManager(), app.getTickDescription(), adapter);

            groupsListView.setAdapter(adapter);
        }
        return adapter;
    }

    /**
     * Отображает модальный диалог присоединения к группе.
     *
     * @param activity активити.
     */
    private void showJoiningDialog(final Activity activity)
    {
        // The cancel button does not close the dialog itself; it asks the manager to skip the
        // join. The dialog closes only when join's result callback calls hideJoiningDialog.
        joiningDialog = DialogUtils.createDialog(activity, R.layout.dialog_progress);

        TextView textViewMessage = (TextView) joiningDialog.findViewById(R.id.dialog_text_view_message);
        Button   btnCancel       = (Button)   joiningDialog.findViewById(R.id.dialog_button_cancel);

        textViewMessage.setText(R.string.dialog_message_joining);
        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            /**
             * При нажатии кнопки отмены прерывает присоединение к группе.
             */
            @Override
            public void onClick(View view)
            {
                App          app         = App.getInstance(activity);
                GroupManager manager = app.getNetworkManager();

                manager.skipJoinToGroup();
            }
        });

        // Not cancelable, so the back key cannot close it while the join is still running.
        joiningDialog.setTitle(R.string.app_name);
        joiningDialog.setCancelable(false);
        joiningDialog.show();
    }

    /**
     * Возвращает разницу синхронизации.
     *
     * @param activity активити.
     *
     * @return разница синхронизации.
     */
    private String getTimeDiffString(Activity activity)
    {
        // Takes the discrepancy from NetworkCommunicator, formats it with TimeString and puts it
        // into the time_diff string. Only the OVER preparation phase shows this text.
        App app = App.getInstance(activity);
        long                       diff;

        diff = app.getNetworkCommunicator().getSynchronizationDiscrepancy();

        return getString(R.string.time_diff, TimeString.from(activity, diff));
    }

    /**
     * Отображает модальный диалог отключения от текущей группы.
     *
     * @param activity активити.
     */
    private void showDisjoiningDialog(final Activity activity)
    {
        // Unlike the joining dialog, the cancel button is hidden and the dialog is not cancelable.
        // A disjoin therefore cannot be interrupted from this screen, and disjoinCallback closes
        // the dialog.
        disjoiningDialog = DialogUtils.createDialog(activity, R.layout.dialog_progress);

        TextView textViewMessage = (TextView) disjoiningDialog.findViewById(R.id.dialog_text_view_message);
        Button   btnCancel       = (Button)   disjoiningDialog.findViewById(R.id.dialog_button_cancel);

        textViewMessage.setText(R.string.dialog_message_disjoining);
        btnCancel.setVisibility(View.GONE);

        disjoiningDialog.setTitle(R.string.app_name);
        disjoiningDialog.setCancelable(false);
        disjoiningDialog.show();
    }

    /**
     * Отображает модальный диалог возврата.
     *
     * @param activity активити.
     */
    private void showReturningDialog(Activity activity)
    {
        // Same pattern, with no cancel button and no cancel by back key. The dialog closes only in
        // the return transaction's onComplete.
        returningDialog = DialogUtils.createDialog(activity, R.layout.dialog_progress);

        TextView textViewMessage = (TextView) returningDialog.findViewById(R.id.dialog_text_view_message);
        Button   btnCancel       = (Button)   returningDialog.findViewById(R.id.dialog_button_cancel);

        textViewMessage.setText(R.string.dialog_message_returning);
        btnCancel.setVisibility(View.GONE);

        returningDialog.setTitle(R.string.app_name);
        returningDialog.setCancelable(false);
        returningDialog.show();
    }

    /**
     * Создаёт транзакцию возврата: сначала прекращает поиск групп, затем отключается от группы, если подключение
     * активно.
     *
     * @param onComplete слушатель завершения транзакции.
     *
     * @return транзакция возврата.
     */
    private Transaction newReturnTransaction(Transaction.OnCompleteListener onComplete)
    {
        // The transactor runs two steps in order: the first stops the group search, the second
        // leaves the group. Each step's reaction reports success at once, so a rollback has
        // nothing to undo. Each step also reports success when the fragment is detached, so the
        // transaction never waits on a fragment that is gone.
        return transactor.newTransaction(onComplete)
                .nextStep(
                        new Transaction.Action()
                        {
                            /**
                             * Сбрасывает выбор группы, отключает обнаружение и прекращает поиск групп. Шаг
                             * завершается в {@link #performedCallback}.
                             *
                             * @param transaction транзакция.
                             * @param onPerformed слушатель свершения.
                             */
                            @Override
                            public void perform(Transaction transaction,
                                    final Transaction.OnPerformedListener onPerformed)
                            {
                                Activity activity = getActivity();

                                if (activity != null) {
                                    App          app         = App.getInstance(activity);
                                    GroupManager manager = app.getNetworkManager();

                                    // The selection is cleared and discovery is turned off before
                                    // the search is skipped.
                                    manager.setSelectedGroupMac(null);
                                    manager.setDiscoveryEnabled(false);
                                    // The listener is stored before skipFindingGroups is called,
                                    // so a callback that arrives during that call already finds it
                                    // in place.
                                    performedListener = onPerformed;
                                    manager.skipFindingGroups();
                                } else {
                                    onPerformed.onPerformed(true, null);
                                }
                            }
                        },
                        new Transaction.Reaction()
                        {
                            /**
                             * Сразу завершает откат.
                             *
                             * @param transaction транзакция.
                             * @param onRollback  слушатель свершения отката.
                             */
                            @Override
                            public void perform(Transaction transaction, Transaction.OnPerformedListener onRollback)
                            {
                                onRollback.onPerformed(true, null);
                            }
                        },
                        null
                )
                .nextStep(
                        new Transaction.Action()
                        {
                            /**
                             * Останавливает поиск сервисов и при активном подключении отключается от текущей группы.
                             *
                             * @param transaction транзакция.
                             * @param onPerformed слушатель свершения.
                             */
                            @Override
                            public void perform(final Transaction transaction,
                                    final Transaction.OnPerformedListener onPerformed)
                            {
                                Activity activity = getActivity();

                                if (activity != null) {
                                    App                        app         = App.getInstance(activity);
                                    GroupManager manager     = app.getNetworkManager();

                                    // The service search is stopped even when no group is joined.
                                    manager.stopServiceSearch();

                                    // A leave is requested only when the joint is active;
                                    // otherwise the step completes at once.
                                    if (manager.isJoinedActive()) {
                                        manager.leaveGroup(new GroupManager.OperationCallback()
                                        {
                                            /**
                                             * Завершает шаг независимо от результата отключения.
                                             */
                                            @Override
                                            public void onResult(boolean isExecuted, boolean isAborted)
                                            {
                                                onPerformed.onPerformed(true, null);
                                            }
                                        });
                                    } else {
                                        onPerformed.onPerformed(true, null);
                                    }
                                } else {
                                    onPerformed.onPerformed(true, null);
                                }
                            }
                        },
                        new Transaction.Reaction()
                        {
                            /**
                             * Сразу завершает откат.
                             *
                             * @param transaction транзакция.
                             * @param onRollback  слушатель свершения отката.
                             */
                            @Override
                            public void perform(Transaction transaction, Transaction.OnPerformedListener onRollback)
                            {
                                onRollback.onPerformed(true, null);
                            }
                        },
                        null
                );
    }

    /**
     * Показывает индикатор обновления, пока идёт поиск групп и список групп не пуст.
     */
    private void updateRefreshing()
    {
        Activity activity = getActivity();

        if (activity != null) {
            App app = App.getInstance(activity);
            GroupManager     groupManager     = app.getNetworkManager();
            boolean isFinding =
                    groupManager.isFindingGroups();
            List<GroupManager.ServiceRecord> records =
                    groupManager.getServiceRecords();

            // The spinner is on only when a search is running and at least one record exists. With
            // no records the swipe layout is hidden in favour of the discovery indicator.
            // Examples: searching with 0 records gives off, searching with 3 records gives on, not
            // searching gives off.
            swipeRefresh.setRefreshing(isFinding && !records.isEmpty());
        }
    }

    /**
     * Синхронизирует видимость моего сетевого участия.
     * Если клиент присоединён к группе, показывает панель с подсказкой отключения и фазой подготовки клиента.
     */
    private void updateMyJointView()
    {
        Activity activity = getActivity();

        if (activity != null) {
            App                         app     = App.getInstance(activity);
            // The container is always visible; only its enabled state follows Wi-Fi Direct. With
            // Wi-Fi Direct off the joint state is still shown, but its controls are disabled.
            myJointContainer.setVisibility(View.VISIBLE);

            GroupManager manager     = app.getNetworkManager();
            boolean      enabled = app.getWiFiDirect().isEnabled();

            ViewGroupUtils.setEnabledWithChildren(myJointContainer, enabled);

            // Not joined: only the disjoined text shows. Joined: the dashboard shows, and its hint
            // and preparation phase are refreshed.
            if (!manager.isJoinedToGroup()) {
                disjoinedText.setVisibility(View.VISIBLE);
                myJointDashboard.setVisibility(View.GONE);
            } else {
                disjoinedText.setVisibility(View.GONE);
                myJointDashboard.setVisibility(View.VISIBLE);

                // The dashboard contents are refreshed here only while it is visible.
                // updateClientPreparations is also called on its own from
                // onClientPreparationsChanged.
                updateMyJointDashboard();
            }
        }
    }

    /**
     * Fills both parts of the joined dashboard: the disjoin hint and the client preparation phase.
     */
    private void updateMyJointDashboard()
    {
        updateDisjoinHint();
        updateClientPreparations();
    }

    /**
     * Puts the joined group's name from the manager into the hint_disjoin_from_group format.
     */
    private void updateDisjoinHint()
    {
        Activity activity = getActivity();

        if (activity != null) {
            App          app         = App.getInstance(activity);
            GroupManager manager     = app.getNetworkManager();
            String       name        = manager.getJoinedGroupName();
            String       hint        = getString(R.string.hint_disjoin_from_group, name);

            disjoinHintText.setText(hint);
        }
    }

    /**
     * Синхронизирует панель выбранной группы.
     */
    private void updateSelectedGroupView()
    {
        Activity activity = getActivity();

        if (activity != null) {
            App                         app     = App.getInstance(activity);
            GroupManager manager     = app.getNetworkManager();
            List<GroupManager.ServiceRecord> services = manager.getServiceRecords();

            // With no records at all the whole panel is hidden, even if the manager still holds a
            // selected MAC.
            if (services.isEmpty()) {
                selectedGroupContainer.setVisibility(View.GONE);
            } else {
                selectedGroupContainer.setVisibility(View.VISIBLE);

                WiFiDirect wiFiDirect     = app.getWiFiDirect();
                boolean    enabled = wiFiDirect.isEnabled();

                // The enabled state follows Wi-Fi Direct, in the same way as the own-joint panel.
                ViewGroupUtils.setEnabledWithChildren(selectedGroupContainer, enabled);

                // With a selection the dashboard is shown and refreshed; without one, the no-group
                // text is shown instead.
                if (!manager.hasSelectedGroup()) {
                    noGroupSelectedText.setVisibility(View.VISIBLE);
                    selectedGroupDashboard.setVisibility(View.GONE);
                } else {
                    noGroupSelectedText.setVisibility(View.GONE);
                    selectedGroupDashboard.setVisibility(View.VISIBLE);

                    updateSelectedGroupDashboard();
                }
            }
        }
    }

    /**
     * Синхронизирует доступность и подсказку интерфейса присоединения к группе.
     */
    private void updateSelectedGroupDashboard()
    {
        Activity activity = getActivity();

        if (activity != null) {
            App app     = App.getInstance(activity);
            WiFiDirect wiFiDirect     = app.getWiFiDirect();
            GroupManager manager     = app.getNetworkManager();
            boolean      enabled      = wiFiDirect.isEnabled();
            boolean      joined       = manager.isJoinedToGroup();
            boolean      joinedToSelected = manager.isJoinedToSelectedGroup();
            String       name             = manager.getSelectedGroupName();


            // Join controls are enabled only when Wi-Fi Direct is on and no group is joined, so a
            // client has to disjoin before joining another group. Example: Wi-Fi Direct on and
            // joined to any group gives disabled controls.
            ViewGroupUtils.setEnabledWithChildren(selectedGroupDashboard, enabled && !joined);

            // An empty or null name leaves the hint text unchanged. Otherwise the hint says either
            // that the selected group is already joined or that it can be joined. While any group
            // is joined the controls above are disabled, but the hint still shows which case
            // applies.
            if (!TextUtils.isEmpty(name)) {
                String hint;

                if(joinedToSelected) {
                    hint = getString(R.string.hint_already_joined_to_group, name);
                }else {
                    hint = getString(R.string.hint_join_to_group, name);
                }

                jointHintText.setText(hint);
            }
        }
    }

    /**
     * Отображает текущую фазу подготовки клиента.
     */
    private void updateClientPreparations()
    {
        Activity activity = getActivity();

        if (activity != null) {
            App app = App.getInstance(activity);
            NetworkCommunicator communicator = app.getNetworkCommunicator();
            NetworkCommunicator.ClientPreparations preparations = communicator.getPreparations();

            // Maps the phase to the row. NONE hides the row. PING and SYNC show it with the
            // progress bar and a label. OVER hides the progress bar and shows the measured time
            // difference instead.
            switch (preparations) {
                case NONE:
                    clientPreparationsContainer.setVisibility(View.GONE);
                    break;
                case PING:
                    clientPreparationsContainer.setVisibility(View.VISIBLE);
                    clientPreparationsProgress.setVisibility(View.VISIBLE);
                    clientPreparationsText.setText(R.string.ping);
                    break;
                case SYNC:
                    clientPreparationsContainer.setVisibility(View.VISIBLE);
                    clientPreparationsProgress.setVisibility(View.VISIBLE);
                    clientPreparationsText.setText(R.string.sync);
                    break;
                case OVER:
                    String timeDiff;

                    clientPreparationsContainer.setVisibility(View.VISIBLE);
                    clientPreparationsProgress.setVisibility(View.GONE);
                    timeDiff = getTimeDiffString(activity);
                    clientPreparationsText.setText(timeDiff);
                    break;
            }
        }
    }

    /**
     * Устанавливает кнопке Wi-Fi настройки надлежащий визуальный ранг.
     */
    private void updateWiFiSettingsButton()
    {
        Activity activity = getActivity();

        if (activity != null) {
            WiFiSettingsHelper.updateButton(activity, wifiSettingsButton);
        }
    }

    /**
     * При наличии признака разрыва соединения отображает сообщение о нём.
     */
    private void checkJointDropped()
    {
        Activity activity = getActivity();

        if (activity != null) {
            App          app           = App.getInstance(activity);
            GroupManager manager       = app.getNetworkManager();
            // Read once, when the view is built. The dialog is shown without the visibility check
            // that onJointDropped applies.
            boolean       serverStopping = manager.isServerStopping();

            if (serverStopping) {
                showJointDroppedDialog(activity);
            }
        }
    }

    /**
     * Подключает элементы разметки к полям.
     *
     * @param view корень разметки фрагмента.
     */
    private void bindViews(View view)
    {
        // Each id is looked up once. A cast throws ClassCastException if the view under an id is
        // of a different type than its field.
        rootLayout = (LinearLayout) view.findViewById(R.id.linear_layout_root);
        myJointContainer = view.findViewById(R.id.container_my_joint);
        myJointDashboard = view.findViewById(R.id.container_my_joint_dashboard);
        clientPreparationsContainer = view.findViewById(R.id.container_client_preparations);
        selectedGroupContainer = view.findViewById(R.id.container_selected_group);
        selectedGroupDashboard = view.findViewById(R.id.container_selected_group_dashboard);
        discoveryContainer = view.findViewById(R.id.container_discovery);
        disjoinedText = (TextView) view.findViewById(R.id.text_view_i_am_disjoined);
        clientPreparationsText = (TextView) view.findViewById(R.id.text_view_client_preparations);
        disjoinHintText = (TextView) view.findViewById(R.id.text_view_disjoint_hint);
        noGroupSelectedText = (TextView) view.findViewById(R.id.text_view_no_group_is_selected);
        jointHintText = (TextView) view.findViewById(R.id.text_view_joint_hint);
        initialNetworkStateButton = (Button) view.findViewById(R.id.button_initial_network_state);
        disjoinButton = (Button) view.findViewById(R.id.button_disjoin);
        joinButton = (Button) view.findViewById(R.id.button_join);
        clientPreparationsProgress = (ProgressBar) view.findViewById(R.id.progress_bar_client_preparations);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_groups);
        groupsListView = (ListView) view.findViewById(R.id.list_view_groups);
        networkSettingsButton = (ImageButton) view.findViewById(R.id.image_button_network_settings);
        wifiSettingsButton = (ImageButton) view.findViewById(R.id.image_button_wifi_settings);
    }

    /**
     * Подписывается на события:
     *
     * <ul>
     * <li>изменения состояния Wi-Fi Direct</li>
     * <li>изменения фаз подготовки клиента</li>
     * <li>изменения набора обнаруженных групп</li>
     * <li>разрыва текущего соединения</li>
     * <li>начала отключения от группы</li>
     * </ul>
     */
    private void registerListeners()
    {
        Activity activity = getActivity();

        if (activity != null) {
            App                  app        = App.getInstance(activity);
            WiFiDirect wiFiDirect = app.getWiFiDirect();

            // WiFiDirect takes listeners with add, while the other sources are given this fragment
            // with set. unregisterListeners passes this fragment back to the matching remove or
            // clear call on each of them.
            wiFiDirect.addOnWiFiDirectStateChangeListener(this);
            app.getNetworkCommunicator().setPreparationsListener(this);
            app.getNetworkManager().setGroupsListener(this);
            app.getNetworkManager().setJointDropListener(this);
            app.getNotificator().setDisjoinListener(this);
        }
    }

    /**
     * Регистрирует в менеджере групп обработчик результата отключения от группы.
     */
    private void addDisjoinCallback()
    {
        Activity activity = getActivity();

        if (activity != null) {
            App          app         = App.getInstance(activity);
            GroupManager manager     = app.getNetworkManager();

            // disjoin passes an empty callback to leaveGroup. Hiding the disjoining dialog and
            // redrawing the panels after a leave therefore rely on this registered callback.
            manager.setGroupCallback(disjoinCallback);
        }
    }

    /**
     * Регистрирует в менеджере групп обработчик результата поиска групп.
     */
    private void addFindGroupsCallback()
    {
        Activity activity = getActivity();

        if (activity != null) {
            App          app         = App.getInstance(activity);
            GroupManager manager     = app.getNetworkManager();

            // Pull to refresh calls findGroups with null, so this registered callback is where the
            // fragment reacts to searches.
            manager.setFindGroupsCallback(performedCallback);
        }
    }

    /**
     * Подписывается на изменения описания тика.
     */
    private void addTickListener()
    {
        Activity activity = getActivity();

        if (activity != null) {
            App                              app         = App.getInstance(activity);
            TickDescription description = app.getTickDescription();

            // Needed because each row carries whether the tick source is the network.
            description.addListener(tickListener);
        }
    }

    /**
     * Передаёт менеджеру групп MAC группы, выбранной в адаптере.
     */
    private void applySelectedGroup()
    {
        // Reads the adapter's selection after toggleSelection has changed it. No selected record
        // gives a null MAC, which clears the selection in the manager.
        if (adapter != null) {
            GroupManager.ServiceRecord service = adapter.getSelectedRecord();
            String       groupMac = (service != null) ? service.mac : null;
            Activity     activity = getActivity();

            if (activity != null) {
                App          app         = App.getInstance(activity);
                GroupManager manager     = app.getNetworkManager();

                manager.setSelectedGroupMac(groupMac);
            }
        }
    }

    /**
     * Назначает слушатели выбора элемента списка групп и нажатий кнопок возврата, отключения, присоединения,
     * сетевых настроек и настроек Wi-Fi.
     */
    private void setClickListeners()
    {
        groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A tap selects the row, or deselects it if it was already selected. The adapter
                // is updated first because applySelectedGroup reads the selection from it; the
                // panel is redrawn last, from the manager.
                if (position != AdapterView.INVALID_POSITION) {
                    toggleSelection(position);
                    applySelectedGroup();
                    updateSelectedGroupView();
                }
            }
        });
        // Each button below first checks for an attached activity and does nothing without one.
        initialNetworkStateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Activity activity = getActivity();

                if (activity != null) {
                    confirmReturn(activity);
                }
            }
        });
        disjoinButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Activity activity = getActivity();

                if (activity != null) {
                    confirmDisjoin(activity);
                }
            }
        });
        joinButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Activity activity = getActivity();

                if (activity != null) {
                    join(activity);
                }
            }
        });
        // The settings buttons hand off to SettingsLauncher and WiFiSettingsHelper; this fragment
        // keeps no state for them.
        networkSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Activity activity = getActivity();

                if (activity != null) {
                    SettingsLauncher.launch(activity);
                }
            }
        });
        wifiSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Activity activity = getActivity();

                if (activity != null) {
                    WiFiSettingsHelper.openSettings(activity);
                }
            }
        });
    }

    /**
     * Назначает слушатель события обновления.
     */
    private void setRefreshListener()
    {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                Activity activity = getActivity();

                if (activity != null) {
                    App          app         = App.getInstance(activity);
                    GroupManager manager     = app.getNetworkManager();
                    boolean      enabled = app.getWiFiDirect().isEnabled();

                    // A search starts only while Wi-Fi Direct is on. When it is off, no search
                    // starts, and updateRefreshing sets the spinner the swipe gesture turned on
                    // back to the manager's current state.
                    if (enabled) {
                        manager.findGroups(null);
                    } else {
                        updateRefreshing();
                    }
                }
            }
        });
    }

    /**
     * Отписывается от событий:
     *
     * <ul>
     * <li>изменения состояния Wi-Fi Direct</li>
     * <li>изменения фаз подготовки клиента</li>
     * <li>изменения набора обнаруженных групп</li>
     * <li>разрыва текущего соединения</li>
     * <li>начала отключения от группы</li>
     * </ul>
     */
    private void unregisterListeners()
    {
        // Each call mirrors one in registerListeners and passes this fragment, so every source can
        // drop the same listener it was given.
        Activity activity = getActivity();

        if (activity != null) {
            App                  app        = App.getInstance(activity);
            WiFiDirect wiFiDirect = app.getWiFiDirect();

            wiFiDirect.removeOnWiFiDirectStateChangeListener(this);
            app.getNetworkCommunicator().removePreparationsListener(this);
            app.getNetworkManager().clearGroupsListener(this);
            app.getNetworkManager().clearJointDropListener(this);
            app.getNotificator().removeDisjoinListener(this);
        }
    }

    /**
     * Удаляет из менеджера групп обработчик результата отключения от группы.
     */
    private void removeDisjoinCallback()
    {
        Activity activity = getActivity();

        if (activity != null) {
            App          app         = App.getInstance(activity);
            GroupManager manager     = app.getNetworkManager();

            // Passes the same disjoinCallback instance that addDisjoinCallback registered.
            manager.clearGroupCallback(disjoinCallback);
        }
    }

    /**
     * Удаляет из менеджера групп обработчик результата поиска групп.
     */
    private void removeFindGroupsCallback()
    {
        Activity activity = getActivity();

        if (activity != null) {
            App          app         = App.getInstance(activity);
            GroupManager manager     = app.getNetworkManager();

            // Passes the same performedCallback instance that addFindGroupsCallback registered.
            manager.clearFindGroupsCallback(performedCallback);
        }
    }

    /**
     * Отписывается от изменений описания тика.
     */
    private void removeTickListener()
    {
        Activity activity = getActivity();

        if (activity != null) {
            App                              app         = App.getInstance(activity);
            TickDescription description = app.getTickDescription();

            // Removes the listener instance added in addTickListener.
            description.removeListener(tickListener);
        }
    }

    /**
     * Отображает диалог присоединения и присоединяется к выбранной группе. При успехе обновляет интерфейс, иначе,
     * если операция не прервана, сообщает об ошибке.
     *
     * @param activity активити.
     */
    private void join(final Activity activity)
    {
        // The manager and the tick description are captured as final because the result callback
        // uses them after join has returned.
        final App          app         = App.getInstance(activity);
        final GroupManager manager     = app.getNetworkManager();
        final TickDescription description = app.getTickDescription();

        // The dialog is shown before the join starts, so even a result delivered during
        // connectToSelectedGroup finds joiningDialog set and hides it.
        showJoiningDialog(activity);
        manager.connectToSelectedGroup(
                new GroupManager.OperationCallback()
                {
                    @Override
                    public void onResult(boolean isExecuted, boolean isAborted)
                    {
                        // The dialog is hidden for every outcome: success, failure or abort.
                        hideJoiningDialog();

                        if (isExecuted) {
                            updateMyJointView();
                            updateSelectedGroupView();
                            // A successful join changes the joined MAC, so the rows are refilled
                            // to match.
                            updateAdapter(manager, description);
                        } else {
                            // An aborted join ends without a message; any other failure shows a
                            // short toast.
                            if (!isAborted) {
                                Toast.makeText(activity,
                                        R.string.error_message_failed_to_join_to_group,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Отображает диалог отключения и отключается от текущей группы.
     */
    private void disjoin(final Activity activity)
    {
        // The callback given to leaveGroup does nothing. The dialog shown before the call is
        // hidden by disjoinCallback, which is registered with the manager.
        GroupManager manager = App.getInstance(activity).getNetworkManager();

        showDisjoiningDialog(activity);
        manager.leaveGroup(new GroupManager.OperationCallback()
        {
            @Override
            public void onResult(boolean isExecuted, boolean isAborted)
            {
            }
        });
    }

    /**
     * Запрашивает подтверждение отключения от текущей группы и при подтверждении выполняет отключение.
     */
    private void confirmDisjoin(final Activity context)
    {
        // Same single-dialog guard as confirmReturn, using disjoinConfirming.
        if (disjoinConfirming) {
            return;
        }

        disjoinConfirming = true;

        DialogHelper.showConfirmationDialog(context,
                R.string.dialog_message_confirm_disjoin,
                R.string.dialog_title_confirm_disjoin,
                new DialogHelper.ConfirmCallback()
                {
                    /**
                     * Выполняет отключение от текущей группы.
                     */
                    @Override
                    public void onConfirm()
                    {
                        disjoin(context);
                        // Cleared right after the leave is started. From then on the
                        // non-cancelable disjoining dialog stays up until the result.
                        disjoinConfirming = false;
                    }
                },
                new DialogHelper.CancelCallback()
                {
                    /**
                     * Снимает признак ожидания подтверждения.
                     */
                    @Override
                    public void onCancel()
                    {
                        disjoinConfirming = false;
                    }
                });
    }

    /**
     * Скрывает модальный диалог присоединения к группе.
     */
    private void hideJoiningDialog()
    {
        // The null check makes repeated calls harmless, and clearing the field lets the next show
        // create a fresh dialog.
        if (joiningDialog != null) {
            joiningDialog.dismiss();
            joiningDialog = null;
        }
    }

    /**
     * Просто скрывает модальный диалог отключения от группы.
     */
    private void hideDisjoiningDialog()
    {
        // Same null-safe pattern as hideJoiningDialog.
        if (disjoiningDialog != null) {
            disjoiningDialog.dismiss();
            disjoiningDialog = null;
        }
    }

    /**
     * Скрывает диалог возврата.
     */
    private void hideReturningDialog()
    {
        // Same null-safe pattern, called from the return transaction's onComplete.
        if (returningDialog != null) {
            returningDialog.dismiss();
            returningDialog = null;
        }
    }

    /**
     * Обновляет адаптер по данным менеджера групп и текущему описанию тика.
     * @param manager менеджер групп.
     */
    private void refreshAdapter(final GroupManager manager)
    {
        // Reads the tick description itself; the manager comes from the caller,
        // onAvailableGroupsListChange.
        final Activity activity = getActivity();

        if (activity != null) {
            App                              app         = App.getInstance(activity);
            TickDescription description = app.getTickDescription();

            updateAdapter(manager, description);
        }
    }

    /**
     * Обновляет входные данные адаптера и перерисовывает список.
     * @param manager     менеджер группы.
     * @param description описание тика.
     */
    private void updateAdapter(GroupManager manager, TickDescription description)
    {
        // A null adapter means none was ever created, so nothing is refilled.
        if (adapter != null) {
            fillAdapter(manager, description, adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Обновляет входные данные адаптера.
     * @param manager         менеджер группы.
     * @param tickDescription описание тика.
     * @param adapter         адаптер.
     */
    private void fillAdapter(GroupManager manager, TickDescription tickDescription, GroupsAdapter adapter)
    {
        // Copies four values to the adapter: the records, the selected MAC, the joined MAC, and
        // whether ticks come from the network. Example: with TickSource NETWORK the flag is true;
        // with any other source it is false.
        List<GroupManager.ServiceRecord> services   = manager.getServiceRecords();
        String                    selected   = manager.getSelectedGroupMac();
        String                    communicated = manager.getJoinedGroupMac();

        adapter.setRecords(services);
        adapter.setSelectedMac(selected);
        adapter.setJoinedMac(communicated);
        adapter.setNetworkTickSource(tickDescription.getSource() == TickDescription.TickSource.NETWORK);
    }

    /**
     * Выбирает группу в адаптере или снимает выбор, если она уже выбрана.
     * @param position положение в списке.
     */
    private void toggleSelection(int position)
    {
        // Tapping the same position twice deselects it. With row 2 selected, tapping 2 sets -1 and
        // tapping 4 sets 4.
        if(adapter != null) {
            if (position != adapter.getSelectedPosition()) {
                adapter.setSelectedPosition(position);
            } else {
                adapter.setSelectedPosition(-1);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Переключает видимость списка групп и индикатора обнаружения.
     */
    private void updateGroupsList()
    {
        Activity activity = getActivity();

        if (activity != null) {
            App          app         = App.getInstance(activity);
            GroupManager manager     = app.getNetworkManager();

            // Used at creation; later changes reach updateGroupsListVisibility through
            // onAvailableGroupsListChange.
            updateGroupsListVisibility(manager);
        }
    }

    /**
     * Walks the view tree depth first and calls equaline on each TextViewEqualinable it finds.
     */
    private void equalineTextViews(ViewGroup viewGroup)
    {
        View child;
        ViewGroup childGroup;
        int count = viewGroup.getChildCount();

        for (int i = 0; i < count; i++) {
            child = viewGroup.getChildAt(i);

            // A TextViewEqualinable that is also a ViewGroup is not descended into, because the
            // first branch is checked first.
            if (child instanceof TextViewEqualinable) {
                ((TextViewEqualinable)child).equaline();
            } else if (child instanceof ViewGroup) {
                childGroup = (ViewGroup)child;
                equalineTextViews(childGroup);
            }
        }
    }

    /**
     * Sets the spinner's white background and the black and orange colors it cycles through. Runs
     * after bindViews because it needs swipeRefresh.
     */
    private void decorateSwipeRefresh()
    {
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.color_white);
        swipeRefresh.setColorSchemeResources(
                R.color.color_black,
                R.color.color_orange
        );
    }
}
