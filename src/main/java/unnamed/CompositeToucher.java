package unnamed;

import com.callania.metronomewifi.donations.Donator;
import com.callania.metronomewifi.manipulations.Positioner;
import com.callania.metronomewifi.manipulations.PositioningToucher;
import com.callania.metronomewifi.manipulations.Touchable;
import com.evnoza.arnold.framework.Display;
import com.evnoza.arnold.framework.Touchscreen;

/**
 * Combines the coin handler with the positioning handler. The coin handler always gets the first
 * chance at each event.
 */
public class CompositeToucher implements Touchable {

	/* Fields */

	/**
	 * Основной обработчик - взятие и сброс монет.
	 */
	public final CoinToucher toucher;


	/**
	 * Вспомогательный обработчик - сдвиг координат.
	 */
	public final PositioningToucher positioningToucher;


	/* Constructors */

	/**
	 * Создать новый композитный обработчик.
	 *
	 * @param layout     состояние сцены с монетками.
	 * @param donator    донатор.
	 * @param positioner хранилище координат.
	 */
	public CompositeToucher(DonationState layout,
							Donator donator,
							Positioner positioner) {

		toucher = new CoinToucher(layout, donator);
		positioningToucher = new PositioningToucher(positioner);
	}


	/* Work methods */

	/**
	 * Открыть доступ к бодрой информации о взятии монеток.
	 *
	 * @param listener слушатель взятия монетки.
	 */
	public void setCoinListener(CoinToucher.CoinListener listener) {

		toucher.setCoinListener(listener);
	}


	/* Touchable interface */

	@Override
	public boolean charged() {

		// Reports charged when either inner handler is charged.
		return toucher.charged() || positioningToucher.charged();
	}


	@Override
	public void reset() {

		// Both handlers are reset so that neither keeps a half-finished gesture.
		toucher.reset();
		positioningToucher.reset();
	}


	@Override
	public boolean touch(Touchscreen.TouchEvent event, float x, float y, Display that) {

		// The positioning handler sees only events the coin handler did not consume, so a touch
		// that lands on a coin never shifts the coordinates.
		if (toucher.touch(event, x, y, that)) {
			return true;
		}

		return positioningToucher.touch(event, x, y, that);
	}


	/**
	 * Открыть доступ к бодрой информации о неудачном взятии монеток.
	 *
	 * @param listener слушатель неудачи попаданий по всем монеткам.
	 */
	public void setMissListener(CoinToucher.MissListener listener) {

		toucher.setMissListener(listener);
	}
}
