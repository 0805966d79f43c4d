/*
 * Builds and owns every app-wide service, wires them together, and hands them out through getters;
 * any component reaches them through getInstance. onCreate only constructs objects and links the
 * circular pairs, such as DJ with NetworkCommunicator and with GroupManager, through setters after
 * both sides exist. start() then launches Wi-Fi Direct, audio, controllers and notifications once.
 * stopWithCallback and onTerminate undo that work. The running flag is shared by start,
 * stopWithCallback and onTerminate, so each acts only once per start. The expected order is
 * onCreate, start, then stopWithCallback or onTerminate, after which start may run again.
 */
package com.callania.metronomewifi;

import android.content.Context;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;

import com.callania.metronomewifi.assets.AssetsManager;
import com.callania.metronomewifi.assets.GraphicAssets;
import com.callania.metronomewifi.assets.SoundAssets;
import com.callania.metronomewifi.donations.Donator;
import com.callania.metronomewifi.editor.RhythmOrganizer;
import com.callania.metronomewifi.log.ILogger;
import com.callania.metronomewifi.log.LogPresenter;
import com.callania.metronomewifi.log.Logger;
import com.callania.metronomewifi.metronome.Colors;
import com.callania.metronomewifi.metronome.MetronomeSkin;
import com.callania.metronomewifi.network.wifi.WiFi;
import com.callania.metronomewifi.network.wifi.WiFiDirect;
import com.callania.metronomewifi.time.TimeKeeper;
import com.callania.metronomewifi.utils.KeyboardUtils;
import com.evnoza.arnold.framework.AssetsLoader;
import com.evnoza.arnold.framework.FileIO;
import com.evnoza.arnold.framework.Presettings;
import com.evnoza.arnold.framework.gl.TexFactory;
import com.evnoza.arnold.framework.impl.AndroidGLGameApp;

import unnamed.ControllerHelper;
import unnamed.Controller;
import unnamed.Counter;
import unnamed.GroupManager;
import unnamed.Linker;
import unnamed.RhythmPreferences;
import unnamed.RhythmStorage;
import unnamed.SecondaryController;
import unnamed.TickSampleSet;
import unnamed.WiFiDirectController;
import unnamed.AudioLatencyInfo;

public class App extends AndroidGLGameApp
{
    /**
     * The cast succeeds only when this class is the application class the platform instantiated;
     * otherwise it throws ClassCastException.
     */
    public static App getInstance(Context context)
    {
        return (App) context.getApplicationContext();
    }

    //region Getters
    public DJ getDj()
    {
        return dj;
    }

    public EditorSettings getEditorSettings()
    {
        return editorSettings;
    }

    public GroupManager getNetworkManager()
    {
        return groupManager;
    }

    public AppSettings getAppSettings()
    {
        return appSettings;
    }

    public DataKeeper getDataKeeper()
    {
        return dataKeeper;
    }

    public Donator getDonator()
    {
        return donator;
    }

    public GraphicAssets getGraphicAssets()
    {
        return graphicAssets;
    }

    public InputMethodManager getInputMethodManager()
    {
        return inputMethodManager;
    }

    public ILogger getLogger()
    {
        return logger;
    }

    public Colors getMetronomeColors()
    {
        return metronomeColors;
    }

    public MetronomeLookDescription getMetronomeLookDescription()
    {
        return metronomeLook;
    }

    public MetronomeSkin getMetronomeSkin()
    {
        return metronomeSkin;
    }

    public PigLookDescription getPigLookDescription()
    {
        return pigLook;
    }

    public Screener getScreener()
    {
        return screener;
    }

    public SoundAssets getSoundAssets()
    {
        return soundAssets;
    }

    public LogDescription getLogDescription()
    {
        return logDescription;
    }

    public Controller getSecondaryController()
    {
        return secondaryController;
    }

    /**
     * Returns the same Logger object as getLogger, so log entries written through ILogger are the
     * ones this presenter exposes.
     */
    public LogPresenter getLogPresenter()
    {
        return logger;
    }

    public Counter getCounter()
    {
        return counter;
    }

    public NetworkCommunicator getNetworkCommunicator()
    {
        return networkCommunicator;
    }

    public NetworkParameters getNetworkParameters()
    {
        return networkParameters;
    }

