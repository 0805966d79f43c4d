package com.callania.metronomewifi.filedialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.callania.metronomewifi.App;
import com.callania.metronomewifi.R;
import com.callania.metronomewifi.utils.DialogUtils;
import com.callania.metronomewifi.utils.FileUtils;
import com.callania.metronomewifi.utils.KeyboardUtils;
import com.callania.metronomewifi.utils.SpinnerAdapter;
import com.callania.metronomewifi.utils.ViewGroupUtils;
import com.evnoza.arnold.framework.utils.Pool;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.ExtensionFileFilter;
import unnamed.FilesListAdapter;
import unnamed.FilesListPoolProvider;

/**
 * File open / save dialog.
 */
public class FileDialog {

    // --------------------------- ENUMERATIONS -----------------------------

    /**
     * File operation.
     * 
     */
    public enum FileOperation {
        /**
         * Open an existing file.
         */
        OPEN,
        /**
         * Save a file.
         */
        SAVE
    }

    /**
     * Inner class handling multiple choice in the files list.
     *
     */
    private class MultiChoiceCallback implements AbsListView.MultiChoiceModeListener {

        // ------------------------------ Fields ----------------------------

        private final FilesListAdapter adapter;
        private final View dashboard;
        private final MenuInflater menuInflater;

        // --------------------------- Constructors -------------------------

        /**
         * Constructor.
         */
        private MultiChoiceCallback(FilesListAdapter adapter, View dashboard) {
            super();
            this.adapter = adapter;
            this.dashboard = dashboard;
            this.menuInflater = activity.getMenuInflater();
        }

        // ---------------------- Overridden Methods ------------------------

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.file_dialog_menu_item_delete) {
                confirmDeletion(mode);
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The file name field and buttons are disabled while multiple selection is active.
            // onDestroyActionMode enables them again.
            ViewGroupUtils.setEnabledWithChildren(dashboard, false);
            menuInflater.inflate(R.menu.file_dialog_files_list_item_context, menu);
            // Each selection session starts with an empty selection and with "apply to all" and
            // the remembered answer reset. Answers from an earlier deletion are therefore never
            // reused.
            selection.clearSelection();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            ViewGroupUtils.setEnabledWithChildren(dashboard, true);
        }

        @Override
        public void onItemCheckedStateChanged(
                ActionMode mode, int position, long id, boolean checked) {
            if (checked) {
                selection.select(position);
            } else {
                selection.deselect(position);
            }
            // Makes onPrepareActionMode run again, so the delete item's visibility follows the
            // current selection.
            mode.invalidate();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem delete = menu.findItem(R.id.file_dialog_menu_item_delete);
            boolean nothingForDeletion = selection.noFilesOrFoldersSelected(adapter);
            delete.setVisible(!nothingForDeletion);
            return true;
        }

        // --------------------------- Private Methods ----------------------

