/*
 * Keeps one pool of FilesListItem objects in the app's data keeper. The first request builds the
 * pool and stores it under a fixed key, and every later request returns that same instance.
 */
package unnamed;

import android.content.Context;

import com.callania.metronomewifi.App;
import com.callania.metronomewifi.DataKeeper;
import com.callania.metronomewifi.filedialog.FilesListItem;
import com.evnoza.arnold.framework.utils.Pool;

/**
 * Предоставляет пул объектов списка файлов.
 */
public class FilesListPoolProvider
{
    /**
     * Возвращает пул объектов файлового списка.
     *
     * @param ctx контекст.
     * @return пул объектов файлового списка.
     */
    public static Pool<FilesListItem> getFilesListItemPool(final Context ctx)
    {
        final DataKeeper keeper = App.getInstance(ctx).getDataKeeper();
        final String KEY = "files_list_items_pool";
        Pool<FilesListItem> pool;

        if (keeper.contains(KEY))
            pool = (Pool<FilesListItem>) keeper.get(KEY);
        else
        {
            pool = createFilesListItemPool();
            keeper.put(KEY, pool);
        }
        return pool;
    }

    /**
     * Создает пул объектов файлового списка.
     *
     * @return созданный пул.
     */
    public static Pool<FilesListItem> createFilesListItemPool()
    {
        // The factory makes a new, empty FilesListItem each time the pool calls createObject.
        Pool.PoolObjectFactory<FilesListItem> factory = new Pool.PoolObjectFactory<FilesListItem>()
        {
            @Override
            public FilesListItem createObject()
            {
                return new FilesListItem();
            }
        };
        Pool<FilesListItem> result = new Pool<>(factory, 512);
        return result;
    }
}
