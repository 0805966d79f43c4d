package unnamed;

import android.content.Context;

import com.callania.metronomewifi.App;
import com.callania.metronomewifi.DataKeeper;
import com.callania.metronomewifi.editor.model.Bar;
import com.callania.metronomewifi.editor.model.Loop;
import com.evnoza.arnold.framework.utils.Pool;

/**
 * Позволяет получить стабильный объект пула
 * на уровне приложения.
 */
public class PoolProvider {

	/* Static methods */

	/**
	 * Возвратить работающий пул тактов, если пул существует, иначе -
	 * создать и разместить в приложении.
	 *
	 * @param context контекст.
	 * @return пул.
	 */
	public static Pool<Bar> getBarPool(Context context) {

		DataKeeper globalDataKeeper = App.getInstance(context).getDataKeeper();

		// Each pool is stored in the application-wide DataKeeper, so every caller in the process
		// shares one instance.
		if (globalDataKeeper.contains("bars_pool")) {
			// This cast is unchecked. It relies on the key holding only what this method stores.
			return (Pool<Bar>) globalDataKeeper.get("bars_pool");
		}

		// A pool is created only on first request. After that, later calls return the stored
		// instance.
		Pool<Bar> result = createBarPool();
		globalDataKeeper.put("bars_pool", result);

		return result;
	}


	public static Pool<Loop> getLoopPool(Context context) {

		DataKeeper dataKeeper = App.getInstance(context).getDataKeeper();

		if (dataKeeper.contains("loops_pool")) {
			// Follows the same rule as the bar pool, under a separate key.
			return (Pool<Loop>) dataKeeper.get("loops_pool");
		}

		Pool<Loop> result = createLoopPool();
		dataKeeper.put("loops_pool", result);

		return result;
	}


	/**
	 * Возвратить новый работающий пул тактов.
	 *
	 * @return новый пул.
	 */
	public static Pool<Bar> createBarPool() {

		Pool.PoolObjectFactory<Bar> factory = new Pool.PoolObjectFactory<Bar>() {

			@Override
			public Bar createObject() {
				return new Bar();
			}
		};

		Pool<Bar> result = new Pool<Bar>(
			factory,
			512);

		return result;
	}


	public static Pool<Loop> createLoopPool() {

		Pool.PoolObjectFactory<Loop> factory = new Pool.PoolObjectFactory<Loop>() {

			@Override
			public Loop createObject() {
				return new Loop();
			}
		};

		Pool<Loop> result = new Pool<Loop>(
			factory,
			256);

		return result;
	}
}