    public NetworkSettings getNetworkSettings()
    {
        return networkSettings;
    }

    public Notificator getNotificator()
    {
        return notificator;
    }

    public Preparatory getPreparatory()
    {
        return preparatory;
    }

    /**
     * The object behind this is a RhythmPreferences instance, while the secondary controller is a
     * SecondaryController.
     */
    public Controller getPrimaryController()
    {
        return primaryController;
    }

    public RhythmOrganizer getRhythmOrganizer()
    {
        return rhythmOrganizer;
    }

    public Linker getLinker()
    {
        return linker;
    }

    public TickDescription getTickDescription()
    {
        return tickDescription;
    }

    public TimeKeeper getTimeKeeper()
    {
        return timeKeeper;
    }

    public WiFiOutput getWiFiOutput()
    {
        return wifiOutput;
    }

    public WiFiDirect getWiFiDirect()
    {
        return wifiDirect;
    }

    /**
     * True only between a start() call and the next stopWithCallback or onTerminate that runs
     * while the app is running.
     */
    public boolean isRunning()
    {
        return running;
    }

    public AssetsManager getAssetsManager()
    {
        return assetsManager;
    }
    //endregion

    //region Presettings
    @Override
    public void configurating(Presettings presettings)
    {
        // The framework defaults are applied first and then overridden. Shaders are loaded before
        // they are configured, so configuration sees the loaded programs.
        super.configurating(presettings);
        presettings.setSimulatePredefinedDimensions(false);
        presettings.setUseTouchscreen(true);
        presettings.setUseKeyboard(false);
        presettings.setUseAccelerometer(false);
        presettings.setGLVersion(2);
        presettings.setSoundPoolMaxStreamsCount(4);
        ShaderUtils.loadShaders(this);
        ShaderUtils.configurateShaders(this);
    }
    //endregion