        /**
         * Confirm deletion.
         */
        private void confirmDeletion(final ActionMode mode) {
            final Dialog confirmation = DialogUtils.createDialog(activity, R.layout.dialog_confirmation);
            TextView message = (TextView) 
                    confirmation.findViewById(R.id.dialog_text_view_message);
            Button positive = (Button) 
                    confirmation.findViewById(R.id.dialog_button_positive);
            Button negative = (Button) 
                    confirmation.findViewById(R.id.dialog_button_negative);
            Button neutral = (Button) 
                    confirmation.findViewById(R.id.dialog_button_neutral);
            View applyToAllContainer = confirmation.findViewById(
                    R.id.dialog_container_apply_to_all);
            confirmation.setTitle(R.string.file_dialog_title_confirm_deletion);
            message.setText(R.string.file_dialog_message_confirm_deletion);
            positive.setVisibility(View.VISIBLE);
            positive.setText(R.string.dialog_button_title_yes);
            negative.setVisibility(View.VISIBLE);
            negative.setText(R.string.dialog_button_title_no);
            neutral.setVisibility(View.GONE);
            applyToAllContainer.setVisibility(View.GONE);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion reads positions from this class's own selection array, not from the
                    // list's checked states. It can therefore run after the action mode has ended.
                    mode.finish();
                    confirmation.dismiss();
                    selection.deleteSelected(adapter, false);
                }
            });
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmation.cancel();
                }
            });
            confirmation.show();
        }
    }

    /**
     * Selected files during multiple file selection and operations over them.
     * 
     */
    private class FileSelection {

        // ------------------------------ Fields ----------------------------

        private final CurrentFolder state;
        /**
         * Keys are adapter positions in the current folder's list, and values are the checked
         * state.
         */
        private final SparseBooleanArray selected;
        /**
         * Mirrors the "apply to all" checkbox of the non-empty folder confirmation.
         */
        private boolean applyToAll;
        /**
         * The last answer given to a non-empty folder confirmation, where true means delete.
         */
        private boolean deleteConfirmed;

        // --------------------------- Constructors -------------------------

        /**
         * Constructor.
         * 
         * @param state state of file dialog.
         */
        private FileSelection(CurrentFolder state) {
            super();
            this.state = state;
            this.selected = new SparseBooleanArray();
        }

        // --------------------------- Internal Methods ---------------------

        /**
         * Deselect file in list with specified position.
         * 
         * @param position file position in files list.
         */
        void deselect(int position) {
            // A deselected position is kept with the value false rather than removed. Every reader
            // of the array checks the stored value, not just whether the key is present.
            selected.put(position, false);
        }

        /**
         * Clear all selection.
         */
        void clearSelection() {
            selected.clear();
            applyToAll = false;
            deleteConfirmed = false;
        }

        /**
         * Select file in list with specified position.
         * 
         * @param position file position in files list.
         */
        void select(int position) {
            selected.put(position, true);
        }

        /**
         * Report if no files or folders selected in specified adapter.
         * 
         * @param adapter files list adapter.
         * @return true if no files or folders selected.
         */
        boolean noFilesOrFoldersSelected(FilesListAdapter adapter) {
            // Returns true when only the up-folder entry is selected, or nothing at all, so the
            // delete action stays hidden in that case.
            boolean result = true;
            int selectedSize = selected.size();
            for (int i = 0; i < selectedSize; i++) {
                int key = selected.keyAt(i);
                boolean selectedItem = selected.get(key);
                if (selectedItem) {
                    FilesListItem item = adapter.getItem(key);
                    FilesListItem.ItemType type = item.type;
                    if ((type == FilesListItem.ItemType.FILE) || (type == FilesListItem.ItemType.FOLDER)) {
                        result = false;
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Delete selected files / folders.
         * 
         * @param adapter files list adapter.
         * @param informFinish if true then inform about finish deletion in toast, otherwise not.
         */
        void deleteSelected(FilesListAdapter adapter, boolean informFinish) {
            // Deletion runs as a chain: each call handles one selected position and then calls
            // itself, either directly or from a confirmation dialog's button. The chain ends here,
            // once every position has been taken out of the array. The list is reloaded only at
            // this point, so positions stay valid against the adapter for the whole chain.
            if (selected.size() == 0) {
                refreshAdapterContents(adapter);
                if (informFinish) {
                    Toast.makeText(
                            activity, R.string.file_dialog_message_deletion_complete, 
                            Toast.LENGTH_SHORT)
                            .show();
                }
                return;
            }
            // Always takes the lowest remaining position. The entry is removed before any dialog
            // can open, so a resumed call never handles the same position twice.
            final int key = selected.keyAt(0);
            final boolean value = selected.get(key);
            // Remove the current position so that the next call handles the next one
            selected.delete(key);
            if (value) {
                FilesListItem item = adapter.getItem(key);
                // The name is resolved against the current folder. This is valid because the list
                // is not reloaded until the chain ends.
                String path = state.folder.getAbsolutePath() + File.separator + item.name;
                FilesListItem.ItemType type = item.type;
                if (type == FilesListItem.ItemType.FOLDER) {
                    File file = new File(path);
                    File[] children = file.listFiles();
                    int length = (children != null) ? children.length : 0;
                    if (length > 0) {
                        // When "apply to all" is checked, the last answer given for a non-empty
                        // folder is reused without asking again. After a "no", the folder is
                        // skipped and the informFinish flag is passed on unchanged.
                        if (applyToAll) {
                            if (deleteConfirmed) {
                                deleteRecursively(file);
                                informFinish = informFinish || !file.exists();
                            }
                            deleteSelected(adapter, informFinish);
                        } else {
                            // The chain stops here until the user answers. Both the positive
                            // button and cancellation resume it by calling deleteSelected again.
                            confirmFolderDeletion(file, adapter, informFinish);
                        }
                    } else {
                        deleteRecursively(file);
                        // A deleted file or empty folder turns informFinish on for the rest of the
                        // chain. The toast then shows only if at least one item was actually
                        // removed.
                        deleteSelected(adapter, informFinish || !file.exists());
                    }
                } else if (type == FilesListItem.ItemType.FILE) {
                    File file = new File(path);
                    deleteFile(file);
                    deleteSelected(adapter, informFinish || !file.exists());
                } else {
                    deleteSelected(adapter, informFinish);
                }
            } else {
                deleteSelected(adapter, informFinish);
            }
        }

        // ---------------------------- Private Methods ---------------------

        /**
         * Recursively delete specified file or whole folder tree.
         * 
         * @param file file to delete or the root of folder tree.
         */
        private void deleteRecursively(File file) {
            // Children are deleted first because File.delete removes a directory only when it is
            // empty.
            File[] innerFiles = file.listFiles();
            if (innerFiles == null) {
                innerFiles = new File[0];
            }
            for (File innerFile : innerFiles) {
                if (!innerFile.isDirectory()) {
                    deleteFile(innerFile);
                } else {
                    deleteRecursively(innerFile);
                }
            }
            file.delete();
        }

        /**
         * Delete specified file.
         * 
         * @param file file to delete.
         */
        private void deleteFile(File file) {
            file.delete();
        }

        /**
         * Confirm folder deletion.
         * 
         * @param folder folder to delete.
         * @param adapter files list adapter.
         * @param informFinish if true then inform about finish deletion in toast, otherwise not.
         */
        private void confirmFolderDeletion(
                final File folder, final FilesListAdapter adapter, final boolean informFinish) {
            final Dialog confirmation = DialogUtils.createDialog(activity, R.layout.dialog_confirmation);
            TextView message = (TextView) 
                    confirmation.findViewById(R.id.dialog_text_view_message);
            Button positive = (Button) 
                    confirmation.findViewById(R.id.dialog_button_positive);
            Button negative = (Button) 
                    confirmation.findViewById(R.id.dialog_button_negative);
            Button neutral = (Button) 
                    confirmation.findViewById(R.id.dialog_button_neutral);
            View applyToAllContainer = confirmation.findViewById(
                    R.id.dialog_container_apply_to_all);
            CheckBox applyToAll = (CheckBox) 
                    confirmation.findViewById(R.id.dialog_check_box_apply_to_all);
            confirmation.setTitle(R.string.file_dialog_title_confirm_deletion);
            String text = activity.getString(
                    R.string.file_dialog_message_confirm_deletion_of_not_empty_folder, folder.getName());
            message.setText(text);
            positive.setVisibility(View.VISIBLE);
            positive.setText(R.string.dialog_button_title_yes);
            negative.setVisibility(View.VISIBLE);
            negative.setText(R.string.dialog_button_title_no);
            neutral.setVisibility(View.GONE);
            applyToAllContainer.setVisibility(View.VISIBLE);
            // The checkbox starts from the stored flag, so an earlier "apply to all" choice shows
            // as checked. It is set before the listener below is attached, so setting it does not
            // write back into the field.
            applyToAll.setChecked(FileSelection.this.applyToAll);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This records the "yes" answer, which a later non-empty folder reuses when
                    // "apply to all" is checked.
                    deleteConfirmed = true;
                    deleteRecursively(folder);
                    confirmation.dismiss();
                    deleteSelected(adapter, informFinish || !folder.exists());
                }
            });
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmation.cancel();
                }
            });
            confirmation.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The "no" answer and the dismissal of the dialog by back or outside touch
                    // both land here. Either way the folder is kept, and the chain continues with
                    // the next position.
                    deleteConfirmed = false;
                    deleteSelected(adapter, informFinish);
                }
            });
            applyToAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    FileSelection.this.applyToAll = isChecked;
                }
            });
            confirmation.show();
        }
    }

    /**
     * Item click listener, navigates through folders and assigns file name on tap.
     * 
     */
    private class FileItemClickListener implements AdapterView.OnItemClickListener {

        // ------------------------------ Fields ----------------------------

        private final Dialog dialog;
        private final EditText nameField;

        // --------------------------- Constructors -------------------------

        /**
         * Constructor.
         * 
         * @param dialog file dialog.
         * @param nameField file name field.
         */
        private FileItemClickListener(Dialog dialog, EditText nameField) {
            super();
            this.dialog = dialog;
            this.nameField = nameField;
        }

        // ------------------- Interface OnItemClickListener ----------------

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Guards against the invalid position -1.
            if (position == -1) {
                return;
            }
            Adapter adapter = parent.getAdapter();
            if (!(adapter instanceof FilesListAdapter)) {
                return;
            }
            FilesListAdapter filesAdapter = (FilesListAdapter) adapter;
            FilesListItem item = (FilesListItem) parent.getItemAtPosition(position);
            switch (item.type) {
            case UP_FOLDER:
                // At the root this is null. navigateToPathString then ignores it, and the dialog
                // stays where it is.
                String parentFolder = currentFolder.folder.getParent();
                navigateToPathString(dialog, filesAdapter, parentFolder);
                // In OPEN mode the name typed for one folder is cleared on leaving it. In SAVE
                // mode it is kept, so the same name can be saved elsewhere.
                clearFileNameIfOpen();
                break;
            case FOLDER:
                String folderPath = currentFolder.folder.getAbsolutePath();
                String name = item.name;
                String nextFolder = folderPath + File.separator + name;
                navigateToPathString(dialog, filesAdapter, nextFolder);
                clearFileNameIfOpen();
                break;
            case FILE:
                nameField.setText(item.name);
                break;
            default:
                break;
            }
        }

        // ---------------------------- Private Methods ---------------------

        /**
         * Clear file name if {@link #operation operation} is {@link FileOperation#OPEN OPEN}.
         */
        private void clearFileNameIfOpen() {
            if (operation == FileOperation.OPEN) {
                nameField.setText("");
            }
        }
    }

    /**
     * File filter spinner item selected listener, refreshes files list on selection of another filter.
     * 
     */
    private class FileFilterSelectedListener implements AdapterView.OnItemSelectedListener {

        // ------------------------------- Fields ---------------------------

        /**
         * Files list adapter, must be refreshed on filter selection.
         */
        private final FilesListAdapter adapter;

        // ---------------------------- Constructors ------------------------

        /**
         * Constructor.
         * 
         * @param adapter files list adapter.
         */
        private FileFilterSelectedListener(FilesListAdapter adapter) {
            super();
            this.adapter = adapter;
        }

        // ----------------- OnItemSelectedListener Overriding --------------

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The filter index is updated before reloading, because loadFiles consults fileFilter.
            fileFilter.setSelectedIndex(position);
            refreshAdapterContents(adapter);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Current folder state.
     * 
     */
    private static class CurrentFolder {

        // ------------------------------ Fields ----------------------------

        private File folder;

        // --------------------------- Constructors -------------------------

        /**
         * Constructor.
         */
        private CurrentFolder() {
            super();
        }
    }

    /**
     * File dialog builder.
     * 
     */
    public static class Builder {

        // ------------------------------ Fields ----------------------------

        private final Activity activity;
        private final FileOperation operation;

        private File folder;
        private String fileName;

        private String[] fileFilters;
        private int fileFilterIndex;

        private OnFileChoicedListener fileChoicedListener;
        private OnCancelListener cancelListener;

        // --------------------------- Constructors -------------------------

        /**
         * Constructor.
         * 
         * @param activity
         *            activity to use when making list.
         * @param operation
         *            file operation.
         */
        public Builder(Activity activity, FileOperation operation) {
            super();
            this.activity = activity;
            this.operation = operation;
        }

        // ------------------------------ Methods ---------------------------

        /**
         * Build the file open / save dialog.
         * 
         * @return file open / save dialog instance.
         */
        public FileDialog build() {
            return new FileDialog(this);
        }

        /**
         * Set index of selected file filter in the list.
         * 
         * @param fileFilterIndex
         *            index to save.
         * @return builder instance to chain calls.
         */
        public Builder fileFilterIndex(int fileFilterIndex) {
            this.fileFilterIndex = fileFilterIndex;
            return this;
        }

        /**
         * Set file filters.
         * 
         * @param fileFilters
         *            file filters to set.
         * @return builder instance to chain calls.
         */
        public Builder fileFilters(String[] fileFilters) {
            this.fileFilters = fileFilters;
            return this;
        }

        /**
         * Set initial file name.
         * 
         * @param fileName
         *            name of file initially written in the file name field of the dialog.
         * @return builder instance to chain calls.
         */
        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        /**
         * Set initial folder to find files.
         * 
         * @param folder
         *            folder to set.
         * @return builder instance to chain calls.
         */
        public Builder folder(File folder) {
            // A null folder makes the dialog start at the folder located by FileUtils.
            this.folder = folder;
            return this;
        }

        /**
         * Set listener, capable to respond on dialog cancellation.
         * 
         * @param cancelListener cancel listener.
         * @return builder instance to chain calls.
         */
        public Builder onCancelListener(OnCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        /**
         * Set listener, capable to respond on file selection.
         * 
         * @param fileChoicedListener listener for the chosen file.
         * @return builder instance to chain calls.
         */
        public Builder onFileChoicedListener(OnFileChoicedListener fileChoicedListener) {
            this.fileChoicedListener = fileChoicedListener;
            return this;
        }
    }

    /**
     * Interface definition for a callback to be invoked when dialog canceled.
     * 
     */
    public interface OnCancelListener {

        /**
         * Called when the dialog is canceled.
         * 
         * @param dialog canceled dialog instance.
         */
        void onCancel(FileDialog dialog);
    }

    /**
     * Interface definition for a callback to be invoked when file selected and confirmed.
     * 
     */
    public interface OnFileChoicedListener {

        /**
         * Called when file selected and confirmed.
         * 
         * @param dialog file open / save dialog instance.
         * @param folder parent folder of the chosen file.
         * @param fileName name of the chosen file.
         */
        void onFileChoiced(FileDialog dialog, File folder, String fileName);
    }

    // ============================= Fields ==================================

    /**
     * Activity to make list of files.
     */
    private final Activity activity;

    /**
     * Handler posting delayed keyboard operations.
     */
    private final Handler handler;

    /**
     * Input method manager dealing with keyboard.
     */
    private final InputMethodManager inputMethodManager;

    /**
     * Localized up folder label.
     */
    private final String upFolderLabel;

    /**
     * File operation, defines visible elements in the dialog.
     */
    private final FileOperation operation;

    /**
     * Current folder.
     */
    private final CurrentFolder currentFolder;

    /**
     * File filter, responds only with files matching enabled filter.
     */
    private final ExtensionFileFilter fileFilter;

    /**
     * Object implements selection of multiple files and operations over them.
     */
    private final FileSelection selection;

    /**
     * Initial file name.
     */
    private final String initialFileName;

    /**
     * Listener for file selection.
     */
    private final OnFileChoicedListener fileChoicedListener;

    /**
     * Listener for dialog cancellation.
     */
    private final OnCancelListener cancelListener;

    // ============================= Constructors ============================

    /**
     * Constructor.
     * 
     * @param builder file open / save dialog builder.
     */
    private FileDialog(Builder builder) {
        super();
        this.fileFilter = new ExtensionFileFilter(builder.fileFilters, builder.fileFilterIndex);
        this.currentFolder = new CurrentFolder();
        this.activity = builder.activity;
        this.operation = builder.operation;
        this.currentFolder.folder = builder.folder;
        this.initialFileName = builder.fileName;
        this.fileChoicedListener = builder.fileChoicedListener;
        this.cancelListener = builder.cancelListener;
        App app = App.getInstance(activity);
        this.inputMethodManager = app.getInputMethodManager();
        // With no folder from the builder, the dialog starts at the folder FileUtils locates. This
        // happens before FileSelection is created, which shares the same CurrentFolder object and
        // so sees every later navigation.
        if (currentFolder.folder == null) {
            currentFolder.folder = FileUtils.locateStartFolder();
        }
        this.selection = new FileSelection(currentFolder);
        
        this.upFolderLabel = activity.getString(R.string.file_dialog_up_folder);
        // new Handler() binds to the looper of the constructing thread, so the dialog must be
        // built on a thread with a looper, such as the UI thread.
        this.handler = new Handler();
    }

    // ============================= Getters / Setters =======================

    /**
     * Current file filter index.
     * 
     * @return index of the current file filter.
     */
    public int getFileFilterIndex() {
        // Reflects the last choice in the spinner, so a caller can pass it to fileFilterIndex next
        // time.
        return fileFilter.getSelectedIndex();
    }

    // ============================= Public Methods ==========================

    /**
     * Show dialog.
     */
    public void show() {
        Dialog dialog = DialogUtils.createDialog(activity, R.layout.file_dialog);
        applyOperationTitle(dialog);
        
        // Resize dialog when keyboard is shown
        setSoftInputMode(dialog, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        showPath(dialog, currentFolder.folder);
        FilesListAdapter filesAdapter = createFilesAdapter();
        Spinner fileFilter = createFileFilterSpinner(dialog, filesAdapter);
        bindFileList(dialog, filesAdapter);
        // Apply initial file filter selected index after binding the spinner
        fileFilter.setSelection(this.fileFilter.getSelectedIndex());
        
        EditText nameField = setupFileNameField(dialog, initialFileName);
        bindNewFolderButton(dialog, filesAdapter, nameField);
        bindOpenSaveButton(dialog);
        bindCancelButton(dialog);
        attachCancelListener(dialog);
        
        dialog.show();
        showKeyboardIfSave(nameField);
    }

    // ============================= Private Methods =========================

    /**
     * Apply operation title on dialog.
     * 
     * @param dialog dialog on which operation title must be applied.
     */
    private void applyOperationTitle(Dialog dialog) {
        switch (operation) {
        case OPEN:
            dialog.setTitle(R.string.file_dialog_title_open);
            break;
        case SAVE:
            dialog.setTitle(R.string.file_dialog_title_save);
            break;
        default:
            break;
        }
    }

    /**
     * Attach cancel listener to the dialog. Listener hides keyboard and notifies outer listener
     * about cancellation.
     * 
     * @param dialog dialog to attach.
     */
    private void attachCancelListener(final Dialog dialog) {
        final OnCancelListener outerListener = cancelListener;
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The keyboard is hidden 100 ms after cancellation, once the dialog window is
                // gone. The outer listener is called right away and does not wait for this.
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                KeyboardUtils.hideKeyboard(inputMethodManager, activity);
                            }
                        }, 
                        100);
                // With no listener set, cancellation only hides the keyboard.
                if (outerListener != null) {
                    outerListener.onCancel(FileDialog.this);
                }
            }
        });
    }

    /**
     * Create and bind file filter spinner with dialog.
     * 
     * @param dialog dialog to bind with file filter spinner.
     * @param filesAdapter files list adapter listening for changing file filter.
     * @return file filter spinner bound with dialog.
     */
    private Spinner createFileFilterSpinner(Dialog dialog, FilesListAdapter filesAdapter) {
        Spinner result = (Spinner) dialog.findViewById(R.id.file_dialog_spinner_file_filter);
        String[] extensions = fileFilter.getExtensions();
        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(activity, extensions, false);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        result.setAdapter(spinnerAdapter);
        result.setOnItemSelectedListener(new FileFilterSelectedListener(filesAdapter));
        return result;
    }

    /**
     * Return files list adapter for dialog.
     * 
     * @return files list adapter for the dialog.
     */
    private FilesListAdapter createFilesAdapter() {
        ArrayList<FilesListItem> items = new ArrayList<FilesListItem>();
        loadFiles(items);
        FilesListAdapter result = new FilesListAdapter(activity, items);
        return result;
    }

    /**
     * Load files of current folder into specified list.
     * 
     * @param out list to load files to.
     */
    private void loadFiles(List<FilesListItem> out) {
        Pool<FilesListItem> itemPool = FilesListPoolProvider.getFilesListItemPool(activity);
        // Items from the previous listing go back to the shared pool before the list is cleared,
        // so the objects can be reused.
        for (FilesListItem ii : out) {
            itemPool.free(ii);
        }
        out.clear();
        // getParent is null or empty at the filesystem root, so no up-folder entry is added there.
        String parent = currentFolder.folder.getParent();
        if (!TextUtils.isEmpty(parent)) {
            FilesListItem upFolder = itemPool.newObject();
            upFolder.type = FilesListItem.ItemType.UP_FOLDER;
            upFolder.name = upFolderLabel;
            out.add(upFolder);
        }
        // listFiles returns null for an unreadable path. The list then holds only the up-folder
        // entry, if any, and is not sorted.
        File[] filesArray = currentFolder.folder.listFiles();
        if (filesArray != null) {
            for (File ff : filesArray) {
                if (fileFilter.accept(ff)) {
                    FilesListItem child = itemPool.newObject();
                    child.type = ff.isDirectory() ? FilesListItem.ItemType.FOLDER
                            : FilesListItem.ItemType.FILE;
                    child.name = ff.getName();
                    out.add(child);
                }
            }
            // The order comes from FilesListItem's natural ordering.
            Collections.sort(out);
        }
    }

    /**
     * Bind file list with dialog.
     * 
     * @param dialog dialog to bind with file list.
     * @param filesAdapter files list adapter to bind with file list.
     */
    private void bindFileList(final Dialog dialog, FilesListAdapter filesAdapter) {
        ListView filesView = (ListView) dialog.findViewById(R.id.file_dialog_list_view_files);
        final EditText nameField = (EditText) dialog.findViewById(R.id.file_dialog_edit_text_file_name);
        final View dashboard = dialog.findViewById(R.id.file_dialog_dashboard);
        filesView.setOnItemClickListener(new FileItemClickListener(dialog, nameField));
        filesView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        filesView.setMultiChoiceModeListener(new MultiChoiceCallback(filesAdapter, dashboard));
        filesView.setAdapter(filesAdapter);
    }

    /**
     * Show specified folder.
     * 
     * @param dialog current dialog.
     * @param folder folder to show.
     */
    private void showPath(Dialog dialog, File folder) {
        if (folder != null) {
            String path = folder.getAbsolutePath();
            TextView pathView = (TextView) dialog.findViewById(R.id.file_dialog_text_view_path);
            pathView.setText(path);
        }
    }

    /**
     * Navigate to folder represented by specified path string.
     * 
     * @param dialog dialog with root folder
     * @param filesAdapter files list adapter
     * @param pathString path to target folder
     */
    private void navigateToPathString(
    		Dialog dialog, FilesListAdapter filesAdapter, String pathString) {
        if (!TextUtils.isEmpty(pathString)) {
            File folder = new File(pathString);
            navigateToFolderFile(dialog, filesAdapter, folder);
        }
    }

    /**
     * Navigate to specified folder.
     * 
     * @param dialog dialog with root folder
     * @param filesAdapter files list adapter
     * @param file target folder
     */
    private void navigateToFolderFile(Dialog dialog, FilesListAdapter filesAdapter, File file) {
        // An unreadable folder is never entered. The current folder, path label and list stay
        // unchanged.
        if (file.canRead()) {
        	currentFolder.folder = file;
            showPath(dialog, file);
            refreshAdapterContents(filesAdapter);
        } else {
            Toast.makeText(activity, R.string.file_dialog_error_message_access_denied,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Make files list adapter to reflect changes of its items.
     * 
     * @param adapter adapter to refresh.
     */
    private void refreshAdapterContents(FilesListAdapter adapter) {
        loadFiles(adapter.getItems());
        adapter.notifyDataSetChanged();
    }

    /**
     * Set up file name field with initial file name.
     * 
     * @param dialog dialog containing the edit text.
     * @param fileName initial file name.
     * @return file name field.
     */
    private EditText setupFileNameField(Dialog dialog, String fileName) {
        EditText nameField = (EditText) dialog.findViewById(R.id.file_dialog_edit_text_file_name);
        // A null or empty initial name leaves the field as the layout defines it.
        if (!TextUtils.isEmpty(fileName)) { // initial file name setup
            nameField.setText(fileName);
            // Places the cursor after the initial name so that typing continues at the end.
            nameField.setSelection(nameField.getText().length());
        }
        return nameField;
    }

    /**
     * Bind new folder button with the dialog.
     * 
     * @param dialog dialog to bind new folder button
     * @param filesAdapter files list adapter assigning with dialog
     * @param nameField file name field assigning with dialog
     */
    private void bindNewFolderButton(
            final Dialog dialog, final FilesListAdapter filesAdapter, final EditText nameField) {
        ImageButton newFolder = (ImageButton) dialog
                .findViewById(R.id.file_dialog_image_button_new_folder);
        View newFolderContainer = dialog.findViewById(R.id.file_dialog_container_new_folder);
        newFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewFolderDialog(dialog, filesAdapter, nameField);
            }
        });
        // Creating folders is offered only when saving.
        if (operation == FileOperation.SAVE) {
            newFolderContainer.setVisibility(View.VISIBLE);
        } else {
            newFolderContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Bind openSaveButton with the dialog.
     * 
     * @param dialog dialog to bind openSaveButton
     */
    private void bindOpenSaveButton(final Dialog dialog) {
        Button openSafeButton = (Button) dialog.findViewById(R.id.file_dialog_button_open_save);
        setOpenSaveButtonTitle(openSafeButton);
        openSafeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText nameField = (EditText) dialog
                        .findViewById(R.id.file_dialog_edit_text_file_name);
                Editable name = nameField.getText();
                String nameString = name.toString();
                if (nameString.isEmpty()) {
                    Toast.makeText(
                            activity, R.string.file_dialog_error_message_missing_file_name,
                            Toast.LENGTH_SHORT)
                            .show();
                } else {
                    if (operation == FileOperation.SAVE) {
                        // The extension is appended before the existence check, so the overwrite
                        // prompt sees the final name. With the filter "*.txt", the name "song"
                        // becomes "song.txt", and "song.txt" stays as it is.
                        nameString = appendDefaultExtension(nameString);
                    }
                    File file = FileUtils.getFile(currentFolder.folder, nameString);
                    boolean done = false;
                    switch (operation) {
                    case SAVE:
                        if (!file.exists()) {
                            done = true;
                        } else {
                        	File folder = currentFolder.folder;
                            // An existing file leaves done false. The dialog stays open and the
                            // overwrite confirmation decides the result.
                            showOverwriteConfirmation(dialog, folder, nameString);
                        }
                        break;
                    case OPEN:
                        if (!file.exists()) {
                            Toast
                                    .makeText(
                                            activity,
                                            R.string
                                                    .file_dialog_error_message_missing_file,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        } else if (!file.canRead()) {
                            Toast
                                    .makeText(
                                            activity,
                                            R.string
                                                    .file_dialog_error_message_access_denied,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            done = true;
                        }
                        break;
                    }
                    // The keyboard is hidden before the dialog is dismissed, and the listener is
                    // called only after the dialog is closed.
                    if (done) {
                        KeyboardUtils.hideKeyboard(inputMethodManager, dialog);
                        dialog.dismiss();
                        File folder = currentFolder.folder;
                        fireFileChosen(folder, nameString);
                    }
                }
            }
        });
    }

    /**
     * Bind cancel button with the dialog.
     * 
     * @param dialog dialog to bind cancel button
     */
    private void bindCancelButton(final Dialog dialog) {
        Button cancel = (Button) dialog.findViewById(R.id.file_dialog_button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Set appropriate openSaveButton title.
     * 
     * @param button button to set title.
     */
    private void setOpenSaveButtonTitle(Button button) {
        switch (operation) {
        case OPEN:
            button.setText(R.string.file_dialog_button_title_open);
            break;
        case SAVE:
            button.setText(R.string.file_dialog_button_title_save);
            break;
        }
    }

    /**
     * Append extension of the selected file filter to file name if it is missing.
     * 
     * @param nameString file name on which extension is append.
     * @return modified file name with default extension.
     */
    private String appendDefaultExtension(String nameString) {
        String defaultFilter = fileFilter.getSelectedFilter();
        if (!TextUtils.isEmpty(defaultFilter)) {
            int separator = defaultFilter.lastIndexOf('.');
            // The dot must exist and must not be the last character. For "*.txt", separator is 1
            // and the length is 5, so ".txt" is taken. The filter "abc." gives nothing.
            if ((separator >= 0) && (separator < defaultFilter.length() - 1)) {
                // The filter has a dot followed by a non-empty extension,
                // so append that extension
                String extension = defaultFilter.substring(defaultFilter.lastIndexOf('.'));
                // A wildcard extension such as ".*" from "*.*" is never appended.
                if (!nameString.endsWith(extension) && !extension.endsWith("*")) {
                    nameString = nameString + extension;
                }
            }
        }
        return nameString;
    }

    /**
     * Show file overwrite confirmation dialog.
     * 
     * @param dialog current dialog opened for file to overwrite.
     * @param folder folder of selected file.
     * @param fileName name of selected file.
     */
    private void showOverwriteConfirmation(
            final Dialog dialog, final File folder, final String fileName) {
        final Dialog confirmation = DialogUtils.createDialog(activity, R.layout.dialog_confirmation);
        TextView message = (TextView) 
                confirmation.findViewById(R.id.dialog_text_view_message);
        Button positive = (Button) 
                confirmation.findViewById(R.id.dialog_button_positive);
        Button negative = (Button) 
                confirmation.findViewById(R.id.dialog_button_negative);
        Button neutral = (Button) 
                confirmation.findViewById(R.id.dialog_button_neutral);
        View applyToAllContainer = confirmation.findViewById(
                R.id.dialog_container_apply_to_all);
        confirmation.setTitle(R.string.file_dialog_title_confirm_overwrite);
        String text = activity.getString(R.string.file_dialog_message_overwrite, fileName);
        message.setText(text);
        positive.setVisibility(View.VISIBLE);
        positive.setText(R.string.dialog_button_title_yes);
        negative.setVisibility(View.VISIBLE);
        negative.setText(R.string.dialog_button_title_no);
        neutral.setVisibility(View.GONE);
        applyToAllContainer.setVisibility(View.GONE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = FileUtils.getFile(folder, fileName);
                // Overwriting continues only for a writable file. Otherwise only the confirmation
                // closes, and the file dialog stays open for another name.
                if (file.canWrite()) {
                    KeyboardUtils.hideKeyboard(inputMethodManager, dialog);
                    confirmation.dismiss();
                    dialog.dismiss();
                    fireFileChosen(folder, fileName);
                } else {
                    confirmation.dismiss();
                    Toast.makeText(activity,
                            R.string.file_dialog_error_message_failed_to_save_file,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmation.cancel();
            }
        });
        confirmation.show();
    }

    /**
     * Fire new folder dialog.
     * 
     * @param dialog parent dialog opened for file.
     * @param filesAdapter files list adapter assigning with dialog
     * @param nameField file name field assigning with dialog
     */
    private void showNewFolderDialog(
            final Dialog dialog, final FilesListAdapter filesAdapter, final EditText nameField) {
        final Dialog newFolder = DialogUtils.createDialog(activity, R.layout.file_dialog_new_folder);
        final EditText folderNameField = (EditText) newFolder
                .findViewById(R.id.file_dialog_edit_text_folder_name);
        Button create = (Button) newFolder.findViewById(R.id.file_dialog_button_create);
        Button cancel = (Button) newFolder.findViewById(R.id.file_dialog_button_cancel);
        newFolder.setTitle(R.string.file_dialog_title_new_folder);
        create.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Editable folderName = folderNameField.getText();
                String folderString = folderName.toString();
                // An empty name only shows a toast, and the new folder dialog stays open.
                if (!folderString.isEmpty()) {
                    String parentPath = currentFolder.folder.getAbsolutePath();
                    String folderPath = parentPath + File.separator + folderString;
                    File folder = new File(folderPath);
                    if (folder.exists()) {
                        String message = activity.getString(
                                R.string.file_dialog_message_folder_already_exists, folderString);
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    } else {
                        // mkdir creates a single level, inside the current folder only. On success
                        // the dialog moves into the new folder.
                        if (folder.mkdir()) {
                            navigateToFolderFile(dialog, filesAdapter, folder);
                            KeyboardUtils.hideKeyboard(inputMethodManager, newFolder);
                            newFolder.dismiss();
                            showKeyboardIfSave(nameField);
                            Toast.makeText(activity, 
                                    R.string.file_dialog_message_folder_creation_ok,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity,
                                    R.string.file_dialog_error_message_failed_to_create_folder,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(
                            activity, R.string.file_dialog_error_message_missing_folder_name,
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newFolder.cancel();
            }
        });
        newFolder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface canceledDialog) {
                // Hide keyboard of the parent dialog, then show it near the file name on save
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardUtils.hideKeyboard(inputMethodManager, dialog);
                        showKeyboardIfSave(nameField);
                    }
                }, 100);
            }
        });

        // The file dialog's keyboard is hidden before the new folder dialog opens. The keyboard is
        // then shown for the folder name field.
        KeyboardUtils.hideKeyboard(inputMethodManager, dialog);
        newFolder.show();
        KeyboardUtils.showKeyboard(inputMethodManager, folderNameField);
    }

    /**
     * Inform listener, defined by user code about file selection in this dialog.
     * 
     * @param folder
     *            folder contains the chosen file.
     * @param fileName
     *            chosen file name.
     */
    private void fireFileChosen(File folder, String fileName) {
        // With no listener set, the choice is dropped without error.
        if (fileChoicedListener != null) {
            fileChoicedListener.onFileChoiced(this, folder, fileName);
        }
    }

    /**
     * Set soft input mode of dialog window.
     * 
     * @param dialog dialog dialog on which it is necessary to set input mode.
     * @param mode input mode to set.
     */
    private void setSoftInputMode(Dialog dialog, int mode) {
        Window wnd = dialog.getWindow();
        // getWindow may return null, in which case the input mode is left unchanged.
        if (wnd != null) {
            wnd.setSoftInputMode(mode);
        }
    }

    /**
     * Disclose the keyboard near specified file name input field if value of {@link #operation
     * operation} equals {@link FileOperation#SAVE SAVE}.
     * 
     * @param nameField file name input field to disclose keyboard near it.
     */
    private void showKeyboardIfSave(EditText nameField) {
        if (operation == FileOperation.SAVE) {
            // Show keyboard near file name input field on save operation
            KeyboardUtils.showKeyboard(inputMethodManager, nameField);
        }
    }
}
