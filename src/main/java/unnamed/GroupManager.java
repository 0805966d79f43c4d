/*
 * Runs Wi-Fi Direct group hosting, group discovery and joining by turning each operation into a
 * chain of asynchronous steps. The single Transactor runs each chain, and each step calls
 * WiFiDirect, WiFi or NetworkCommunicator. Public calls such as createGroup, startFindingGroups,
 * connectToSelectedGroup, leaveGroup and deleteGroup build these chains and report back through
 * OperationCallback or the fire* listeners. Shared fields record what is hosted, what is joined,
 * what is selected and which services were discovered. The *Owned flags let the disconnect,
 * client-stop and server-stop listeners tell teardown done by this class apart from an unexpected
 * drop, which skips running transactions and starts a removal transaction. A Wi-Fi reset parks a
 * step in pendingPerformedListener until onWiFiDirectStateChange sees Wi-Fi Direct enabled again.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.callania.metronomewifi.NetworkCommunicator;
import com.callania.metronomewifi.log.ILogger;
import com.callania.metronomewifi.network.wifi.WiFi;
import com.callania.metronomewifi.network.wifi.WiFiDirect;
import com.callania.metronomewifi.utils.transaction.Transaction;
import com.callania.metronomewifi.utils.transaction.Transactor;
import com.evnoza.arnold.framework.utils.MacUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Менеджер групп.
 */
