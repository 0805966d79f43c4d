/*
 * Supplies the preference key names the Controller base uses for the rhythm block, each prefixed
 * with rhythm_, plus the file filters offered for rhythm files.
 */
package unnamed;

import android.content.Context;

/**
 * Класс для управления предпочтительными значеними для блока задания ритма.
 */

public class RhythmPreferences extends Controller
{

    /**
     * The first entry restricts the choice to .rhythm files and the second is a wider pattern; a
     * stored filter index refers to this order.
     */
    public static final String[] FILE_FILTERS = {"*.rhythm", "*.*"};

    /**
     * Конструктор.
     * @param context   контекст вызов
     */
    public RhythmPreferences(Context context)
    {
        super(context);
    }

    @Override
    public String getChangesCountKey()
    {
        return "rhythm_changes_count";
    }

    @Override
    public String getFilterIndexKey()
    {
        return "rhythm_file_filter_index";
    }

    @Override
    public String getFileNameKey()
    {
        return "rhythm_file_name";
    }

    @Override
    public String getFolderPathKey()
    {
        return "rhythm_folder_path";
    }

    @Override
    public String getFileDescriptionKey()
    {
        return "rhythm_file_description_preferences";
    }

}
