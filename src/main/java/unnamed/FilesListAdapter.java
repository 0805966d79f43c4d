/*
 * Supplies file-dialog rows to a list view. It holds the caller's FilesListItem list by reference
 * and fills a row layout for each position with a folder or file icon and the item's name.
 * Positions serve as item ids, and an out-of-range position gives a null item or an unfilled row
 * instead of an exception.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callania.metronomewifi.R;
import com.callania.metronomewifi.filedialog.FilesListItem;

import java.util.List;

public class FilesListAdapter extends BaseAdapter
{
    public final LayoutInflater inflater;
    public final List<FilesListItem> items;

    public FilesListAdapter(final Context context, final List<FilesListItem> items)
    {
        this.inflater = LayoutInflater.from(context);
        // Keeps the caller's list itself rather than a copy, so later changes to it show in
        // getCount and getView once the view is refreshed.
        this.items = items;
    }

    /**
     * Возвращает элементы списка файлов.
     * @return список файлов.
     */
    public List<FilesListItem> getItems()
    {
        return items;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public FilesListItem getItem(final int position)
    {
        // Checks both ends so a stale or negative position returns null instead of throwing from
        // List.get.
        if (position < 0 || position >= items.size())
            return null;

        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        // Reuses the recycled row when one is given; inflating with attachToRoot false leaves
        // attaching the row to the list.
        View view = (convertView != null ? convertView :
                inflater.inflate(R.layout.file_dialog_files_list_item, parent, false));

        if (position >= 0 && position < items.size())
        {
            final ImageView folderImageView =
                    (ImageView) view.findViewById(R.id.file_dialog_image_view_folder);
            final ImageView fileImageView =
                    (ImageView) view.findViewById(R.id.file_dialog_image_view_file);
            final TextView fileNameView =
                    (TextView) view.findViewById(R.id.file_dialog_text_view_file_name);
            final FilesListItem item = items.get(position);

            // Each branch sets both icons because a recycled row keeps the visibility left by its
            // previous item; a type not listed here leaves them as they were.
            switch (item.type)
            {
                case UP_FOLDER:
                case FOLDER:
                {
                    folderImageView.setVisibility(View.VISIBLE);
                    fileImageView.setVisibility(View.GONE);
                    break;
                }
                case FILE:
                {
                    folderImageView.setVisibility(View.GONE);
                    fileImageView.setVisibility(View.VISIBLE);
                    break;
                }
            }
            fileNameView.setText(item.name);
        }

        return view;
    }
}
