package com.callania.metronomewifi;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.callania.metronomewifi.filedialog.FileDialog;
import com.callania.metronomewifi.log.LogPresenter;
import com.callania.metronomewifi.utils.BackgroundResolver;
import com.callania.metronomewifi.utils.FileUtils;

import java.io.File;

import unnamed.Controller;
import unnamed.SecondaryController;

/**
 * Фрагмент, отображающий стандартный лог.
 *
 */
public class LogFragment extends Fragment implements LogPresenter.LogListener {

    /**
     * Код запроса на доступ к памяти устройства,
     * разрешение на которую потребуется для
     * сохранения стандартного лога.
     */
    private static final int PERMISSION_REQUEST_CODE_SAVE_LOG = 300;

    /**
     * Код запроса на доступ к памяти устройства,
     * разрешение на которую потребуется для
     * сохранения стандартного лога в файл,
     * заданный вручную.
     */
    private static final int PERMISSION_REQUEST_CODE_SAVE_LOG_AS = 301;

    /**
     * Отображение стандартного лога.
     */
    private TextView logView;

    /**
     * Задел для стандартного лога,
     * накопленный при отключенном режиме обновления.
     */
    private String logText;

    /**
     * Прокрутка отображения стандартного лога.
     */
    private ScrollView scrollView;

    /**
     * Интерфейс управления режимом обновления лога
     * в процессе воспроизведения.
     */
    private CheckBox updateLogCheckBox;

    /**
     * Режим обновления лога
     * в процессе воспроизведения.
     */
    private boolean updateLogEnabled;

    /**
     * Интерфейс управления сохранением
     * стандартного лога в текущей папке.
     */
    private ImageButton saveLogButton;

    /**
     * Интерфейс управления сохранением
     * стандартного лога в папку
     * и название файла, заданные вручную.
     */
    private ImageButton saveLogAsButton;

