package unnamed;

import android.content.Context;

/**
 * Save state of the log, shaped like {@link RhythmPreferences}.
 */
public class SecondaryController extends Controller
{

    /**
     * The filter index preference refers to a position in this array.
     */
    public static final String[] FILE_FILTERS = {"*.txt", "*.*"};

    public SecondaryController(Context context)
    {
        super(context);
    }

    @Override
    public String getChangesCountKey()
    {
        return "log_changes_count";
    }

    @Override
    public String getFilterIndexKey()
    {
        return "log_file_filter_index";
    }

    @Override
    public String getFileNameKey()
    {
        return "log_file_name";
    }

    @Override
    public String getFolderPathKey()
    {
        return "log_folder_path";
    }

    @Override
    public String getFileDescriptionKey()
    {
        return "log_file_description_preferences";
    }

}
