package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.callania.metronomewifi.utils.FileUtils;

import java.io.File;

/**
 * Save state of one document (the rhythm, the log): its file name, folder, file filter index and
 * the count of changes made since it was last saved. The values are kept in the SharedPreferences
 * file that the subclass names, under the keys that the subclass gives, so they outlive restarts.
 */
public abstract class Controller
{
    private final SharedPreferences preferences;

    /**
     * Конструктор.
     * @param context   контекст вызова
     */
    public Controller(Context context)
    {
        // The key getters of the subclasses return constants, so they may be called here.
        preferences = context.getSharedPreferences(getFileDescriptionKey(), Context.MODE_PRIVATE);
    }

    public abstract String getChangesCountKey();

    public abstract String getFilterIndexKey();

    public abstract String getFileNameKey();

    public abstract String getFolderPathKey();

    /**
     * Name of the SharedPreferences file that holds the other keys.
     */
    public abstract String getFileDescriptionKey();

    /**
     * Checks the stored document against the storage: a folder that is gone is forgotten, and so is
     * a file name whose file is gone, so the document counts as not saved anywhere: changed, as
     * after {@link #start()}.
     */
    public void prepare()
    {
        File folder = getFolder();
        if (folder != null && !folder.isDirectory()) {
            setFolder(null);
            folder = null;
        }
        String fileName = getFileName();
        if (!TextUtils.isEmpty(fileName) && !FileUtils.getFile(folder, fileName).isFile()) {
            setFileName(null);
            markChanged();
        }
    }

    /**
     * Starts a new session of the document: what it holds from now on is not in any file yet.
     */
    public void start()
    {
        markChanged();
    }

    /**
     * Forgets the file of the document and its changes. The folder and the filter index stay for
     * the next file dialog.
     */
    public void clear()
    {
        preferences.edit()
                .remove(getFileNameKey())
                .remove(getChangesCountKey())
                .apply();
    }

    public void markChanged()
    {
        int count = preferences.getInt(getChangesCountKey(), 0);
        preferences.edit().putInt(getChangesCountKey(), count + 1).apply();
    }

    public void markSaved()
    {
        preferences.edit().putInt(getChangesCountKey(), 0).apply();
    }

    public boolean isChanged()
    {
        return preferences.getInt(getChangesCountKey(), 0) > 0;
    }

    /**
     * @return the file name, or null if the document has none.
     */
    public String getFileName()
    {
        return preferences.getString(getFileNameKey(), null);
    }

    public void setFileName(String fileName)
    {
        if (fileName == null) {
            preferences.edit().remove(getFileNameKey()).apply();
        } else {
            preferences.edit().putString(getFileNameKey(), fileName).apply();
        }
    }

    /**
     * @return the folder, or null if none is stored.
     */
    public File getFolder()
    {
        String path = preferences.getString(getFolderPathKey(), null);
        return TextUtils.isEmpty(path) ? null : new File(path);
    }

    public void setFolder(File folder)
    {
        if (folder == null) {
            preferences.edit().remove(getFolderPathKey()).apply();
        } else {
            preferences.edit().putString(getFolderPathKey(), folder.getAbsolutePath()).apply();
        }
    }

    public int getFileFilterIndex()
    {
        return preferences.getInt(getFilterIndexKey(), 0);
    }

    public void setFileFilterIndex(int fileFilterIndex)
    {
        preferences.edit().putInt(getFilterIndexKey(), fileFilterIndex).apply();
    }
}
