/*
 * Describes a named item whose natural order sorts first by ItemType declaration order (UP_FOLDER,
 * FOLDER, FILE) and then by name via String.compareTo; toString returns the name.
 */
package com.callania.metronomewifi.filedialog;

public class FilesListItem implements Comparable<FilesListItem>
{

    @Override
    public int compareTo(FilesListItem filesListItem)
    {
        if (type != filesListItem.type)
        {
            return type.ordinal() - filesListItem.type.ordinal();
        }
        else
        {
            return name.compareTo(filesListItem.name);
        }
    }



    @Override
    public String toString()
    {
        return name;
    }



    public enum ItemType {UP_FOLDER, FOLDER, FILE}



    public String name;
    public ItemType type;

}
