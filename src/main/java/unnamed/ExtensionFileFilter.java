package unnamed;

import android.text.TextUtils;

import java.io.File;

/**
 * Filters files by one extension chosen from a list of "*.ext" patterns.
 */
public class ExtensionFileFilter {

    //======================
    // FIELDS
    //======================

    /** Доступные расширения. */
    public final String[] extensions;

    /** Позиция выбранного расширения. */
    public int selectedIndex;

    //======================
    // CONSTRUCTORS
    //======================

    //--------- PUBLIC --------//

    /**
     * Конструктор.
     *
     * @param extensions доступные расширения.
     * @param selectedIndex позиция выбранного расширения.
     */
    public ExtensionFileFilter(String[] extensions, int selectedIndex) {
        // A null or empty array falls back to {"*.*"}, so the list is never empty and index 0 is
        // always valid.
        if ((extensions != null) && (extensions.length > 0)) {
            this.extensions = extensions;
        }
        else {
            this.extensions = new String[] {"*.*"};
        }
        // An out-of-range index resets to 0.
        if ((selectedIndex < 0) || (selectedIndex >= this.extensions.length)) {
            this.selectedIndex = 0;
        }
        else {
            this.selectedIndex = selectedIndex;
        }
    }

    //======================
    // GETTERS
    //======================

    //--------- PUBLIC --------//

    /**
     * Определяет, удовлетворяет ли данный файл текущему фильтру.
     *
     * @param file файл.
     * @return true если файл удовлетворяет фильтру.
     */
    public boolean accept(File file) {
        String filter = getSelectedFilter();
        // A null or empty filter accepts no file.
        if (!TextUtils.isEmpty(filter)) {
            return matchesFilter(file, filter);
        }
        return false;
    }

    /**
     * Текущий фильтр.
     *
     * @return описание фильтра.
     */
    public String getSelectedFilter() {
        if (extensions != null && selectedIndex >= 0  && selectedIndex < extensions.length) {
            return extensions[selectedIndex];
        }
        return null;
    }

    /**
     * Номер выбранного фильтра.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Массив доступных расширений.
     *
     * @return массив доступных расширений.
     */
    public String[] getExtensions() {
        return extensions;
    }

    //======================
    // SETTERS
    //======================

    //--------- PUBLIC --------//

    /**
     * Установка активного фильтра.
     *
     * @param selectedIndex номер фильтра.
     */
    public void setSelectedIndex (int selectedIndex) {
        // An out-of-range index is ignored and the previous selection stays.
        if ((selectedIndex >= 0 ) && (selectedIndex < this.extensions.length)) {
            this.selectedIndex = selectedIndex;
        }
    }

    //======================
    // PUBLIC METHODS
    //======================

    /**
     * Проверка наличия заданного расширения у заданного файла.
     *
     * @param file файл.
     * @param extension расширение.
     * @return true если файл является каталогом, фильтр равен "*.*" или файл имеет заданное расширение.
     */
    public final boolean matchesFilter(File file, String extension) {
        // Directories always match, whatever the filter.
        if (file.isDirectory()) {
            return true;
        }

        if (extension.compareTo("*.*") == 0) {
            return true;
        }

        int indexOfDot = file.getName().lastIndexOf ('.');
        // A name with no dot never matches a specific extension.
        if (indexOfDot < 0) {
            return false;
        }

        // The comparison includes the dot and is case-sensitive. "song.MP3" fails "*.mp3", and
        // "a.tar.gz" is compared as ".gz".
        String fileExtension = file.getName().substring(indexOfDot);
        // The filter must contain a dot. Otherwise lastIndexOf returns -1 and substring throws.
        String filterExtension = extension.substring(extension.lastIndexOf('.'));
        return fileExtension.compareTo(filterExtension) == 0;
    }
}