public class GroupManager implements
        WiFiDirect.OnWiFiDirectStateChangeListener,
        WiFiDirect.OnAvailableServicesListChangeListener {
    /**
     * Used only to switch the radio off and on again when a service request, a discovery or a
     * group creation has failed.
     */
    public final WiFi wifi;
    /**
     * Source of discovered services, connection info and every P2P call; the constructor registers
     * this manager on it for state changes, service-list changes and disconnects.
     */
    public final WiFiDirect wifiDirect;
    /**
     * Runs the socket server while hosting and the client while joined; its unexpected stop events
     * reach clientStoppedListener and serverStoppedListener.
     */
    public final NetworkCommunicator communicator;
    /**
     * Receives a trace line at the start of each public operation and on every listener event.
     */
    public final ILogger logger;
    /**
     * Runs every transaction built below; the ids it returns for create, search and join are kept
     * so those transactions can be skipped or reset later.
     */
    public final Transactor transactor;
    /**
     * Id of the running create-group transaction, or -1 when none; assigned from
     * performTransaction, set back to -1 in the completion listener and read by
     * skipCreateGroupTransactionCheck.
     */
    public long createGroupTransactionId;

    /**
     * Id of the running find-groups transaction, or -1; also lets the watchdog reset a search that
     * is taking too long.
     */
    public long findGroupsTransactionId;
    /**
     * Id of the running join transaction, or -1 when no join is in flight.
     */
    public long joinTransactionId;
    /**
     * Name of the service hosted by this device; non-empty means a group was created, and only
     * deleteGroup, a failed createGroup or clearHostedGroup set it back to null.
     */
    public String localServiceName;
    /**
     * Copy of the services WiFiDirect last reported, rebuilt in place on each list change;
     * getServiceRecords hands out this same list object.
     */
    public final List<ServiceRecord> availableServices;
    /**
     * When true, resetServices and Wi-Fi Direct coming back on may restart the search, and the
     * watchdog may reset a stalled search.
     */
    public boolean discoveryEnabled;
    /**
     * MAC of the group picked by the user; connectToSelectedGroup joins it, and resetServices sets
     * it back to null.
     */
    public String selectedGroupMac;
    /**
     * True from the start of startFindingGroups until its transaction completes.
     */
    public boolean findingGroups;
    /**
     * Latches true once a search transaction arrives and stays so until stopServiceSearch; while
     * true a new search keeps WiFiDirect's earlier service list instead of clearing it.
     */
    public boolean serviceSearchActive;
    /**
     * MAC of the group joined successfully; set only by connectToSelectedGroup and cleared by
     * leaveGroup or clearJoinedGroup.
     */
    public String joinedGroupMac;
    /**
     * Set when startGroupRemoval still finds a hosted service after a drop; it hides that service
     * from isHostingService until clearHostedGroup.
     */
    public boolean clientStopping;
    /**
     * Set when startJointRemoval still finds a joined group after a drop; it makes isJoinedActive
     * false until clearJoinedGroup.
     */
    public boolean serverStopping;
    /**
     * Stored callback told about leaveGroup results through invokeGroupCallback, on top of the
     * callback passed to leaveGroup.
     */
    public OperationCallback groupCallback;
    /**
     * Stored callback told about every finished search, and told about a skip when no search is
     * running.
     */
    public OperationCallback findGroupsCallback;
    /**
     * Delivers the 5000 ms search watchdog message to timeoutListener.
     */
    public final TimeoutHandler timeoutHandler;
    /**
     * True while a step has toggled Wi-Fi and waits for Wi-Fi Direct to come back;
     * onWiFiDirectStateChange then releases that step instead of treating the state change as
     * external.
     */
    public boolean wifiResetPending;
    /**
     * Single listener slot; set and clear methods replace it or drop it by identity.
     */
    public JointDropListener jointDropListener;
    public GroupDropListener groupDropListener;
    public GroupChangeListener groupChangeListener;
    public AvailableGroupsListener groupsListener;
    /**
     * Completion handle of the step parked on a Wi-Fi reset; finishPending calls it and drops it.
     */
    public Transaction.OnPerformedListener pendingPerformedListener;
    /**
     * Set just before this class removes a P2P group or resets Wi-Fi, so the next disconnect event
     * is swallowed instead of triggering removal; also cleared by step 0 reactions and by result
     * steps.
     */
    public boolean disconnectOwned;
    /**
     * Set before this class stops the client itself, so clientStoppedListener swallows that stop
     * instead of treating it as sudden.
     */
    public boolean clientStopOwned;
    /**
     * Set before this class stops the server or removes a hosted group, so serverStoppedListener
     * swallows the resulting stop.
     */
    public boolean serverStopOwned;

    /**
     * Конструктор.
     *
     * @param wifi         Модуль Wi-Fi.
     * @param wifiDirect   Модуль Wi-Fi P2P.
     * @param communicator Коммуникатор.
     * @param logger       Отладчик.
     */
    public GroupManager(
            WiFi wifi,
            WiFiDirect wifiDirect,
            NetworkCommunicator communicator,
            ILogger logger) {
        // Instance field initializers, including timeoutListener, disconnectListener,
        // clientStoppedListener and serverStoppedListener, run before this body, so they are
        // already assigned when handed on below.
        this.wifi = wifi;
        this.wifiDirect = wifiDirect;
        this.communicator = communicator;
        this.logger = logger;
        this.transactor = new Transactor();
        // -1 marks that no transaction of that kind is in flight, for all three ids.
        this.createGroupTransactionId = -1;
        this.findGroupsTransactionId = -1;
        this.joinTransactionId = -1;
        this.localServiceName = null;
        this.availableServices = new ArrayList<>();
        this.discoveryEnabled = false;
        this.findingGroups = false;
        this.serviceSearchActive = false;
        this.selectedGroupMac = null;
        this.joinedGroupMac = null;
        this.clientStopping = false;
        this.serverStopping = false;
        this.wifiResetPending = false;
        this.disconnectOwned = false;
        this.clientStopOwned = false;
        this.serverStopOwned = false;
        // TimeoutHandler uses Handler's no-argument constructor, so it binds to the Looper of the
        // thread that builds this manager; that thread must have one, and watchdog callbacks run
        // on it.
        this.timeoutHandler = new TimeoutHandler(timeoutListener);
        groupsListener = null;
        pendingPerformedListener = null;

        // Registration comes after every field is assigned, so any event delivered to this manager
        // finds its state already set up.
        this.wifiDirect.addOnWiFiDirectStateChangeListener(this);
        this.wifiDirect.setOnAvailableServicesListChangeListener(this);
        this.wifiDirect.setOnDisconnectListener(disconnectListener);
        this.communicator.setClientStoppedListener(clientStoppedListener);
        this.communicator.setServerStoppedListener(serverStoppedListener);
    }

    /**
     * Rebuilds availableServices from WiFiDirect's current list, in the same order, and then tells
     * groupsListener. Because the list is cleared first, a report of zero services leaves it
     * empty, which later lets the watchdog and the Wi-Fi Direct re-enable path start searching
     * again.
     */
    @Override
    public void onAvailableServicesListChange() {
        logger.log("GroupManager: available services list changed");

        List<WiFiDirect.Service> services = wifiDirect.getAvailableServices();

        logger.log("GroupManager: available services list size is " + services.size());

        // Cleared in place rather than replaced, because availableServices is final and callers of
        // getServiceRecords hold this same object.
        availableServices.clear();
        for (WiFiDirect.Service service : services) {
            ServiceRecord serviceRecord = new ServiceRecord(
                    service.mac,
                    service.buddyName,
                    service.port);

            availableServices.add(serviceRecord);
        }

        // Fired on every report, even when the contents are the same as before.
        fireAvailableGroupsChanged();
    }

    /**
     * Handles Wi-Fi Direct turning on or off in two modes. With no reset pending, turning off
     * skips every tracked transaction, and turning on restarts the search only if discovery is
     * allowed, an earlier search arrived and nothing is listed. With a reset pending only the
     * enable event matters: it clears the flag and lets the parked step go on with success. The
     * disable event caused by the reset's own wifi.off() is ignored here.
     */
    @Override
    public void onWiFiDirectStateChange(WiFiDirect wiFiDirect) {
        logger.log("GroupManager: Wi-Fi Direct state changed");

        boolean wifiDirectEnabled = wifiDirect.isEnabled();

        logger.log("GroupManager: Wi-Fi Direct enabled: " + wifiDirectEnabled);
        logger.log("GroupManager: is in charge of Wi-Fi reset: " + wifiResetPending);

        if (!wifiResetPending) {
            if (!wifiDirectEnabled) {
                // Skips the create, search and join transactions; with no search running, the
                // stored find callback is told at once that it was skipped.
                skipAllTransactions();
            } else if (discoveryEnabled && serviceSearchActive && availableServices.isEmpty()) {
                startFindingGroups(null);
            }
        } else {
            if (wifiDirectEnabled) {
                // Flag cleared before finishPending so that events raised while the released step
                // goes on are handled as normal state changes.
                wifiResetPending = false;
                finishPending(true);
            }
        }
    }

    /**
     * Очистить информацию о группе, исполняемуй локальную задачу-сервис.
     */
    public void clearHostedGroup() {
        // Forgets the hosted service and the drop mark set by startGroupRemoval; it does not stop
        // the server or touch Wi-Fi Direct.
        localServiceName = null;
        clientStopping = false;
    }

    /**
     * Очистить информацию об активном подключении к группе.
     */
    public void clearJoinedGroup() {
        // Forgets the joined group and the drop mark set by startJointRemoval; resetServices then
        // empties the list, drops the selection and may start a new search.
        this.joinedGroupMac = null;
        this.serverStopping = false;
        resetServices();
    }

    /**
     * Проверить факт подключения к группе.
     *
     * @return {@code true}, если имеется подключение к группе.
     */
    public boolean isJoinedToGroup() {
        // Null and empty both count as not joined.
        return !TextUtils.isEmpty(joinedGroupMac);
    }

    /**
     * Проверить, подключён ли к выбранной группе.
     *
     * @return {@code true}, если имеется подключение к группе и она является выбранной.
     */
    public boolean isJoinedToSelectedGroup() {
        // A non-empty joinedGroupMac is required before comparing, so a null joined MAC and a null
        // selected MAC never count as a match.
        return !TextUtils.isEmpty(joinedGroupMac)
                && MacUtils.isEqual(joinedGroupMac, selectedGroupMac);
    }

    /**
     * Задать обратный вызов для событий смены списка доступных групп.
     *
     * @param groupsListener Обратный вызов или {@code null}, чтобы не получать событий.
     */
    public void setGroupsListener(AvailableGroupsListener groupsListener) {
        // Only one listener is kept; setting a new one replaces the old one.
        this.groupsListener = groupsListener;
    }

    /**
     * Очистить обратный вызов для событий смены списка доступных групп.
     *
     * @param groupsListener Подлежащий удалению обратный вызов.
     */
    public void clearGroupsListener(AvailableGroupsListener groupsListener) {
        // Identity check, so a listener that was already replaced cannot clear its successor.
        if (groupsListener == this.groupsListener) {
            this.groupsListener = null;
        }
    }

    /**
     * Разрешить или запретить автоматический поиск групп.
     *
     * @param discoveryEnabled {@code true}, чтобы разрешить поиск, {@code false}, чтобы
     *                         запретить.
     */
    public void setDiscoveryEnabled(boolean discoveryEnabled) {
        // Only a flag; it neither starts nor stops a search by itself but is read when services
        // are reset, when Wi-Fi Direct comes back and when the watchdog fires.
        this.discoveryEnabled = discoveryEnabled;
    }

    /**
     * Задать МАС-адрес выбранной группы.
     *
     * @param selectedGroupMac MAC-адрес выбранной группы, {@code null} для удаления значени.
     */
    public void setSelectedGroupMac(String selectedGroupMac) {
        // Not checked against availableServices; an unknown MAC shows up later as a null name or
        // as a failed join.
        this.selectedGroupMac = selectedGroupMac;
    }

    /**
     * Сбросить признак активного поиска сервисов.
     */
    public void stopServiceSearch() {
        // After this, the next search clears WiFiDirect's service list in its step 4, and
        // onWiFiDirectStateChange no longer restarts searches.
        serviceSearchActive = false;
    }

    /**
     * Получить МАС-адрес выбранной группы.
     *
     * @return MAC-адрес выбранной группы или {@code null}.
     */
    public String getSelectedGroupMac() {
        return selectedGroupMac;
    }

    /**
     * Получить МАС-адрес группы, к которой выполнено подключение.
     *
     * @return MAC-адрес группы, к которой выполнено подключение, или {@code null}.
     */
    public String getJoinedGroupMac() {
        return joinedGroupMac;
    }

    /**
     * Получить удобоназываемое имя выбранной группы.
     *
     * @return Удобоназываемое имя выбранной группы или {@code null}.
     */
    public String getSelectedGroupName() {
        // Looked up in the discovered list, so the name is null once the group is no longer
        // listed, for example right after resetServices.
        return findServiceName(selectedGroupMac);
    }

    /**
     * Получить удобоназываемое имя группы, к которой выполнено подключение.
     *
     * @return Удобоназываемое имя группы, к которой выполнено подключение, или {@code null}.
     */
    public String getJoinedGroupName() {
        // Uses the same discovered list; leaveGroup and clearJoinedGroup reset that list, so
        // afterwards this returns null.
        return findServiceName(joinedGroupMac);
    }

    /**
     * Получить факт присутствия выбраной группы.
     *
     * @return {@code true}, если присутствует выбранная группа.
     */
    public boolean hasSelectedGroup() {
        // Null and empty both mean no selection.
        return !TextUtils.isEmpty(selectedGroupMac);
    }

    /**
     * Получить признак того, активна ли сеть поиска сервисов.
     *
     * @return {@code true}, если активна сеть поиска сервисов.
     */
    public boolean isServiceSearchActive() {
        return serviceSearchActive;
    }

    /**
     * Получить признак того, выполняется ли поиск групп.
     *
     * @return {@code true}, если поиск групп выполняется.
     */
    public boolean isFindingGroups() {
        return findingGroups;
    }

    /**
     * Получить признак разрыва размещённой группы.
     *
     * @return {@code true}, если размещённая группа разорвана.
     */
    public boolean isClientStopping() {
        return clientStopping;
    }

    /**
     * Получить признак того, размещается ли группа.
     *
     * @return {@code true}, если группа создана и не разорвана.
     */
    public boolean isHostingService() {
        // A service counts as hosted only while a name is set and no drop was detected; after
        // startGroupRemoval marks a drop with the name still set, this returns false until
        // clearHostedGroup.
        return !TextUtils.isEmpty(localServiceName) && !clientStopping;
    }

    /**
     * Получить признак того, активно ли подключение к группе.
     *
     * @return {@code true}, если подключение к группе есть и не разорвано.
     */
    public boolean isJoinedActive() {
        // Mirrors isHostingService for the joined side, using serverStopping as set by
        // startJointRemoval.
        return !TextUtils.isEmpty(joinedGroupMac) && !serverStopping;
    }

    /**
     * Получить признак разрыва подключения к группе.
     *
     * @return {@code true}, если подключение к группе разорвано.
     */
    public boolean isServerStopping() {
        return serverStopping;
    }

    /**
     * Получить список, содержащий информацию о доступных сервисах на устройствах поблизости.
     *
     * @return Список сервисов.
     */
    public List<ServiceRecord> getServiceRecords() {
        // Returns the internal list itself, not a copy; it changes whenever the service list is
        // rebuilt or reset.
        return availableServices;
    }

    /**
     * Получить удобоназываемое имя локальной задачи-сервис.
     *
     * @return Удобоназываемое имя локальной задачи-сервис или {@code null}.
     */
    public String getLocalServiceName() {
        return localServiceName;
    }

    /**
     * Создать группу.
     *
     * @param serviceName Удобоназываемое имя локальной задачи-сервис.
     * @param callback    Обратный вызов.
     */
    public void createGroup(final String serviceName, final OperationCallback callback) {
        // Starts the create-group transaction for this device's MAC. The completion listener
        // stores the name only on arrival, so a failed or skipped creation leaves localServiceName
        // null even if a name was hosted before. The callback is called without a null check, so
        // it must not be null, and fireGroupChanged runs after the callback.
        logger.log("GroupManager: creating group");

        // May be empty; step 1 then fails the transaction before any server is launched.
        final String macAddress = wifiDirect.getMyMacAddress();
        Transaction transaction = buildCreateGroupTransaction(serviceName, macAddress,
                new Transaction.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean arrived, boolean skipped) {
                        String previousServiceName = localServiceName;
                        localServiceName = arrived ? serviceName : null;

                        // Cleared before the callback runs, so a skip issued from the callback
                        // does not target this finished transaction.
                        createGroupTransactionId = -1;
                        callback.onResult(arrived, skipped);

                        // Compares references, so the event fires when the field moves between
                        // null and a name, or to a different String object.
                        if (localServiceName != previousServiceName) {
                            fireGroupChanged();
                        }
                    }
                });

        // Id kept so skipGroupCreation, skipAllTransactions and the disconnect listener can skip
        // this transaction.
        createGroupTransactionId = transactor.performTransaction(transaction);
    }

    /**
     * Задать обратный вызов для результата выхода из группы.
     *
     * @param groupCallback Обратный вызов или {@code null}, чтобы не получать событий.
     */
    public void setGroupCallback(final OperationCallback groupCallback) {
        this.groupCallback = groupCallback;
    }

    /**
     * Задать обратный вызов для результата поиска групп.
     *
     * @param callback Обратый вызов или {@code null} для отсутсвтвия оповещений.
     */
    public void setFindGroupsCallback(OperationCallback callback) {
        findGroupsCallback = callback;
    }

    /**
     * Очистить обратный вызов для результата выхода из группы.
     *
     * @param groupCallback Подлежащий удалению обратный вызов.
     */
    public void clearGroupCallback(final OperationCallback groupCallback) {
        // Identity check, as in the other clear methods, so a replaced callback cannot remove its
        // successor.
        if (groupCallback == this.groupCallback) {
            this.groupCallback = null;
        }
    }

    /**
     * Сбросить обратный вызов для поиска групп.
     *
     * @param callback Удаляемый обратный вызов.
     */
    public void clearFindGroupsCallback(OperationCallback callback) {
        if (callback == findGroupsCallback) {
            findGroupsCallback = null;
        }
    }

    /**
     * Удалить группы. Функция не изменяет значения {@link #selectedGroupMac
     * selectedGroupMac} и {@link #joinedGroupMac
     * joinedGroupMac}.
     *
     * @param callback Обратный вызов.
     */
    public void deleteGroup(final OperationCallback callback) {
        // Tears the hosted group down with the delete-group transaction. On arrival the name is
        // cleared and a group change is fired; on failure or skip localServiceName is kept.
        // clientStopping is left as it is, so a drop mark from startGroupRemoval stays until
        // clearHostedGroup. The callback must not be null.
        logger.log("GroupManager: deleting group");

        Transaction transaction = buildDeleteGroupTransaction(new Transaction.OnCompleteListener() {
            @Override
            public void onComplete(boolean arrived, boolean skipped) {
                if (arrived) {
                    localServiceName = null;
                    fireGroupChanged();
                }

                callback.onResult(arrived, skipped);
            }
        });

        // The id is not kept, so none of the skip methods can skip a deletion.
        transactor.performTransaction(transaction);
    }

    /**
     * Попытаться подключиться к группе. Необходим наличием доступного сервиса в списке групп.
     *
     * @param callback Обратный вызов.
     */
    public void connectToSelectedGroup(final OperationCallback callback) {
        // Looks the selected MAC up in the discovered list and runs the join transaction for that
        // record. A missing record passes null, which step 1 turns into a failure, as it does when
        // a group is already joined. The callback must not be null.
        logger.log("GroupManager: joining to selected group");

        Transaction transaction = buildJoinTransaction(
                findServiceByMac(availableServices, selectedGroupMac),
                new Transaction.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean arrived, boolean skipped) {
                        // On arrival the selected MAC becomes the joined one; on failure or skip
                        // the previous joinedGroupMac stays. selectedGroupMac is read when the
                        // join completes, not when it started.
                        joinedGroupMac = arrived ? selectedGroupMac : joinedGroupMac;
                        joinTransactionId = -1;
                        callback.onResult(arrived, skipped);
                    }
                }
        );

        // Id kept for skipJoinToGroup, skipAllTransactions and the disconnect listener.
        joinTransactionId = transactor.performTransaction(transaction);
    }

    /**
     * Найти запись о доступном сервисе по MAC-адресу.
     *
     * @param services Список доступных сервисов.
     * @param mac      MAC-адрес, поиск по которому осуществляется.
     *                 Если указывается значение {@code null} или пустая строка, то поиск
     *                 учитываться не будет.
     * @return Запись о найденном сервисе или {@code null}.
     */
    public final ServiceRecord findServiceByMac(
            List<ServiceRecord> services,
            String mac) {
        // Linear scan returning the first record whose MAC MacUtils.isEqual accepts; a null or
        // empty mac skips the scan. Example: with records for MACs A and B and mac B the loop
        // stops at the second record; with mac null the result is null at once.
        ServiceRecord result = null;
        if (!TextUtils.isEmpty(mac)) {
            for (ServiceRecord service : services) {
                if (MacUtils.isEqual(mac, service.mac)) {
                    result = service;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Выйти из группы.
     *
     * @param callback Обратный вызов.
     */
    public void leaveGroup(final OperationCallback callback) {
        // Stops the client and removes the P2P group through the client-stop transaction. On
        // arrival joinedGroupMac is cleared before either callback runs, so both see the group as
        // left. The passed callback, which must not be null, goes first, then the stored
        // groupCallback, and only then resetServices, which clears the list and selection and may
        // restart the search.
        logger.log("GroupManager: disjoining");

        Transaction transaction = buildClientStopTransaction(new Transaction.OnCompleteListener() {
            @Override
            public void onComplete(boolean arrived, boolean skipped) {
                if (arrived) {
                    joinedGroupMac = null;
                }

                callback.onResult(arrived, skipped);

                invokeGroupCallback(arrived, skipped);

                if (arrived) {
                    resetServices();
                }
            }
        });

        // The id is not kept, so this transaction cannot be skipped through the skip methods.
        transactor.performTransaction(transaction);
    }

    /**
     * Получить удобоназываемое имя сервиса по MAC-адресу.
     *
     * @param mac MAC-адрес сервиса.
     * @return Удобоназываемое имя сервиса или {@code null}. Локальная задача-сервис не учитывается.
     */
    public final String findServiceName(String mac) {
        // Only discovered peers are searched; the service hosted by this device is not in
        // availableServices, so its name is not found here.
        ServiceRecord service = findServiceByMac(availableServices, mac);
        return service != null ? service.buddyName : null;
    }

    /**
     * Задать обратный вызов для событий смены состояния групп.
     *
     * @param groupChangeListener Обратный вызов или {@code null}, чтобы не получать событий.
     */
    public void setGroupChangeListener(GroupChangeListener groupChangeListener) {
        this.groupChangeListener = groupChangeListener;
    }

    /**
     * Очистить обратный вызов для событий смены состояния групп.
     *
     * @param groupChangeListener Подлежащий удалению обратный вызов.
     */
    public void clearGroupChangeListener(final GroupChangeListener groupChangeListener) {
        // Identity check, so only the currently stored listener can be removed.
        if (groupChangeListener == this.groupChangeListener) {
            this.groupChangeListener = null;
        }
    }

    /**
     * Задать обратный вызов для событий разрыва подключения к группе.
     *
     * @param jointDropListener Обратный вызов или {@code null}, чтобы не получать событий.
     */
    public void setJointDropListener(JointDropListener jointDropListener) {
        this.jointDropListener = jointDropListener;
    }

    /**
     * Очистить обратный вызов для событий разрыва подключения к группе.
     *
     * @param jointDropListener Подлежащий удалению обратный вызов.
     */
    public void clearJointDropListener(JointDropListener jointDropListener) {
        if (jointDropListener == this.jointDropListener) {
            this.jointDropListener = null;
        }
    }

    /**
     * Задать обратный вызов на авто разрыв группы.
     *
     * @param groupDropListener Обратный вызов или {@code null}, чтобы не получать событий.
     */
    public void setGroupDropListener(GroupDropListener groupDropListener) {
        this.groupDropListener = groupDropListener;
    }

    /**
     * Очистить обратный вызов на авто разрыв группы.
     *
     * @param groupDropListener Подлежащий удалению обратный вызов.
     */
    public void clearGroupDropListener(GroupDropListener groupDropListener) {
        if (groupDropListener == this.groupDropListener) {
            this.groupDropListener = null;
        }
    }

    /**
     * Уведомить об изменении списка доступных групп.
     */
    public final void fireAvailableGroupsChanged() {
        // Null-checked so that having no listener is allowed; the manager passes itself as sender.
        if (groupsListener != null) {
            groupsListener.onAvailableGroupsListChange(this);
        }
    }

    /**
     * Уведомить о разрыве группы.
     */
    public final void fireGroupDropped() {
        // Fired only from startGroupRemoval, when a hosted service is still set after a drop.
        if (groupDropListener != null) {
            groupDropListener.onGroupDropped();
        }
    }

    /**
     * Уведомить о разрыве подключения к группе.
     */
    public final void fireJointDropped() {
        // Fired only from startJointRemoval, when a joined group is still set after a drop.
        if (jointDropListener != null) {
            jointDropListener.onJointDropped();
        }
    }

    /**
     * Уведомить о смене состояния групп.
     */
    public final void fireGroupChanged() {
        // Fired when createGroup changes the name, after a successful deleteGroup and after a
        // detected drop of the hosted group.
        if (groupChangeListener != null) {
            groupChangeListener.onGroupChanged();
        }
    }

    /**
     * Начать поиск групп.
     *
     * @param findGroupsCallback Обратый вызов или {@code null} для отсутсвтвия оповещений.
     */
    public final void startFindingGroups(final OperationCallback findGroupsCallback) {
        // Runs the find-groups transaction under a 5000 ms watchdog. On completion the watchdog is
        // cancelled, findingGroups drops, serviceSearchActive latches true on arrival, and both
        // the passed callback and the stored findGroupsCallback are told; if they are the same
        // object it hears the result twice. A null callback is allowed here.
        logger.log("GroupManager: starting finding groups");
        findingGroups = true;

        Transaction transaction = buildFindGroupsTransaction(new Transaction.OnCompleteListener() {
            @Override
            public void onComplete(boolean arrived, boolean skipped) {
                // removeCallbacksAndMessages(null) drops every pending message on this handler,
                // including a watchdog that was rearmed by the timeout listener.
                timeoutHandler.removeCallbacksAndMessages(null);
                findingGroups = false;
                // Only raises the flag: a failed later search does not clear an earlier success,
                // and stopServiceSearch is the only reset.
                if (!serviceSearchActive) {
                    serviceSearchActive = arrived;
                }

                findGroupsTransactionId = -1;
                if (findGroupsCallback != null) {
                    findGroupsCallback.onResult(arrived, skipped);
                }

                invokeFindGroupsCallback(arrived, skipped);
            }
        });

        // Armed before the transaction starts, so a transaction that completes during
        // performTransaction still cancels it in its completion listener.
        timeoutHandler.sendEmptyMessageDelayed(0, 5000);
        // Id kept so the watchdog and skipFindGroupsTransaction can reach this search.
        findGroupsTransactionId = transactor.performTransaction(transaction);
    }

    /**
     * Выполнить поиск групп.
     *
     * @param callback Обратный вызов для уведомления с уведомлением об успехе.
     */
    public void findGroups(OperationCallback callback) {
        // Same as startFindingGroups apart from the log line; the callback may be null.
        logger.log("GroupManager: initiating finding groups");

        startFindingGroups(callback);
    }

    /**
     * Остановить текущую серверную группу и задачу-сервис.
     */
    public final void startGroupRemoval() {
        // Runs the remove-group transaction and then, whatever its outcome, marks a still-set
        // hosted name as dropped and notifies both group listeners. When nothing is hosted, step 1
        // fails and the listener sees an empty name, so no event is fired.
        Transaction transaction = buildRemoveGroupTransaction(new Transaction.OnCompleteListener() {
            @Override
            public void onComplete(boolean arrived, boolean skipped) {
                if (!TextUtils.isEmpty(localServiceName)) {
                    clientStopping = true;
                    fireGroupChanged();
                    fireGroupDropped();
                }
            }
        });

        // The id is not kept, so this removal cannot be skipped through the skip methods.
        transactor.performTransaction(transaction);
    }

    /**
     * Разорвать подключение к группе после внезапной остановки клиента или разрыва соединения.
     */
    public final void startJointRemoval() {
        // Counterpart for the joined side: after the remove-joint transaction, a still-set
        // joinedGroupMac gets the serverStopping mark and jointDropListener is told.
        // joinedGroupMac itself is kept, so getJoinedGroupMac still reports the dropped group
        // until clearJoinedGroup.
        Transaction transaction = buildRemoveJointTransaction(new Transaction.OnCompleteListener() {
            @Override
            public void onComplete(boolean arrived, boolean skipped) {
                if (!TextUtils.isEmpty(joinedGroupMac)) {
                    serverStopping = true;
                    fireJointDropped();
                }
            }
        });

        transactor.performTransaction(transaction);
    }

    /**
     * Построить транзакцию для поиска групп.
     *
     * @param transactionCompleteListener Слушатель для оповещения о поступлении
     *                                    или выполнимости транзакции.
     * @return Транзакция.
     */
    public final Transaction buildFindGroupsTransaction(
            final Transaction.OnCompleteListener transactionCompleteListener) {
        // Builds the search as twelve steps, each an Action, a Reaction holding its undo work and
        // an optional Skipper. Steps 1-3 clear old requests, local services and, when no client
        // runs, the P2P group; steps 4-6 add a service request, resetting Wi-Fi and retrying once
        // if adding fails; steps 7-10 start discovery with the same reset-and-retry; step 11
        // passes only if services were found and Wi-Fi Direct is on. The maps passed to
        // onPerformed are read back with getParam by later steps.
        return transactor

                // 0 Сброс прочих транзакций
                .newTransaction(transactionCompleteListener)
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // Nothing to do going forward; what matters in step 0 is its
                                // reaction, which clears the ownership and reset flags.
                                performedListener.onPerformed(true, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // Clearing these means a flag left by this run cannot later
                                // swallow a real disconnect or hold back a state change.
                                disconnectOwned = false;
                                wifiResetPending = false;
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 1 Очистка запросов сервиса
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Outcome ignored, so a failed clear never stops the search.
                                wifiDirect.clearServiceRequests(new WiFiDirect.OnFinishListener() {
                                    @Override
                                    public void onFinish(boolean success) {
                                        performedListener.onPerformed(true, null);
                                    }
                                });
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 2 Очистка локальных сервисов
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Outcome ignored here as well; the step always passes.
                                wifiDirect.clearLocalServices(new WiFiDirect.OnFinishListener() {
                                    @Override
                                    public void onFinish(boolean success) {
                                        performedListener.onPerformed(true, null);
                                    }
                                });
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 3 Разрыв соединения, если клиент не работает
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // With a client running, the P2P group is left in place so the
                                // client keeps its link; otherwise any group is removed first,
                                // with disconnectOwned set so the resulting disconnect is not
                                // taken as a drop.
                                if (!communicator.isClientRunning()) {
                                    disconnectOwned = true;
                                    wifiDirect.removeGroup(new WiFiDirect.OnFinishListener() {
                                        @Override
                                        public void onFinish(boolean success) {
                                            performedListener.onPerformed(true, null);
                                        }
                                    }, 7000);
                                } else {
                                    performedListener.onPerformed(true, null);
                                }
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 4 Добавление запроса сервиса
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Only a search that has not yet succeeded wipes WiFiDirect's
                                // stored services; once serviceSearchActive is set, peers already
                                // listed stay listed during the new search.
                                if (!serviceSearchActive) {
                                    wifiDirect.clearAvailableServices();
                                }
                                // prepareServicesDiscovery runs before each addServiceRequest,
                                // here and in both retries below.
                                wifiDirect.prepareServicesDiscovery();
                                wifiDirect.addServiceRequest(new WiFiDirect.OnFinishListener() {
                                    @Override
                                    public void onFinish(boolean success) {
                                        Map<String, Object> data = new HashMap<>();
                                        data.put("success", success);
                                        // Always passes; the real outcome travels as "success" so
                                        // steps 5 and 6 can choose between going on and resetting
                                        // Wi-Fi.
                                        performedListener.onPerformed(true, data);
                                    }
                                });
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // при успешном добавлении запрос удаляется
                                if ((Boolean) transaction.getParam("success")) {
                                    wifiDirect.clearServiceRequests(new WiFiDirect.OnFinishListener() {
                                        @Override
                                        public void onFinish(boolean success) {
                                            performedListener.onPerformed(true, null);
                                        }
                                    });
                                } else {
                                    performedListener.onPerformed(true, null);
                                }
                            }
                        },
                        null
                )

                // 5 Сброс Wi-Fi, если запрос не добавлен
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // Example: request added, so the step passes at once. Not added
                                // and no client running, so Wi-Fi is switched off and on and this
                                // step stays open until finishPending. Not added with a client
                                // running, so the step fails rather than resetting Wi-Fi under the
                                // client.
                                if (!(Boolean) transaction.getParam("success")) {
                                    if (!communicator.isClientRunning()) {
                                        // сброс Wi-Fi
                                        wifiResetPending = true;
                                        disconnectOwned = true;
                                        // The listener is parked instead of being called;
                                        // onWiFiDirectStateChange calls it with true once Wi-Fi
                                        // Direct is enabled again, and the skipper calls it with
                                        // false.
                                        pendingPerformedListener = performedListener;
                                        // Off then on in a row; the disable event in between is
                                        // ignored because wifiResetPending is already true.
                                        wifi.off();
                                        wifi.on();
                                    } else {
                                        performedListener.onPerformed(false, null);
                                    }
                                } else {
                                    performedListener.onPerformed(true, null);
                                }
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        new Transaction.Skipper() {
                            @Override
                            public void perform(Transaction transaction) {
                                // Releases a step parked on the Wi-Fi reset with failure, so a
                                // skip does not leave it waiting for the enable event.
                                finishPending(false);
                            }
                        }
                )

                // 6 Повтор добавления запроса сервиса
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Retries only when step 4 failed; step 5 passed no data, so
                                // "success" still holds step 4's value, and the retry's own
                                // outcome decides this step.
                                if (!(Boolean) transaction.getParam("success")) {
                                    wifiDirect.prepareServicesDiscovery();
                                    wifiDirect.addServiceRequest(new WiFiDirect.OnFinishListener() {
                                        @Override
                                        public void onFinish(boolean success) {
                                            performedListener.onPerformed(success, null);
                                        }
                                    });
                                } else {
                                    performedListener.onPerformed(true, null);
                                }
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Undoes only the retried request; when step 4 succeeded, its own
                                // reaction already covers that request.
                                if (!(Boolean) transaction.getParam("success")) {
                                    wifiDirect.clearServiceRequests(new WiFiDirect.OnFinishListener() {
                                        @Override
                                        public void onFinish(boolean success) {
                                            performedListener.onPerformed(true, null);
                                        }
                                    });
                                } else {
                                    performedListener.onPerformed(true, null);
                                }
                            }
                        },
                        null
                )

                // 7 Обнаружение сервисов
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // requestAdded false means Wi-Fi was already reset once in this
                                // run, so a failed discovery is final instead of earning a second
                                // reset; a missing flag is treated the same way.
                                Boolean requestAdded = (Boolean) transaction.getParam("success");
                                final boolean wifiAlreadyReset = requestAdded == null || !requestAdded;
                                wifiDirect.discoverServices(new WiFiDirect.OnFinishListener() {
                                    @Override
                                    public void onFinish(boolean success) {
                                        // Example: request added on the first try and discovery
                                        // fails, so the step passes with another_success false and
                                        // steps 8-10 reset and retry. Request needed a reset and
                                        // discovery fails, so the step fails.
                                        if (!success && wifiAlreadyReset) {
                                            performedListener.onPerformed(success, null);
                                        } else {
                                            Map<String, Object> data = new HashMap<>();
                                            data.put("another_success", success);
                                            performedListener.onPerformed(true, data);
                                        }
                                    }
                                });
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        new Transaction.Skipper() {
                            @Override
                            public void perform(Transaction transaction) {
                                // Lets a skip end the wait for the first discovery result.
                                wifiDirect.skipWaitForFirstServiceDiscovery();
                            }
                        }
                )

                // 8 Сброс Wi-Fi, если обнаружение не удалось
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                Boolean requestAdded = (Boolean) transaction.getParam("success");
                                boolean wifiAlreadyReset = requestAdded == null || !requestAdded;
                                // Same reset pattern as step 5, keyed on the discovery result; a
                                // reset is allowed only when none happened earlier in this run and
                                // no client is running.
                                if (!(Boolean) transaction.getParam("another_success")) {
                                    if (!wifiAlreadyReset && !communicator.isClientRunning()) {
                                        // сброс Wi-Fi
                                        wifiResetPending = true;
                                        disconnectOwned = true;
                                        // Parked exactly as in step 5, released by the enable
                                        // event or by this step's skipper.
                                        pendingPerformedListener = performedListener;
                                        wifi.off();
                                        wifi.on();
                                    } else {
                                        performedListener.onPerformed(false, null);
                                    }
                                } else {
                                    performedListener.onPerformed(true, null);
                                }
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        new Transaction.Skipper() {
                            @Override
                            public void perform(Transaction transaction) {
                                finishPending(false);
                            }
                        }
                )

                // 9 Повтор добавления запроса сервиса
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Discovery failed, so the service request is added again after
                                // the reset in step 8 before discovering once more; the outcome of
                                // adding decides this step.
                                if (!(Boolean) transaction.getParam("another_success")) {
                                    wifiDirect.prepareServicesDiscovery();
                                    wifiDirect.addServiceRequest(new WiFiDirect.OnFinishListener() {
                                        @Override
                                        public void onFinish(boolean success) {
                                            performedListener.onPerformed(success, null);
                                        }
                                    });
                                } else {
                                    performedListener.onPerformed(true, null);
                                }
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 10 Повтор обнаружения сервисов
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Second and last discovery attempt; a failure here fails the
                                // search.
                                if (!(Boolean) transaction.getParam("another_success")) {
                                    wifiDirect.discoverServices(new WiFiDirect.OnFinishListener() {
                                        @Override
                                        public void onFinish(boolean success) {
                                            performedListener.onPerformed(success, null);
                                        }
                                    });
                                } else {
                                    performedListener.onPerformed(true, null);
                                }
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        new Transaction.Skipper() {
                            @Override
                            public void perform(Transaction transaction) {
                                // Same early exit from the discovery wait as in step 7.
                                wifiDirect.skipWaitForFirstServiceDiscovery();
                            }
                        }
                )

                // 11 Формирование результата
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // Clears the ownership flags so that disconnects after the search
                                // are again treated as drops.
                                disconnectOwned = false;
                                wifiResetPending = false;
                                List<WiFiDirect.Service> services = wifiDirect.getAvailableServices();
                                boolean enabled = wifiDirect.isEnabled();
                                // Example: two services found and Wi-Fi Direct on gives true; an
                                // empty list gives false even when every call succeeded.
                                performedListener.onPerformed(!services.isEmpty() && enabled, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать, завершено
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                );
    }

    /**
     * Создать транзакцию для создания новых групп, включая создание локальной задачи-сервис.
     *
     * @param serviceName                 Удобоназываемое имя локальной задачи-сервис.
     * @param macAddress                  MAC-адрес текущего устройства.
     * @param transactionCompleteListener Слушатель для оповещения о поступлении
     *                                    или выполнимости транзакции.
     * @return Транзакция.
     */
    public final Transaction buildCreateGroupTransaction(
            final String serviceName,
            final String macAddress,
            final Transaction.OnCompleteListener transactionCompleteListener) {
        // Builds hosting as eleven steps: validate the inputs, launch the server and keep its
        // port, clear old requests, local services and any P2P group, create the group with one
        // Wi-Fi reset and retry on failure, advertise the service on the server's port, then check
        // the result. Reactions stop the server, remove a created group and clear the local
        // service, undoing the matching actions.
        return transactor

                // 0 Сброс прочих транзакций
                .newTransaction(transactionCompleteListener)
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                performedListener.onPerformed(true, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // Clears all three flags so that a stop or disconnect left marked
                                // as expected by an earlier run is not swallowed.
                                serverStopOwned = false;
                                disconnectOwned = false;
                                wifiResetPending = false;
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 1 Проверка исходных данных
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // An empty MAC or name fails here, before anything is started.
                                boolean fine = !TextUtils.isEmpty(macAddress)
                                        && !TextUtils.isEmpty(serviceName);
                                performedListener.onPerformed(fine, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать, завершено
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 2 Создание сервера
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // The listener reports the port the server bound to; it is stored
                                // as "port" and read by step 9 to advertise the service.
                                communicator.launchServer(
                                        serviceName,
                                        macAddress,
                                        new NetworkCommunicator.OnServerLaunchedListener() {
                                            @Override
                                            public void onServerLaunched(boolean success, int port) {
                                                Map<String, Object> data = new HashMap<>();
                                                data.put("port", port);
                                                performedListener.onPerformed(success, data);
                                            }
                                        }
                                );
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // останавливаем сервер
                                serverStopOwned = true;
                                // serverStopOwned is set just before stopping, so
                                // serverStoppedListener treats this stop as expected instead of
                                // starting group removal.
                                communicator.stopServerWith(
                                        new NetworkCommunicator.OnServerStoppedListener() {
                                            @Override
                                            public void onServerStopped() {
                                                performedListener.onPerformed(true, null);
                                            }
                                        }
                                );
                            }
                        },
                        null
                )

                // 3 Очистка запросов сервиса от предыдущих непрерванных транзакций
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Outcome ignored; leftovers from an earlier interrupted run must
                                // not block a new group.
                                wifiDirect.clearServiceRequests(new WiFiDirect.OnFinishListener() {
                                    @Override
                                    public void onFinish(boolean success) {
                                        performedListener.onPerformed(true, null);
                                    }
                                });
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 4 Очистка сервисов от предыдущих непрерванных транзакций
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                wifiDirect.clearLocalServices(new WiFiDirect.OnFinishListener() {
                                    @Override
                                    public void onFinish(boolean success) {
                                        performedListener.onPerformed(true, null);
                                    }
                                });
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 5 Разрыв соединения
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Flag set first, so the disconnect caused by removing an existing
                                // group is swallowed instead of making the disconnect listener
                                // skip this very transaction.
                                disconnectOwned = true;
                                wifiDirect.removeGroup(new WiFiDirect.OnFinishListener() {
                                    @Override
                                    public void onFinish(boolean success) {
                                        performedListener.onPerformed(true, null);
                                    }
                                }, 7000);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 6 Запуск P2P-соединения
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Always passes; the real result goes into "success" so step 7 can
                                // decide on a Wi-Fi reset and step 8 on a retry.
                                wifiDirect.createGroup(new WiFiDirect.OnFinishListener() {
                                    @Override
                                    public void onFinish(boolean success) {
                                        Map<String, Object> data = new HashMap<String, Object>();
                                        data.put("success", success);
                                        performedListener.onPerformed(true, data);
                                    }
                                });
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // при успешном создании группа удаляется
                                Boolean success = (Boolean) transaction.getParam("success");
                                // Removes the group only if it was actually created; both flags
                                // are set so the resulting server stop and disconnect are not
                                // taken as drops.
                                if (success) {
                                    serverStopOwned = true;
                                    disconnectOwned = true;

                                    wifiDirect.removeGroup(
                                            new WiFiDirect.OnFinishListener() {
                                                @Override
                                                public void onFinish(boolean success) {
                                                    performedListener.onPerformed(true, null);
                                                }
                                            },
                                            7000
                                    );
                                } else {
                                    performedListener.onPerformed(true, null);
                                }
                            }
                        },
                        new Transaction.Skipper() {
                            @Override
                            public void perform(Transaction transaction) {
                                // Lets a skip end the wait for group creation.
                                wifiDirect.skipWaitForGroupCreation();
                            }
                        }
                )

                // 7 Сброс Wi-Fi, если это необходимо
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // Creation failed, so Wi-Fi is toggled and the listener parked as
                                // in the search transaction; unlike there, no running-client check
                                // is made here.
                                boolean fine = (Boolean) transaction.getParam("success");
                                if (!fine) {
                                    // сброс Wi-Fi
                                    wifiResetPending = true;
                                    disconnectOwned = true;
                                    pendingPerformedListener = performedListener;
                                    wifi.off();
                                    wifi.on();
                                } else {
                                    performedListener.onPerformed(true, null);
                                }
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        new Transaction.Skipper() {
                            @Override
                            public void perform(Transaction transaction) {
                                // Releases a step parked on the reset with failure when the
                                // transaction is skipped.
                                finishPending(false);
                            }
                        }
                )

                // 8 Повтор P2P-соединения
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Retries only after a failed first attempt, that is after the
                                // reset in step 7; the retry's outcome decides this step.
                                Boolean noSuccess = !(Boolean) transaction.getParam("success");
                                if (noSuccess) {
                                    wifiDirect.createGroup(new WiFiDirect.OnFinishListener() {
                                        @Override
                                        public void onFinish(boolean success) {
                                            performedListener.onPerformed(success, null);
                                        }
                                    });
                                } else {
                                    performedListener.onPerformed(true, null);
                                }
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Mirror of step 6's reaction: removes the group from the retry
                                // only when a retry took place.
                                Boolean noSuccess = !(Boolean) transaction.getParam("success");
                                if (noSuccess) {
                                    serverStopOwned = true;
                                    disconnectOwned = true;
                                    wifiDirect.removeGroup(
                                            new WiFiDirect.OnFinishListener() {
                                                @Override
                                                public void onFinish(boolean success) {
                                                    performedListener.onPerformed(true, null);
                                                }
                                            },
                                            7000
                                    );
                                } else {
                                    performedListener.onPerformed(true, null);
                                }
                            }
                        },
                        new Transaction.Skipper() {
                            @Override
                            public void perform(Transaction transaction) {
                                // Same early exit from the creation wait as in step 6.
                                wifiDirect.skipWaitForGroupCreation();
                            }
                        }
                )

                // 9 Добавление серверной задачи-сервис
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Port stored by step 2's launch listener; the service is
                                // advertised on the server's own port so joiners can reach it.
                                Integer port = (Integer) transaction.getParam("port");
                                wifiDirect.addLocalService(
                                        serviceName,
                                        port,
                                        new WiFiDirect.OnFinishListener() {
                                            @Override
                                            public void onFinish(boolean success) {
                                                performedListener.onPerformed(success, null);
                                            }
                                        }
                                );
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Outcome ignored; the step always passes.
                                wifiDirect.clearLocalServices(new WiFiDirect.OnFinishListener() {
                                    @Override
                                    public void onFinish(boolean success) {
                                        performedListener.onPerformed(true, null);
                                    }
                                });
                            }
                        },
                        null
                )

                // 10 Формирование результата
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // All ownership and reset flags are cleared before checking, so
                                // later events are again treated as external.
                                disconnectOwned = false;
                                serverStopOwned = false;
                                wifiResetPending = false;

                                boolean success = communicator.isServerRunning();
                                WiFiDirect.ConnectionInfo connectionInfo =
                                        wifiDirect.getConnectionInfo();
                                boolean connected = connectionInfo != null;
                                boolean groupOwner = connected && connectionInfo.groupOwner;
                                // Success needs all of: server running, connection info present,
                                // this device as group owner, and Wi-Fi Direct on. Example: server
                                // up but connection info null gives false.
                                success = success
                                        && connected
                                        && groupOwner
                                        && wifiDirect.isEnabled();
                                performedListener.onPerformed(success, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать, завершено
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                );
    }

    /**
     * Завершить шаг транзакции, ожидающий сброса Wi-Fi.
     *
     * @param success Определение успеха отложеных транзакций.
     */
    public final void finishPending(boolean success) {
        // With nothing parked the call does nothing; otherwise the parked step ends with the given
        // result and the handle is dropped.
        if (pendingPerformedListener != null) {
            pendingPerformedListener.onPerformed(success, null);
            pendingPerformedListener = null;
        }
    }

    /**
     * Построить транзакцию для подключения к сервису.
     *
     * @param serviceRecord               Запись о сервисе, для подключения к которому и осуществляется
     *                                    транизакция или {@code null}.
     * @param transactionCompleteListener Слушатель для оповещения о поступлении
     *                                    или выполнимости транзакции.
     * @return Транзакция.
     */
    public final Transaction buildJoinTransaction(
            final ServiceRecord serviceRecord,
            final Transaction.OnCompleteListener transactionCompleteListener) {
        // Builds joining as five steps: check the record and that no group is joined yet,
        // P2P-connect to the record's MAC, start the client at the group owner's IP on the
        // record's port, then verify. Reactions undo the connection and the client; skippers end
        // the waits for connection and client launch.
        return transactor

                // 0 Сброс прочих транзакций
                .newTransaction(transactionCompleteListener)
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                performedListener.onPerformed(true, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Clears the flags, including the reset flag, so nothing from an
                                // earlier run is taken as expected.
                                clientStopOwned = false;
                                disconnectOwned = false;
                                wifiResetPending = false;
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 1 Проверка исходных данных
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // A null record, meaning the selected MAC was not listed, or an
                                // existing join fails here, before the record is used in step 2.
                                boolean fine = (serviceRecord != null);
                                fine = fine && TextUtils.isEmpty(joinedGroupMac);
                                performedListener.onPerformed(fine, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 2 Подключение к сервису
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Unlike the create steps, the connect outcome is also the step
                                // result, so a failed connect fails the join; "success" is kept
                                // for the reaction.
                                wifiDirect.connect(
                                        serviceRecord.mac,
                                        new WiFiDirect.OnFinishListener() {
                                            @Override
                                            public void onFinish(boolean success) {
                                                Map<String, Object> data = new HashMap<>();
                                                data.put("success", success);
                                                performedListener.onPerformed(success, data);
                                            }
                                        }
                                );
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Removes the group only after a successful connect, with both
                                // flags set so the client stop and disconnect that follow are
                                // swallowed.
                                boolean success = (Boolean) transaction.getParam("success");
                                if (success) {
                                    clientStopOwned = true;
                                    disconnectOwned = true;
                                    wifiDirect.removeGroup(
                                            new WiFiDirect.OnFinishListener() {
                                                @Override
                                                public void onFinish(boolean success) {
                                                    performedListener.onPerformed(true, null);
                                                }
                                            },
                                            7000
                                    );
                                } else {
                                    performedListener.onPerformed(true, null);
                                }
                            }
                        },
                        new Transaction.Skipper() {
                            @Override
                            public void perform(Transaction transaction) {
                                // Lets a skip end the wait for the P2P connection.
                                wifiDirect.skipWaitForConnection();
                            }
                        }
                )

                // 3 Подключение к серверу сервиса
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                WiFiDirect.ConnectionInfo connectionInfo =
                                        wifiDirect.getConnectionInfo();
                                // Without connection info or an owner IP there is no address to
                                // reach, so the step fails instead of launching the client.
                                if (connectionInfo != null && connectionInfo.groupOwnerIP != null) {
                                    communicator.launchClient(
                                            connectionInfo.groupOwnerIP,
                                            serviceRecord.port,
                                            new NetworkCommunicator.OnClientLaunchedListener() {
                                                @Override
                                                public void onClientLaunched(boolean success) {
                                                    performedListener.onPerformed(success, null);
                                                }
                                            }
                                    );
                                } else {
                                    performedListener.onPerformed(false, null);
                                }
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Flag set first so clientStoppedListener does not take this stop
                                // as sudden.
                                clientStopOwned = true;
                                communicator.stopClient(
                                        new NetworkCommunicator.OnClientStoppedListener() {
                                            @Override
                                            public void onClientStopped() {
                                                performedListener.onPerformed(true, null);
                                            }
                                        }
                                );
                            }
                        },
                        new Transaction.Skipper() {
                            @Override
                            public void perform(Transaction transaction) {
                                // On skip the client is aborted rather than stopped through
                                // stopClient.
                                communicator.abortClient();
                            }
                        }
                )

                // 4 Формирование результата
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                clientStopOwned = false;
                                disconnectOwned = false;
                                wifiResetPending = false;

                                // Success needs the client running, connection info present, this
                                // device not the group owner, and Wi-Fi Direct on. Example:
                                // connected but reported as group owner gives false.
                                boolean success = communicator.isClientRunning();
                                WiFiDirect.ConnectionInfo connectionInfo =
                                        wifiDirect.getConnectionInfo();
                                boolean connected = connectionInfo != null;
                                boolean groupOwner = connected &&
                                        connectionInfo.groupOwner;
                                success = success
                                        && connected
                                        && !groupOwner
                                        && wifiDirect.isEnabled();
                                performedListener.onPerformed(success, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать, завершено
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                );
    }

    /**
     * Построить транзакцию для выхода из группы.
     *
     * @param transactionCompleteListener Слушатель для оповещения о поступлении
     *                                    или выполнимости транзакции.
     * @return Транзакция.
     */
    public final Transaction buildClientStopTransaction(
            final Transaction.OnCompleteListener transactionCompleteListener) {
        // Builds leaving as four steps: stop the client, remove the P2P group, then check that the
        // client is down and no connection remains. No input check is made, so it runs even when
        // no group is joined. Its step 0 reaction leaves wifiResetPending untouched.
        return transactor

                // 0 Сброс прочих транзакций
                .newTransaction(transactionCompleteListener)
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                performedListener.onPerformed(true, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                clientStopOwned = false;
                                disconnectOwned = false;
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 1 Отключение клиента
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Ownership flagged before stopping so the stop event is
                                // swallowed; the stop's effect is checked only in step 3.
                                clientStopOwned = true;
                                communicator.stopClient(
                                        new NetworkCommunicator.OnClientStoppedListener() {
                                            @Override
                                            public void onClientStopped() {
                                                performedListener.onPerformed(true, null);
                                            }
                                        }
                                );
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 2 Разрыв соединения
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Both flags set before removal, so the disconnect and any client
                                // stop it causes are swallowed.
                                clientStopOwned = true;
                                disconnectOwned = true;
                                wifiDirect.removeGroup(
                                        new WiFiDirect.OnFinishListener() {
                                            @Override
                                            public void onFinish(boolean success) {
                                                performedListener.onPerformed(true, null);
                                            }
                                        },
                                        7000
                                );
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 3 Формирование результата
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                clientStopOwned = false;
                                disconnectOwned = false;
                                // Success means the client is stopped and no connection info
                                // remains. Example: client stopped but WiFiDirect still reports a
                                // connection gives false.
                                boolean success = !communicator.isClientRunning();
                                WiFiDirect.ConnectionInfo connectionInfo =
                                        wifiDirect.getConnectionInfo();
                                boolean connected = connectionInfo != null;
                                success = success && !connected;
                                performedListener.onPerformed(success, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать, завершено
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                );
    }

    /**
     * Построить транзакцию для разрыва подключения к группе.
     *
     * @param transactionCompleteListener Слушатель для оповещения о поступлении
     *                                    или выполнимости транзакции.
     * @return Транзакция.
     */
    public final Transaction buildRemoveJointTransaction(
            final Transaction.OnCompleteListener transactionCompleteListener) {
        // Builds cleanup after an unexpected client stop or disconnect: check there is a joined
        // group not yet marked dropped, stop the client, clear service requests, remove the P2P
        // group and confirm nothing is left running or connected.
        return transactor

                // 0 Сброс прочих транзакций
                .newTransaction(transactionCompleteListener)
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                performedListener.onPerformed(true, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                clientStopOwned = false;
                                disconnectOwned = false;
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 1 Проверка исходных данных
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // Fails when no group is joined or a drop is already marked; the
                                // completion listener in startJointRemoval checks joinedGroupMac
                                // on its own and does not use this outcome.
                                boolean fine = !TextUtils.isEmpty(joinedGroupMac);
                                fine = fine && !serverStopping;
                                performedListener.onPerformed(fine, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 2 Отключение клиента
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Flag set first so the stop event from this call is swallowed.
                                clientStopOwned = true;
                                communicator.stopClient(
                                        new NetworkCommunicator.OnClientStoppedListener() {
                                            @Override
                                            public void onClientStopped() {
                                                performedListener.onPerformed(true, null);
                                            }
                                        }
                                );
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 3 Очистка запросов сервиса
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Outcome ignored; the step always passes.
                                wifiDirect.clearServiceRequests(new WiFiDirect.OnFinishListener() {
                                    @Override
                                    public void onFinish(boolean success) {
                                        performedListener.onPerformed(true, null);
                                    }
                                });
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 4 Разрыв соединения
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                clientStopOwned = true;
                                // Both flags set so the disconnect from removing the group is not
                                // handled as a new drop.
                                disconnectOwned = true;
                                wifiDirect.removeGroup(
                                        new WiFiDirect.OnFinishListener() {
                                            @Override
                                            public void onFinish(boolean success) {
                                                performedListener.onPerformed(true, null);
                                            }
                                        },
                                        7000
                                );
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 5 Формирование результата
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                clientStopOwned = false;
                                disconnectOwned = false;
                                // Success means client stopped and no connection left; the outcome
                                // does not change what startJointRemoval does.
                                boolean success = !communicator.isClientRunning();
                                WiFiDirect.ConnectionInfo connectionInfo =
                                        wifiDirect.getConnectionInfo();
                                boolean connected = connectionInfo != null;
                                success = success && !connected;
                                performedListener.onPerformed(success, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать, завершено
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                );
    }

    /**
     * Построить транзакцию для удаления разорванной группы.
     *
     * @param transactionCompleteListener Слушатель для оповещения о поступлении
     *                                    или выполнимости транзакции.
     * @return Транзакция.
     */
    public final Transaction buildRemoveGroupTransaction(
            final Transaction.OnCompleteListener transactionCompleteListener) {
        // Builds cleanup after an unexpected server stop or disconnect while hosting: check a
        // hosted service exists and is not already marked dropped, clear local services, remove
        // the P2P group, stop the server, and confirm the server is down with no connection left.
        return transactor

                // 0 Сброс прочих транзакций
                .newTransaction(transactionCompleteListener)
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                performedListener.onPerformed(true, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // просто сбрасываем признаки транзакций
                                serverStopOwned = false;
                                disconnectOwned = false;
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 1 Проверка исходных данных
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // Fails when nothing is hosted or a drop is already marked;
                                // startGroupRemoval's completion listener then checks
                                // localServiceName on its own.
                                boolean fine = !TextUtils.isEmpty(localServiceName);
                                fine = fine && !clientStopping;
                                performedListener.onPerformed(fine, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать, нечего удалять
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 2 Очистка сервисов
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                wifiDirect.clearLocalServices(new WiFiDirect.OnFinishListener() {
                                    @Override
                                    public void onFinish(boolean success) {
                                        performedListener.onPerformed(true, null);
                                    }
                                });
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 3 Разрыв соединения
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Both flags set so the disconnect and server stop caused by
                                // removal are swallowed.
                                serverStopOwned = true;
                                disconnectOwned = true;
                                wifiDirect.removeGroup(new WiFiDirect.OnFinishListener() {
                                            @Override
                                            public void onFinish(boolean success) {
                                                performedListener.onPerformed(true, null);
                                            }
                                        },
                                        7000
                                );
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 4 Остановка сервера
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Set again right before stopping so the stop event this causes is
                                // swallowed.
                                serverStopOwned = true;
                                communicator.stopServerWith(
                                        new NetworkCommunicator.OnServerStoppedListener() {
                                            @Override
                                            public void onServerStopped() {
                                                performedListener.onPerformed(true, null);
                                            }
                                        }
                                );
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 5 Формирование результата
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                serverStopOwned = false;
                                disconnectOwned = false;
                                // Success means server stopped and no connection info. Example:
                                // server down while a connection is still reported gives false.
                                boolean success = !communicator.isServerRunning();
                                WiFiDirect.ConnectionInfo connectionInfo =
                                        wifiDirect.getConnectionInfo();
                                boolean connected = connectionInfo != null;
                                success = success && !connected;
                                performedListener.onPerformed(success, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать, завершено
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                );
    }

    /**
     * Построить транзакцию для удаления группы.
     *
     * @param transactionCompleteListener Слушатель для оповещения о поступлении
     *                                    или выполнимости транзакции.
     * @return Транзакция.
     */
    public final Transaction buildDeleteGroupTransaction(
            final Transaction.OnCompleteListener transactionCompleteListener) {
        // Builds user-requested teardown of the hosted group: stop the server first, then clear
        // local services, remove the P2P group and confirm. Unlike buildRemoveGroupTransaction it
        // has no input check and stops the server before removing the group.
        return transactor

                // 0 Сброс прочих транзакций
                .newTransaction(transactionCompleteListener)
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                performedListener.onPerformed(true, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                serverStopOwned = false;
                                disconnectOwned = false;
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 1 Остановка сервера
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Flag set first so serverStoppedListener swallows this stop
                                // instead of starting group removal.
                                serverStopOwned = true;
                                communicator.stopServerWith(
                                        new NetworkCommunicator.OnServerStoppedListener() {
                                            @Override
                                            public void onServerStopped() {
                                                performedListener.onPerformed(true, null);
                                            }
                                        }
                                );
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 2 Очистка сервисов
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                // Outcome ignored; the step always passes.
                                wifiDirect.clearLocalServices(new WiFiDirect.OnFinishListener() {
                                    @Override
                                    public void onFinish(boolean success) {
                                        performedListener.onPerformed(true, null);
                                    }
                                });
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 3 Разрыв соединения
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    final Transaction.OnPerformedListener performedListener) {
                                serverStopOwned = true;
                                // Both flags set so the disconnect and any stop caused by removal
                                // are swallowed.
                                disconnectOwned = true;
                                wifiDirect.removeGroup(new WiFiDirect.OnFinishListener() {
                                            @Override
                                            public void onFinish(boolean success) {
                                                performedListener.onPerformed(true, null);
                                            }
                                        },
                                        7000
                                );
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                )

                // 4 Формирование результата
                .nextStep(
                        new Transaction.Action() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                serverStopOwned = false;
                                disconnectOwned = false;
                                // Success needs the server stopped and no connection info;
                                // deleteGroup clears the name only when this passes.
                                boolean success = !communicator.isServerRunning();
                                WiFiDirect.ConnectionInfo connectionInfo =
                                        wifiDirect.getConnectionInfo();
                                boolean connected = connectionInfo != null;
                                success = success && !connected;
                                performedListener.onPerformed(success, null);
                            }
                        },
                        new Transaction.Reaction() {
                            @Override
                            public void perform(
                                    Transaction transaction,
                                    Transaction.OnPerformedListener performedListener) {
                                // ничего не делать, завершено
                                performedListener.onPerformed(true, null);
                            }
                        },
                        null
                );
    }

    /**
     * Сбросить список доступных сервисов и при необходимости начать поиск групп.
     */
    public final void resetServices() {
        // Clears both the local and WiFiDirect's service lists plus the selection, notifies
        // groupsListener, and starts a search when Wi-Fi Direct is on and discovery is allowed.
        availableServices.clear();
        selectedGroupMac = null;
        wifiDirect.clearAvailableServices();

        fireAvailableGroupsChanged();

        if (wifiDirect.isEnabled() && discoveryEnabled) {
            startFindingGroups(null);
        }
    }

    /**
     * Уведомить о результате поиска групп.
     *
     * @param success Флаг успеха.
     * @param skipped Флаг пропуска.
     */
    public final void invokeFindGroupsCallback(boolean success, boolean skipped) {
        // Serves the stored callback only; startFindingGroups calls its per-call callback
        // separately.
        if (findGroupsCallback != null) {
            findGroupsCallback.onResult(success, skipped);
        }
    }

    /**
     * Уведомить о результате выхода из группы.
     *
     * @param success Флаг успеха.
     * @param skipped Флаг пропуска.
     */
    public final void invokeGroupCallback(boolean success, boolean skipped) {
        // Only leaveGroup reports through this.
        if (groupCallback != null) {
            groupCallback.onResult(success, skipped);
        }
    }

    /**
     * Пропустить все транзакции.
     */
    public final void skipAllTransactions() {
        // Skips creation, search and join in that order; deletion, leaving and removal
        // transactions are not tracked by id and keep running.
        skipCreateGroupTransactionCheck();
        skipFindGroupsTransaction();
        skipJoinToGroupTransactionCheck();
    }

    /**
     * Пропустить транзакцию создания групп.
     */
    public void skipGroupCreation() {
        // Does nothing beyond logging when no creation is running.
        logger.log("GroupManager: skipping group creating");
        skipCreateGroupTransactionCheck();
    }

    /**
     * Пропустить активную транзакцию создания групп.
     */
    public final void skipCreateGroupTransactionCheck() {
        // -1 means no creation in flight, so nothing is skipped.
        if (createGroupTransactionId != -1) {
            transactor.skipTransaction(createGroupTransactionId);
        }
    }

    /**
     * Пропустить транзакции поиска групп.
     */
    public final void skipFindGroupsTransaction() {
        // With no search running the stored callback is told at once with success false and
        // skipped true, so a caller waiting on it still gets an answer.
        if (findGroupsTransactionId != -1) {
            transactor.skipTransaction(findGroupsTransactionId);
        } else {
            invokeFindGroupsCallback(false, true);
        }
    }

    /**
     * Пропустить транзакцию подключения к группе.
     */
    public void skipJoinToGroup() {
        logger.log("GroupManager: skipping joining to group");
        skipJoinToGroupTransactionCheck();
    }

    /**
     * Пропустить транзакции подключения к группе.
     */
    public final void skipJoinToGroupTransactionCheck() {
        // -1 means no join in flight, so nothing is skipped.
        if (joinTransactionId != -1) {
            transactor.skipTransaction(joinTransactionId);
        }
    }

    /**
     * Пропустить поиск групп.
     */
    public void skipFindingGroups() {
        // Also reports a skip to the stored callback when no search is running.
        logger.log("GroupManager: skipping finding groups");
        skipFindGroupsTransaction();
    }

    /**
     * Слушатель таймаута.
     */
    public final TimeoutHandler.TimeoutListener timeoutListener =
            new TimeoutHandler.TimeoutListener() {
                // Watchdog run 5000 ms after a search starts. If that search is still registered,
                // discovery is allowed and nothing has been found, the transaction is handed to
                // transactor.resetTransaction and the watchdog rearmed for another 5000 ms;
                // otherwise it only logs and lapses. Example: a search still running with an empty
                // list at 5 s is reset and checked again at 10 s; one whose list is non-empty is
                // left to run.
                @Override
                public void onTimeout() {
                    logger.log("GroupManager: finding groups is too long");

                    if (findGroupsTransactionId != -1
                            && discoveryEnabled
                            && availableServices.isEmpty()) {
                        logger.log("GroupManager: reset finding groups");
                        transactor.resetTransaction(findGroupsTransactionId);
                        timeoutHandler.sendEmptyMessageDelayed(0, 5000);
                    }
                }
            };

    /**
     * Слушатель разрыва соединения.
     */
    public final WiFiDirect.OnDisconnectListener disconnectListener =
            new WiFiDirect.OnDisconnectListener() {
                // A disconnect this class caused is swallowed once by clearing disconnectOwned.
                // Any other disconnect skips the create and join transactions and starts both
                // removal transactions; each removal checks in its step 1 whether there is a
                // hosted or joined group, so only the relevant side does real work.
                @Override
                public void onDisconnect() {
                    logger.log("GroupManager: disconnected");

                    logger.log("GroupManager: is in charge of disconnect: " + disconnectOwned);

                    if (!disconnectOwned) {
                        skipCreateGroupTransactionCheck();
                        skipJoinToGroupTransactionCheck();
                        startGroupRemoval();
                        startJointRemoval();
                    } else {
                        disconnectOwned = false;
                    }
                }
            };

    /**
     * Слушатель внезапной остановки клиента.
     */
    public final NetworkCommunicator.OnClientStoppedListener clientStoppedListener =
            new NetworkCommunicator.OnClientStoppedListener() {
                // An expected client stop only clears the flag. A sudden one skips every tracked
                // transaction, including a running search, and starts the joint removal.
                @Override
                public void onClientStopped() {
                    logger.log("GroupManager: client suddenly stopped");

                    logger.log("GroupManager: is in charge of client stop: " + clientStopOwned);

                    if (!clientStopOwned) {
                        skipAllTransactions();
                        startJointRemoval();
                    } else {
                        clientStopOwned = false;
                    }
                }
            };

    /**
     * Слушатель внезапной остановки сервера.
     */
    public final NetworkCommunicator.OnServerStoppedListener serverStoppedListener =
            new NetworkCommunicator.OnServerStoppedListener() {
                // Same pattern for the server: a sudden stop skips every tracked transaction and
                // starts removal of the hosted group.
                @Override
                public void onServerStopped() {
                    logger.log("GroupManager: server suddenly stopped");

                    logger.log("GroupManager: is in charge of server stop: " + serverStopOwned);

                    if (!serverStopOwned) {
                        skipAllTransactions();
                        startGroupRemoval();
                    } else {
                        serverStopOwned = false;
                    }
                }
            };

    /**
     * Информация о доступной серверной группе.
     */
    public static class ServiceRecord {
        /**
         * MAC of the peer advertising the service; lookups compare it with MacUtils.isEqual.
         */
        public final String mac;
        /**
         * Name returned by findServiceName for this peer.
         */
        public final String buddyName;
        /**
         * Port the join transaction hands to launchClient together with the group owner's IP.
         */
        public final int port;

        public ServiceRecord(String mac, String buddyName, int port) {
            this.mac = mac;
            this.buddyName = buddyName;
            this.port = port;
        }
    }

    /**
     * Обратный вызов для событий смены списка доступных групп.
     */
    public interface AvailableGroupsListener {
        /**
         * Список доступных групп изменился.
         *
         * @param sender {@link GroupManager GroupManager}, данный экземпляр.
         */
        void onAvailableGroupsListChange(GroupManager sender);
    }

    /**
     * Обратный вызов для событий смены состояния групп.
     */
    public interface GroupChangeListener {
        /**
         * Обработка события о смене состояния групп.
         */
        void onGroupChanged();
    }

    /**
     * Обратный вызов для событий разрыва связи.
     */
    public interface GroupDropListener {
        /**
         * Обработка события о разрыве связи.
         */
        void onGroupDropped();
    }

    /**
     * Told when a joined group is found still set after an unexpected client stop or disconnect;
     * called only from startJointRemoval.
     */
    public interface JointDropListener {
        /**
         * Обработка события о разрыве связи.
         */
        void onJointDropped();
    }

    /**
     * Outcome of an asynchronous operation: success is the transaction result, skipped is set when
     * it ended by a skip.
     */
    public interface OperationCallback {
        void onResult(boolean success, boolean skipped);
    }

    /**
     * Handler that turns message 0 into TimeoutListener.onTimeout; it runs on the Looper of the
     * thread that constructs it.
     */
    public static class TimeoutHandler extends Handler {
        /**
         * Weak, so the handler does not keep the listener reachable; GroupManager's final field
         * keeps it alive as long as the manager is.
         */
        public final WeakReference<TimeoutListener> listenerRef;

        public TimeoutHandler(TimeoutListener listener) {
            this.listenerRef = new WeakReference<TimeoutListener>(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            // A cleared reference drops the message without a callback.
            TimeoutListener listener = listenerRef.get();
            if (listener != null) {
                handleTimeoutMessage(msg, listener);
            }

            // Handler's default handleMessage is called afterwards; it does nothing.
            super.handleMessage(msg);
        }

        public final void handleTimeoutMessage(Message msg, TimeoutListener listener) {
            // Only what == 0 is a timeout; sendEmptyMessageDelayed(0, 5000) is the only sender in
            // this class.
            if (msg.what == 0) {
                listener.onTimeout();
            }
        }

        public interface TimeoutListener {
            void onTimeout();
        }
    }
}
