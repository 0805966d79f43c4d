/*
 * Drives the editor's Save As and Open file dialogs through Robolectric over an external storage
 * prepared with a folder holding one rhythm file, a root rhythm file and a root text file. One
 * test walks a single dialog through filtering, browsing down and back up, making a folder,
 * deleting checked rows, overwriting after a prompt, and finally deleting the rhythm's own file
 * from Open so that New asks to save. The static helpers read the list's rows and the shown path,
 * and run the context-menu delete. The helpers expect a dialog that is already shown and a list
 * whose rows are checked first.
 */
package com.callania.metronomewifi.filedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Environment;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.callania.metronomewifi.AppStarter;
import com.callania.metronomewifi.EditorFragment;
import com.callania.metronomewifi.MainActivity;
import com.callania.metronomewifi.R;
import com.callania.metronomewifi.Screener;
import com.callania.metronomewifi.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {

    /**
     * Collects each adapter item's toString in adapter order, so the up row counts as the first
     * name when whole listings are compared.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i).toString());
        }
        return names;
    }

    /** Deletes the checked rows with the list's context menu and confirms the deletion once. */
    private static void deleteChecked(ListView list) {
        // Reads the list's private action mode by reflection; the mode is the one that checking
        // rows opened, so callers must check rows first.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertTrue(mode.getMenu().findItem(R.id.file_dialog_menu_item_delete).isVisible());
        mode.getMenu().performIdentifierAction(R.id.file_dialog_menu_item_delete, 0);
        // Only the first confirmation is accepted here; a second prompt, such as the one for a
        // folder that still holds files, is left for the caller to answer.
        Screens.latestDialog().findViewById(R.id.dialog_button_positive).performClick();
    }

    private static String path(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.file_dialog_text_view_path)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void browsesFiltersMakesFoldersOverwritesAndDeletes() throws Exception {
        // Storage access is granted before any file is made or the dialog reads the folder.
        Screens.grantStorage();
        File storage = Environment.getExternalStorageDirectory();
        File songs = new File(storage, "songs");
        // mkdir must return true, so the folder is new and holds only what the test puts in it.
        assertTrue(songs.mkdir());
        // Empty files are enough because the dialog lists them by name; the overwrite check later
        // relies on this empty length.
        Files.write(new File(songs, "c.rhythm").toPath(), new byte[0]);
        File old = new File(storage, "a.rhythm");
        Files.write(old.toPath(), new byte[0]);
        File notes = new File(storage, "b.txt");
        Files.write(notes.toPath(), new byte[0]);

        ActivityController<MainActivity> main = AppStarter.startMain();
        EditorFragment editor = (EditorFragment) AppStarter.openScreen(main.get(), Screener.ScreenName.EDITOR);
        // The added bar changes the rhythm before Save As opens, so the later wait for the save
        // button to be disabled has a saved state to reach.
        editor.addBarButton.performClick();
        editor.saveAsButton.performClick();
        Dialog dialog = Screens.latestDialog();
        ListView list = dialog.findViewById(R.id.file_dialog_list_view_files);
        String up = AppStarter.app().getString(R.string.file_dialog_up_folder);
        assertEquals(AppStarter.app().getString(R.string.file_dialog_title_save), Screens.shownTitle(dialog));
        assertEquals(storage.getAbsolutePath(), path(dialog));
        // Under the first filter the text file is absent: only the up row, the folder and the
        // rhythm file are listed.
        assertEquals(List.of(up, "songs", "a.rhythm"), rows(list));

        ((Spinner) dialog.findViewById(R.id.file_dialog_spinner_file_filter)).setSelection(1);
        // Idling lets the spinner's new selection reach its listener and the list refill before
        // the rows are read.
        AppStarter.idle(100);
        assertEquals(List.of(up, "songs", "a.rhythm", "b.txt"), rows(list));
        // Under its title the dialog still shows its buttons whole, none squeezed.
        View save = dialog.findViewById(R.id.file_dialog_button_open_save);
        Rect shown = new Rect();
        // A visible rect as tall as the view means no part of the button is clipped, and the
        // minimum-height check rules out a squeezed layout.
        assertTrue(save.getGlobalVisibleRect(shown) && shown.height() == save.getHeight()
                && save.getHeight() >= save.getMinimumHeight());

        // Rows are clicked by position with no view; the position is found by name, so the test
        // does not depend on sort order.
        list.performItemClick(null, Screens.positionOf(list, "songs"), 0);
        assertEquals(songs.getAbsolutePath(), path(dialog));
        assertEquals(List.of(up, "c.rhythm"), rows(list));
        // Position 0 is the up row, which leads back to the storage root.
        list.performItemClick(null, 0, 0);
        assertEquals(storage.getAbsolutePath(), path(dialog));

        dialog.findViewById(R.id.file_dialog_image_button_new_folder).performClick();
        Dialog newFolder = Screens.latestDialog();
        ((TextView) newFolder.findViewById(R.id.file_dialog_edit_text_folder_name)).setText("mix");
        newFolder.findViewById(R.id.file_dialog_button_create).performClick();
        assertTrue(new File(storage, "mix").isDirectory());
        // Creating a folder also enters it, so the up row is clicked next to return to the root.
        assertEquals(new File(storage, "mix").getAbsolutePath(), path(dialog));
        list.performItemClick(null, 0, 0);

        // Deleting from the list's context menu, after a confirmation; a folder that holds files
        // is confirmed once more.
        list.setItemChecked(Screens.positionOf(list, "songs"), true);
        list.setItemChecked(Screens.positionOf(list, "b.txt"), true);
        // Two rows are checked, so the first confirmation covers both; the folder still holds
        // c.rhythm, which triggers the extra prompt checked next.
        deleteChecked(list);
        Dialog folderConfirmation = Screens.latestDialog();
        assertEquals(AppStarter.app().getString(
                R.string.file_dialog_message_confirm_deletion_of_not_empty_folder, "songs"),
                ((TextView) folderConfirmation.findViewById(R.id.dialog_text_view_message)).getText().toString());
        // Nothing is deleted while the second prompt is open; only accepting it removes both the
        // folder and the text file.
        assertTrue(songs.exists());
        folderConfirmation.findViewById(R.id.dialog_button_positive).performClick();
        assertFalse(songs.exists());
        assertFalse(notes.exists());
        // The refreshed list shows the new folder in place of the deleted one, and the text file
        // stays hidden under the current filter.
        assertEquals(List.of(up, "mix", "a.rhythm"), rows(list));
        assertEquals(AppStarter.app().getString(R.string.file_dialog_message_deletion_complete),
                ShadowToast.getTextOfLatestToast());

        // An existing name asks before it is overwritten.
        ((TextView) dialog.findViewById(R.id.file_dialog_edit_text_file_name)).setText("a.rhythm");
        // The entered name matches an existing file, so saving stops at an overwrite prompt
        // instead of writing.
        dialog.findViewById(R.id.file_dialog_button_open_save).performClick();
        Dialog overwrite = Screens.latestDialog();
        assertEquals(AppStarter.app().getString(R.string.file_dialog_message_overwrite, "a.rhythm"),
                ((TextView) overwrite.findViewById(R.id.dialog_text_view_message)).getText().toString());
        overwrite.findViewById(R.id.dialog_button_positive).performClick();
        // The dialog closes as soon as the overwrite is confirmed, but the writing finishes later;
        // the wait therefore watches the file's length grow from zero.
        assertFalse(dialog.isShowing());
        AppStarter.idleUntil(() -> old.length() > 0, 5_000, "a.rhythm overwritten");

        // The rhythm's own file deleted from the Open dialog: the rhythm is in no file now, so New
        // asks to save it.
        AppStarter.idleUntil(() -> !editor.saveButton.isEnabled(), 5_000, "saved");
        editor.openButton.performClick();
        Dialog open = Screens.latestDialog();
        assertEquals(AppStarter.app().getString(R.string.file_dialog_title_open), Screens.shownTitle(open));
        list = open.findViewById(R.id.file_dialog_list_view_files);
        // The checked row is the file that was just saved, so after the deletion the rhythm is no
        // longer in any file.
        list.setItemChecked(Screens.positionOf(list, "a.rhythm"), true);
        deleteChecked(list);
        assertFalse(old.exists());
        open.findViewById(R.id.file_dialog_button_cancel).performClick();
        AppStarter.idle(100);
        // With its file gone, the rhythm counts as unsaved, and New asks to save it instead of
        // clearing it.
        editor.newButton.performClick();
        assertEquals(AppStarter.app().getString(R.string.dialog_message_confirm_save_changes),
                ((TextView) Screens.latestDialog().findViewById(R.id.dialog_text_view_message)).getText().toString());
    }
}