    /**
     * Признак того, что задел стандартного лога
     * содержит полное обновление, полученное
     * при отключенном режиме обновления.
     * При включении режима содержимое
     * отображения лога заменяется заделом.
     */
    private boolean logRefreshPending;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buffer starts empty and is only filled while live updates are off.
        logText = "";
        // Read in onCreate so the checkbox and the buffering logic agree from the first callback.
        // Returns true if there is no activity, matching the LogDescription default.
        updateLogEnabled = readUpdateLogSetting();
        logRefreshPending = false;
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        final Activity activity = getActivity();
        final int layoutId = BackgroundResolver.getResource(
                activity,
                R.layout.fragment_log,
                R.layout.fragment_log_bb);
        final View view = inflater.inflate(
                layoutId,
                container,
                false);
        // Order matters. Views must be bound before the listener is registered, because log
        // callbacks write to logView.
        bindViews(view);
        registerLogListener();
        // The checkbox is set before its listener is attached, so restoring the state does not
        // trigger a save or append buffered text.
        setUpdateLogChecked();
        updateButtonStates();
        setupUpdateLogListener();
        setupButtonListeners();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The log is scrolled to the end on every resume, so the latest entries are visible when
        // the user comes back.
        scrollLogToEnd();
        finishSetup();
    }

    @Override
    public void onDestroy() {
        // The listener is removed before super.onDestroy, so the presenter stops calling this
        // fragment.
        unregisterLogListener();
        super.onDestroy();
    }

    @Override
    public void onLogRefresh(final String log) {
        // A full refresh replaces the visible text. While updates are off, it replaces the whole
        // buffer instead, and the pending flag makes the view be cleared when updates are turned
        // back on.
        if (updateLogEnabled) {
            logView.setText("");
            appendLogText(log);
        }
        else {
            logText = log;
            logRefreshPending = true;
        }
    }

    @Override
    public void onLog(final String event) {
        if (updateLogEnabled) {
            appendLogText(event);
        }
        else {
            // While updates are off, events accumulate in the buffer until the checkbox is
            // checked.
            logText += event;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {

        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);
        // Exactly one permission is ever requested, so the first result decides; an interrupted
        // request brings no result and counts as denied. A denial shows the same message for
        // either request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_SAVE_LOG:
                    saveLog();
                    break;

                case PERMISSION_REQUEST_CODE_SAVE_LOG_AS:
                    showSaveLogDialog();
                    break;
            }
        }
        else {
            showPermissionDenied();
        }
    }

    /**
     * Обработчик, передвигающий отображение лога так,
     * чтобы был виден конец.
     */
    private final Runnable scrollToBottom = new Runnable() {

        /**
         * Передвигает отображение лога так,
         * чтобы был виден конец.
         */
        @Override
        public void run() {
            // FOCUS_DOWN scrolls to the bottom edge of the content.
            scrollView.fullScroll(View.FOCUS_DOWN);
        }
    };

    /**
     * Завершает предварительную инициализацию.
     */
    private void finishSetup() {
        final Activity activity = getActivity();
        if (activity != null) {
            final App app = App.getInstance(activity);
            app.getScreener().setupFinished();
        }
    }

    /**
     * Повторно инициализирует сведения о сохранении лога
     * и обновляет состояние кнопок сохранения.
     */
    private void resetLogState() {
        final Activity activity = getActivity();
        if (activity != null) {
            final App app = App.getInstance(activity);
            // After a cancelled dialog, the save state held by App is reinitialized and both
            // buttons are recomputed from it.
            app.initSecondaryController();
            updateButtonStates();
        }
    }

    /**
     * Очищает сведение о том,
     * что текущий лог сохранен.
     */
    private void clearLogSaveState() {
        final Activity activity = getActivity();
        if (activity != null) {
            final App app = App.getInstance(activity);
            final Controller secondaryController = app.getSecondaryController();
            // Newly shown text makes the previously saved file out of date, so the controller is
            // marked modified.
            secondaryController.markChanged();
        }
    }

    /**
     * Связывает представления
     * с соответствующими полями класса.
     *
     * @param view Родительский вид фрагмента.
     */
    private void bindViews(final View view) {
        logView = (TextView) view.findViewById(R.id.text_view_log);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view_log);
        updateLogCheckBox = (CheckBox) view.findViewById(R.id.check_box_update_log);
        saveLogButton = (ImageButton) view.findViewById(R.id.image_button_save_log);
        saveLogAsButton = (ImageButton) view.findViewById(R.id.image_button_save_log_as);
    }

    /**
     * Регистрирует данный обработчик
     * прослушивающим изменения лога.
     */
    private void registerLogListener() {
        final Activity activity = getActivity();
        if (activity != null) {
            final App app = App.getInstance(activity);
            final LogPresenter logPresenter = app.getLogPresenter();
            // Updates are forced on only while registering. Any log delivered during
            // setLogListener goes straight into logView instead of the buffer. The user's setting
            // is restored afterwards.
            final boolean updateLogEnabledRestore = updateLogEnabled;
            updateLogEnabled = true;
            logPresenter.setLogListener(this);
            updateLogEnabled = updateLogEnabledRestore;
        }
    }

    /**
     * Дерегистрирует данный обработчик.
     */
    private void unregisterLogListener() {
        final Activity activity = getActivity();
        if (activity != null) {
            final App app = App.getInstance(activity);
            final LogPresenter logPresenter = app.getLogPresenter();
            logPresenter.skipLogListener(this);
        }
    }

    /**
     * Проверяет, можно ли сохранить текущий лог.
     *
     * @return Признак того, что текущий лог доступен для сохранения.
     */
    private boolean canSaveLog() {
        final Activity activity = getActivity();
        if (activity != null) {
            final App app = App.getInstance(activity);
            final Controller secondaryController = app.getSecondaryController();
            return secondaryController.isChanged();
        }
        else {
            // Without an activity the save state is unknown, so Save stays disabled.
            return false;
        }
    }

    /**
     * Показывает, что доступ к памяти
     * устройства запрещен.
     */
    private void showPermissionDenied() {
        final Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(
                    activity,
                    R.string.permission_denied,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Обновляет текст лога.
     *
     * @param text Текст, полученный из лога.
     */
    private void appendLogText(final String text) {
        // Empty text is skipped so the log is not marked modified and no scroll is posted when
        // nothing changed.
        if (!TextUtils.isEmpty(text)) {
            logView.append(text);
            scrollLogToEnd();
            clearLogSaveState();
            updateButtonStates();
        }
    }

    /**
     * Передвигает отображение лога так,
     * чтобы был виден конец.
     */
    private void scrollLogToEnd() {
        // Posting defers the scroll until after layout, so the content height already includes the
        // appended text.
        scrollView.post(scrollToBottom);
    }

    /**
     * Предоставляет сохраненное ранее состояние
     * режима обновления лога
     * в процессе воспроизведения.
     *
     * @return Признак того,
     * что в процессе воспроизведения
     * в активности лога показываются
     * обновляющиеся данные.
     */
    private boolean readUpdateLogSetting() {
        final Activity activity = getActivity();
        if (activity != null) {
            final App app = App.getInstance(activity);
            final LogDescription logDescription = app.getLogDescription();
            return logDescription.isUpdateLog();
        }
        else {
            return true;
        }
    }

    /**
     * Сохраняет текущее состояние режима
     * обновления лога
     * в процессе воспроизведения.
     *
     * @param updateLogEnabled Признак того,
     *                         что в процессе воспроизведения
     *                         в активности лога показываются
     *                         обновляющиеся данные.
     */
    private void saveUpdateLogSetting(final boolean updateLogEnabled) {
        final Activity activity = getActivity();
        if (activity != null) {
            final App app = App.getInstance(activity);
            final LogDescription logDescription = app.getLogDescription();
            logDescription.setUpdateLog(updateLogEnabled);
        }
    }

    /**
     * Инициирует сохранение стандартного лога
     * с проверкой доступа к памяти устройства.
     */
    private void saveLogWithPermission() {
        final Activity activity = getActivity();
        if ((activity != null) &&
                ensureStoragePermission(activity, PERMISSION_REQUEST_CODE_SAVE_LOG)) {

            saveLog();
        }
    }

    /**
     * Сохраняет лог в файл,
     * заданный прошлым диалогом сохранения.
     */
    private void saveLog() {
        final Activity activity = getActivity();
        if (activity != null) {
            final App app = App.getInstance(activity);
            final Controller secondaryController = app.getSecondaryController();
            final String fileName = secondaryController.getFileName();

            // With no file name from an earlier save, Save falls back to the Save As dialog.
            if (TextUtils.isEmpty(fileName)) {
                showSaveLogDialog();
            }
            else {
                saveLogTo(secondaryController.getFolder(), fileName);
            }
        }
    }

    /**
     * Инициирует сохранение стандартного лога
     * в заданный вручную файл
     * с проверкой доступа к памяти устройства.
     */
    private void saveLogAsWithPermission() {
        final Activity activity = getActivity();
        if ((activity != null) &&
                ensureStoragePermission(activity, PERMISSION_REQUEST_CODE_SAVE_LOG_AS)) {

            showSaveLogDialog();
        }
    }

    /**
     * Показывает диалог сохранения стандартного лога.
     */
    private void showSaveLogDialog() {
        final Activity activity = getActivity();
        if (activity != null) {
            final App app = App.getInstance(activity);
            final Controller controller = app.getSecondaryController();
            final File folder = controller.getFolder();
            final String fileName = controller.getFileName();
            final int filterIndex = controller.getFileFilterIndex();
            final FileDialog.Builder builder = new FileDialog.Builder(
                    activity,
                    FileDialog.FileOperation.SAVE
            );

            builder
                    .fileFilters(SecondaryController.FILE_FILTERS)
                    .folder(folder)
                    .fileFilterIndex(filterIndex)
                    .fileName(fileName)
                    .onFileChoicedListener(new FileDialog.OnFileChoicedListener() {

                        @Override
                        public void onFileChoiced(
                                final FileDialog fileDialog,
                                final File folder,
                                final String fileName) {

                            // The chosen filter is kept, so the next dialog opens with the same
                            // filter.
                            final int fileFilterIndex =
                                    fileDialog.getFileFilterIndex();
                            controller.setFileFilterIndex(fileFilterIndex);
                            saveLogTo(folder, fileName);
                        }
                    })
                    .onCancelListener(new FileDialog.OnCancelListener() {

                        @Override
                        public void onCancel(final FileDialog fileDialog) {
                            resetLogState();
                            // The filter is kept on cancel too. resetLogState runs first, and the
                            // index is set afterwards so it is not lost.
                            final int fileFilterIndex =
                                    fileDialog.getFileFilterIndex();
                            controller.setFileFilterIndex(fileFilterIndex);
                        }
                    })
                    .build()
                    .show();
        }
    }

    /**
     * Сохраняет лог в файл,
     * заданный по пути файла.
     *
     * @param folder        Папка,
     *                      в которой необходимо сохранить лог.
     * @param fileName      Имя файла, в который необходимо сохранить лог.
     */
    private void saveLogTo(
            final File folder,
            final String fileName) {

        final Activity activity = getActivity();
        if (activity != null) {
            final App app = App.getInstance(activity);
            final Controller secondaryController = app.getSecondaryController();
            final String filePath = FileUtils.getFilePath(folder, fileName);
            // The text is captured on the UI thread before the task starts. Lines appended while
            // saving are not written, and the log then stays marked as changed.
            final String text = logView.getText().toString();
            final TaskSave taskSave =
                    new TaskSave(
                            activity,
                            new TaskSave.Saveable() {

                                @Override
                                public boolean save(final String filePath) {
                                    return FileUtils.saveText(filePath, text);
                                }
                            },
                            new TaskSave.OnFinishListener() {

                                @Override
                                public void onFinish(final boolean isSaved) {
                                    // The folder and name are stored only after a successful save,
                                    // so a failed attempt keeps the previous target.
                                    if (isSaved) {
                                        secondaryController.setFolder(folder);
                                        secondaryController.setFileName(fileName);
                                        if (text.equals(logView.getText().toString())) {
                                            secondaryController.markSaved();
                                        }
                                        // Only Save needs recomputing here, because Save As is
                                        // always enabled.
                                        updateSaveButtonState();
                                        Toast.makeText(
                                                activity,
                                                R.string.message_log_successfully_saved,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    else {
                                        Toast.makeText(
                                                activity,
                                                R.string.message_failed_to_save_log,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                    );

            // The path passed to execute is the one handed to Saveable.save.
            taskSave.execute(filePath);
        }
    }

    /**
     * Управляет интерфейсом, отвечающим
     * за режим обновления лога
     * в процессе воспроизведения.
     */
    private void setUpdateLogChecked() {
        updateLogCheckBox.setChecked(updateLogEnabled);
    }

    /**
     * Привязывает обработчик к изменению
     * состояния режима обновления лога
     * в процессе воспроизведения.
     */
    private void setupUpdateLogListener() {
        updateLogCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(
                            final CompoundButton buttonView,
                            final boolean isChecked) {
                        // The new mode is persisted immediately, so it survives recreation of the
                        // fragment.
                        updateLogEnabled = isChecked;
                        saveUpdateLogSetting(isChecked);

                        if (isChecked) {
                            // If a full refresh arrived while updates were off, the old view text
                            // is stale and is cleared before the buffer is appended. Example: the
                            // view shows "a", then refresh "b" and event "c" arrive while off;
                            // turning updates on shows "bc".
                            if (logRefreshPending) {
                                logView.setText("");
                                logRefreshPending = false;
                            }
                            appendLogText(logText);
                            // The buffer is emptied once shown. Turning updates off leaves the
                            // visible text as it is.
                            logText = "";
                        }
                    }
                });
    }

    /**
     * Привязывает обработчики кнопкам управления логом.
     */
    private void setupButtonListeners() {
        saveLogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveLogWithPermission();
            }
        });

        saveLogAsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveLogAsWithPermission();
            }
        });
    }

    /**
     * Обновляет состояние интерфейса,
     * отвечающего за сохранение лога.
     */
    private void updateButtonStates() {
        updateSaveButtonState();
        enableSaveAsButton();
    }

    /**
     * Обновляет состояние кнопки,
     * отвечающей за сохранение стандартного лога.
     */
    private void updateSaveButtonState() {
        final boolean isSaveButtonEnabled = canSaveLog();
        saveLogButton.setEnabled(isSaveButtonEnabled);
    }

    /**
     * Активизирует кнопку,
     * отвечающую за сохранение стандартного
     * лога с указанием диалога сохранения.
     */
    private void enableSaveAsButton() {
        // Save As never depends on the save state, so it is always enabled.
        saveLogAsButton.setEnabled(true);
    }

    /**
     * Проверяет, имеет ли приложение разрешение
     * на доступ к памяти устройства,
     * и запрашивает его, если нет.
     *
     * @param context     Контекст для проверки разрешения.
     * @param requestCode Код запроса разрешения на доступ к памяти устройства.
     * @return Значение {@code true}, если имеется разрешение
     * на доступ к памяти устройства,
     * значение {@code false}, если нет.
     */
    private boolean ensureStoragePermission(final Context context, final int requestCode) {
        // Below API 23 storage permission is granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (context.checkSelfPermission(permissionName)
                    == PackageManager.PERMISSION_GRANTED) {

                return true;
            }
            else {
                final String[] permissions = {permissionName};
                // The request is asynchronous. The action resumes in onRequestPermissionsResult
                // under this request code, so the caller must not proceed now.
                requestPermissions(permissions, requestCode);
                return false;
            }
        }
        else {
            return true;
        }
    }
}