    //region Create and destroy application
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The input method manager is fetched before hideKeyboard, which receives it as an
        // argument.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        KeyboardUtils.hideKeyboard(inputMethodManager, this, null);
        // The logger is created early because RhythmOrganizer, AudioLatencyInfo, DJ,
        // NetworkCommunicator, WiFi, WiFiDirect and GroupManager all receive it later in this
        // method.
        logger = new Logger();
        dataKeeper = new DataKeeper();
        metronomeColors = new Colors(this);
        counter = new Counter();
        primaryController = new RhythmPreferences(this);
        secondaryController = new SecondaryController(this);
        metronomeLook = new MetronomeLookDescription(this);
        pigLook = new PigLookDescription(this);
        tickDescription = new TickDescription();
        logDescription = new LogDescription(this);
        appSettings = new AppSettings(this);
        editorSettings = new EditorSettings(this);
        networkSettings = new NetworkSettings(this);
        networkParameters = new NetworkParameters(this);
        // The loader, texture factory and file IO come from the base class, so they depend on
        // super.onCreate having run at the top.
        AssetsLoader assetsLoader = getAssetsLoader();
        TexFactory texFactory = getTexFactory();
        FileIO fileIO = getFileIO();
        audio = new Audio();
        soundAssets = new SoundAssets();
        graphicAssets = new GraphicAssets();
        // The manager shares the same SoundAssets and GraphicAssets instances that getSoundAssets
        // and getGraphicAssets return, so assets it loads are visible through those getters.
        assetsManager = new AssetsManager(soundAssets, graphicAssets, assetsLoader, texFactory);
        timeKeeper = new TimeKeeper();
        rhythmOrganizer = new RhythmOrganizer(this, logger);
        rhythmStorage = new RhythmStorage(this, fileIO);
        // Saved rhythms are loaded into the organizer during creation; attachRhythmOrganizer later
        // calls attach on the same storage and organizer.
        rhythmStorage.load(rhythmOrganizer);
        audioLatencyInfo = new AudioLatencyInfo(this, logger);
        tickSampleSet = new TickSampleSet(this, audioLatencyInfo);
        // The DJ takes audioLatencyInfo, so AudioLatencyInfo has to be built before it.
        dj = new DJ(audio, audioLatencyInfo, timeKeeper, rhythmOrganizer, tickDescription, logger);
        linker = new Linker(this);
        // NetworkCommunicator needs the DJ and the DJ needs the communicator, so the DJ is built
        // first and receives the communicator through the setter on the next line.
        networkCommunicator = new NetworkCommunicator(networkSettings, timeKeeper, linker, dj, tickDescription, logger);
        dj.setCommunicator(networkCommunicator);
        WiFi wiFi = new WiFi(this, logger);
        wifiOutput = new WiFiOutput();
        // The second string is shaped like a DNS-SD service type; both strings are handed to
        // WiFiDirect along with the output sink and logger.
        wifiDirect = new WiFiDirect(this, "MetronomeWiFi", "_metronome_wifi._tcp", wifiOutput, logger);
        groupManager = new GroupManager(wiFi, wifiDirect, networkCommunicator, logger);
        // GroupManager has the same two-way link with the DJ, closed by a setter once it exists.
        dj.setGroupManager(groupManager);
        MetronomeDescription metronomeDescription = new MetronomeDescription(this);
        metronomeManager = new MetronomeManager(dj, graphicAssets, metronomeDescription, timeKeeper);
        metronomeSkin = new MetronomeSkin(metronomeManager);
        // The stored setting is pushed once before the listener is registered, so the skin and
        // organizer start in step with the saved value; later changes arrive through
        // boostedVolumeListener.
        applyBoostedVolume(appSettings.isBoostedVolume());
        appSettings.addOnBoostedVolumeChangeListener(boostedVolumeListener);
        screener = new Screener();
        donator = new Donator(this);
        notificator = new Notificator(this, tickDescription, groupManager, dj, metronomeSkin);
        // This is a single-slot setter, so it replaces any other show-notifications listener
        // already set on AppSettings.
        appSettings.setOnShowNotificationsChangeListener(showNotificationsListener);
        preparatory = new Preparatory(this);
        // Services are not launched here; start() does that and flips this flag.
        running = false;
    }

    @Override
    public void onTerminate()
    {
        // Teardown happens only when the app is running. super.onTerminate runs inside the
        // callback, after WiFiDirectController reports that it has stopped.
        if (running)
        {
            // The flag is cleared before any teardown so that a second call, or a call to
            // stopWithCallback, does nothing.
            running = false;
            preparatory.resetState();
            releaseResources();
            new WiFiDirectController(this).start(new WiFiDirectController.StopCallback()
            {
                @Override
                public void onStopped()
                {
                    App.super.onTerminate();
                }
            });
        }
    }
    //endregion

    //region Application lifecycle
    public void initPrimaryController()
    {
        // startServices calls the same init on both controllers, so these methods run it again
        // outside of start().
        ControllerHelper.init(primaryController);
    }

    public void initSecondaryController()
    {
        ControllerHelper.init(secondaryController);
    }

    public void attachRhythmOrganizer()
    {
        rhythmStorage.attach(rhythmOrganizer);
    }

    public void start()
    {
        // Calling start() a second time while running does nothing, which keeps Wi-Fi Direct,
        // audio and notifications from being launched twice.
        if (!running)
        {
            startServices();
            running = true;
        }
    }

    private void startServices()
    {
        // Audio tracks are loaded using the latency info before dj.prepare runs. The notification
        // channel is ensured before the notificator registers.
        wifiDirect.launch();
        ControllerHelper.init(primaryController);
        ControllerHelper.init(secondaryController);
        audio.load(this, audioLatencyInfo);
        metronomeManager.start();
        donator.init();
        dj.prepare(
                tickSampleSet,
                metronomeSkin,
                appSettings,
                editorSettings,
                networkSettings);
        // From here on, organizer ticks reach dj.setEditorSound through tickListener.
        rhythmOrganizer.setTickProvider(tickListener);
        ensureNotificationChannel();
        notificator.register();
    }

    /**
     * Tears down in a chain: delete the group, then leave it, then stop Wi-Fi Direct, then call
     * listener.onFinish. Each step proceeds whatever the success or skipped flags say. When the
     * app is not running, nothing happens and the listener is never called.
     */
    public void stopWithCallback(final OnFinishListener listener)
    {
        if (running)
        {
            running = false;
            preparatory.resetState();
            // Local resources are released before the asynchronous group teardown starts, so audio
            // and notifications stop at once.
            releaseResources();

            groupManager.deleteGroup(new GroupManager.OperationCallback()
            {
                @Override
                public void onResult(boolean success, boolean skipped)
                {
                    groupManager.leaveGroup(new GroupManager.OperationCallback()
                    {
                        @Override
                        public void onResult(boolean success, boolean skipped)
                        {
                            new WiFiDirectController(App.this).start(new WiFiDirectController.StopCallback()
                            {
                                @Override
                                public void onStopped()
                                {
                                    listener.onFinish();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    private void releaseResources()
    {
        // The DJ is stopped and its tick samples released before audio.releaseTracks, and Wi-Fi
        // Direct is stopped last, after group searching is skipped.
        notificator.unregister();
        metronomeManager.dispose();
        donator.dispose();
        dj.stopAll();
        dj.release(tickSampleSet);
        groupManager.skipFindingGroups();
        audio.releaseTracks();
        assetsManager.disposeSoundAssetsInThisThread();
        wifiDirect.stop();
    }
    //endregion

    //region Internal
    private void applyBoostedVolume(boolean boostedVolume)
    {
        // The same flag goes to both the skin and the rhythm organizer, so they never disagree.
        metronomeSkin.setBoostedVolume(boostedVolume);
        rhythmOrganizer.setBoostedVolume(boostedVolume);
    }

    private void ensureNotificationChannel()
    {
        // Notification channels only exist from Android O (API 26) on. They are created just once,
        // when the check reports they are missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !Notificator.areChannelsCreated(this))
        {
            Notificator.createChannels(this);
        }
    }
    //endregion

    //region Fields
    private final AppSettings.OnBoostedVolumeChangeListener boostedVolumeListener = new AppSettings.OnBoostedVolumeChangeListener()
    {
        @Override
        public void onBoostedVolumeChange(boolean boostedVolumeEnabled)
        {
            applyBoostedVolume(boostedVolumeEnabled);
        }
    };

    private final AppSettings.OnShowNotificationsChangeListener showNotificationsListener = new AppSettings.OnShowNotificationsChangeListener()
    {
        @Override
        public void onShowNotificationsChange(boolean showNotifications)
        {
            notificator.setNotificationsEnabled(showNotifications);
        }
    };

    /**
     * Forwards each tick from the rhythm organizer to the DJ's editor sound, with the boosted flag
     * and relative volume unchanged.
     */
    private final RhythmOrganizer.TickProvider tickListener = new RhythmOrganizer.TickProvider()
    {
        @Override
        public void tick(boolean boosted, float relativeVolume)
        {
            dj.setEditorSound(boosted, relativeVolume);
        }
    };

    /**
     * Called by stopWithCallback once the group deletion, group leave and Wi-Fi Direct stop have
     * all finished.
     */
    public interface OnFinishListener
    {
        void onFinish();
    }

    private MetronomeSkin metronomeSkin;
    private Notificator notificator;
    private Counter counter;
    private Controller primaryController;
    private Controller secondaryController;
    private MetronomeLookDescription metronomeLook;
    private PigLookDescription pigLook;
    private TickDescription tickDescription;
    private LogDescription logDescription;
    private AppSettings appSettings;
    private EditorSettings editorSettings;
    private NetworkSettings networkSettings;
    private NetworkParameters networkParameters;
    private DataKeeper dataKeeper;
    private Colors metronomeColors;
    private Screener screener;
    private Donator donator;
    private InputMethodManager inputMethodManager;
    private Preparatory preparatory;
    private Audio audio;
    private SoundAssets soundAssets;
    private GraphicAssets graphicAssets;
    private AssetsManager assetsManager;
    private AudioLatencyInfo audioLatencyInfo;
    private TickSampleSet tickSampleSet;
    private TimeKeeper timeKeeper;
    private RhythmOrganizer rhythmOrganizer;
    private RhythmStorage rhythmStorage;
    private Logger logger;
    private WiFiDirect wifiDirect;
    private WiFiOutput wifiOutput;
    private DJ dj;
    private Linker linker;
    private NetworkCommunicator networkCommunicator;
    private GroupManager groupManager;
    private MetronomeManager metronomeManager;
    private boolean running;
    //endregion
}
