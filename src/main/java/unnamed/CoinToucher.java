package unnamed;

import com.callania.metronomewifi.donations.Coin;
import com.callania.metronomewifi.donations.Donator;
import com.callania.metronomewifi.manipulations.Toucher;
import com.evnoza.arnold.framework.Display;

/**
 * Handles coin touches: a down grabs the coin under the finger, a move drags it, and an up
 * releases it. Coordinates arrive in screen pixels and are converted into a system with its origin
 * at the centre of the work area and Y pointing up.
 */
public class CoinToucher extends Toucher {

	/* Fields */

	/**
	 * Макет сцены с монетками с возможностью получения скорректированных координат.
	 */
	public final DonationState layout;


	/**
	 * Донатор.
	 */
	public final Donator donator;


	/**
	 * Слушатель взятия монетки.
	 *
	 * @see #touch
	 */
	public CoinListener coinListener;


	/**
	 * Слушатель неудачи попадания по всем монеткам.
	 *
	 * @see #touch
	 */
	public MissListener missListener;


	/* Interfaces */

	/**
	 * Слушатель взятия монетки.
	 */
	public interface CoinListener {

		/**
		 * Срабатывает при взятии монетки.
		 *
		 * @param coin взятая монетка.
		 */
		void onCoin(Coin coin);
	}


	/**
	 * Слушатель неудачи попадания по всем монеткам.
	 */
	public interface MissListener {

		/**
		 * Срабатывает при неудачи попадания по всем монеткам.
		 */
		void onMiss();
	}


	/* Constructors */

	/**
	 * Конструктор создаёт объект, отслеживающий событие взятия и сдвига монеток,
	 * а также имеющий право отклонить их.
	 *
	 * @param layout  состояние сцены с монетками.
	 * @param donator донатор.
	 */
	public CoinToucher(DonationState layout, Donator donator) {
		this.layout = layout;
		this.donator = donator;
		// Both listeners start unset. Every call site checks for null, so an unset listener simply
		// drops its event.
		coinListener = null;
	}


	/* Work methods */

	/**
	 * Открыть доступ к бодрой информации о взятии монеток.
	 *
	 * @param listener слушатель взятия монетки.
	 */
	public void setCoinListener(CoinListener listener) {

		coinListener = listener;
	}


	/**
	 * Открыть доступ к бодрой информации о неудачном взятии монеток.
	 *
	 * @param listener слушатель неудачи попаданий по всем монеткам.
	 */
	public void setMissListener(MissListener listener) {

		missListener = listener;
	}


	/**
	 * Закрепить монетки или скинуть.
	 *
	 * @param x      X-координата экрана между 0 и {@code width}.
	 * @param y      Y-координата экрана между 0 и {@code height}.
	 * @param width  ширина рабочей зоны в пикселах.
	 * @param height высота рабочей зоны в пикселах.
	 * @param that   устройство вывода.
	 */
	public final void releaseCoins(float x, float y, float width, float height, Display that) {

		float xDpi = that.getXDPI();
		float yDpi = that.getYDPI();
		DonationState.CoinLayout coinsLayout = layout.getLayout(width, height, xDpi, yDpi);

		boolean missed = false;
		Coin offeredCoin = null;

		// All coins are visited, not just the first match. Every flagged coin under the point is
		// unflagged and reset, and if several are accepted, the last one in Coin.VALUES order is
		// reported.
		for (Coin coin : Coin.VALUES) {

			// Only coins flagged by grabCoin count here, so a release over a coin that was never
			// grabbed does nothing.
			if (isCoinUnder(coin, x, y, width, height, that) && layout.getFlag(coin)) {

				if (layout.canAccept(coin, width, height, xDpi, yDpi)) {
					offeredCoin = coin;
				} else {
					missed = true;
				}

				// Each released coin is unflagged and returned to its start position, whether it
				// was accepted or not.
				layout.setFlag(coin, false);
				coinsLayout.reset(coin);
			}
		}

		// An accepted coin takes precedence over a miss. If no flagged coin was under the point,
		// neither listener fires.
		if (offeredCoin != null) {

			if (coinListener != null) {
				coinListener.onCoin(offeredCoin);
			}

		} else if (missed) {

			if (missListener != null) {
				missListener.onMiss();
			}
		}
	}


	/**
	 * Взять монетку под точкой касания.
	 *
	 * @param x      X-координата экрана между 0 и {@code width}.
	 * @param y      Y-координата экрана между 0 и {@code height}.
	 * @param width  ширина рабочей зоны в пикселах.
	 * @param height высота рабочей зоны в пикселах.
	 * @param that   устройство вывода.
	 * @return {@code true}, если под точкой касания оказалась монетка.
	 */
	public final boolean grabCoin(float x, float y, float width, float height, Display that) {

		// The grab point is converted into the same centred, upward-Y system that isCoinUnder and
		// coinsLayout use.
		float xStart = edgeStart(x, width);
		float yEnd = edgeEnd(y, height);

		float xDpi = that.getXDPI();
		float yDpi = that.getYDPI();
		DonationState.CoinLayout coinsLayout = layout.getLayout(width, height, xDpi, yDpi);

		for (Coin coin : Coin.VALUES) {

			if (isCoinUnder(coin, x, y, width, height, that)) {

				// A coin for which hasString is false still consumes the touch but is not grabbed.
				if (layout.hasString(coin)) {

					// The other coins are reset and all flags cleared before this coin is flagged,
					// so at most one coin is flagged after a grab.
					removeOtherCoins(coin, width, height, that);
					layout.clearFlags();

					layout.setFlag(coin, true);
					coinsLayout.setStart(coin, xStart, yEnd);
				}

				// The first coin in Coin.VALUES order under the point wins, and later overlapping
				// coins are not checked.
				return true;
			}
		}

		return false;
	}


	/**
	 * Перетащить монетки, если таковые есть.
	 *
	 * @param xStart X-координата начальной точки взятия.
	 * @param yStart Y-координата начальной точки взятия.
	 * @param x      X-координата экрана между 0 и {@code width}.
	 * @param y      Y-координата экрана между 0 и {@code height}.
	 * @param width  ширина рабочей зоны в пикселах.
	 * @param height высота рабочей зоны в пикселах.
	 * @param that   устройство вывода.
	 */
	public final void dragCoins(float xStart, float yStart, float x, float y,
						   float width, float height, Display that) {

		// Once the donator is ready or has a selected coin, coins no longer follow the finger.
		boolean donationStarted = donator.isReady() || donator.getSelectedCoin() != null;

		if (donationStarted) {
			return;
		}

		float xLocal = edgeStart(x, width);
		float yLocal = edgeEnd(y, height);

		float xDpi = that.getXDPI();
		float yDpi = that.getYDPI();
		DonationState.CoinLayout coinsLayout = layout.getLayout(width, height, xDpi, yDpi);

		for (Coin coin : Coin.VALUES) {

			if (layout.getFlag(coin)) {
				coinsLayout.drag(coin, xLocal, yLocal);
			}
		}
	}


	/**
	 * Определить, попадает ли выбранная точка на монетку.
	 *
	 * @param coin   проверяемая монета.
	 * @param x      X-координата экрана между 0 и {@code width}.
	 * @param y      Y-координата экрана между 0 и {@code height}.
	 * @param width  ширина рабочей зоны в пикселах.
	 * @param height высота рабочей зоны в пикселах.
	 * @param that   устройство вывода.
	 * @return {@code true}, если точка попадает на монетку.
	 */
	public final boolean isCoinUnder(Coin coin, float x, float y,
								float width, float height, Display that) {

		float xLocal = edgeStart(x, width);
		float yLocal = edgeEnd(y, height);
		float xDpi = that.getXDPI();
		float yDpi = that.getYDPI();
		DonationState.CoinLayout coinsLayout = layout.getLayout(width, height, xDpi, yDpi);

		// The hit area is a square whose side equals the coin size, centred on the coin, with
		// inclusive edges. Example: size 40 at x 10 accepts local x from -10 to 30.
		float touchingRange = coinsLayout.getSize(coin) / 2.f;
		float currentX = coinsLayout.getDisplayX(coin);
		float currentY = coinsLayout.getRawDisplayY(coin);

		if (xLocal < currentX - touchingRange) return false;
		if (xLocal > currentX + touchingRange) return false;

		if (yLocal < currentY - touchingRange) return false;
		if (yLocal > currentY + touchingRange) return false;

		return true;
	}


	/**
	 * Убрать монетки кроме одной.
	 *
	 * @param coin   необходимо оставить.
	 * @param width  ширина рабочей зоны в пикселах.
	 * @param height высота рабочей зоны в пикселах.
	 * @param that   устройство вывода.
	 */
	public final void removeOtherCoins(Coin coin, float width, float height, Display that) {

		float xDpi = that.getXDPI();
		float yDpi = that.getYDPI();
		DonationState.CoinLayout coinsLayout = layout.getLayout(width, height, xDpi, yDpi);

		for (Coin cachedCoin : Coin.VALUES) {

			if (cachedCoin == coin) {
				continue;
			}

			// Only positions are reset here. Flags are left to the caller.
			coinsLayout.reset(cachedCoin);
		}
	}


	/**
	 * Перевести X-координату в систему с началом в центре рабочей зоны.
	 *
	 * @param x     исходная X-координата.
	 * @param width ширина рабочей зоны в пикселах.
	 * @return новое значение координаты.
	 */
	public final float edgeStart(float x, float width) {
		// Example: width 800 and x 100 give -300.
		return x - width / 2.f;
	}


	/**
	 * Перевести Y-координату в систему с началом в центре рабочей зоны
	 * и осью, направленной вверх.
	 *
	 * @param y      исходная Y-координата.
	 * @param height высота рабочей зоны в пикселах.
	 * @return новое значение координаты.
	 */
	public final float edgeEnd(float y, float height) {
		// Example: height 600 and y 100 give 200, which is above the centre.
		return height / 2.f - y;
	}


	/* Toucher */

	@Override
	public boolean downingActions(int pointerIndex, float x, float y,
									 float width, float height, Display that) {

		// Returning true consumes the down event. It is false only when no coin lies under the
		// point.
		return grabCoin(x, y, width, height, that);
	}


	@Override
	public void draggingActions(int pointerIndex, float xStart, float yStart, float x, float y,
								   float width, float height, Display that) {

		dragCoins(xStart, yStart, x, y, width, height, that);
	}


	/**
	 * This runs on every up, but releaseCoins acts only on coins that are flagged.
	 */
	@Override
	public void uppingActions(int pointerIndex, float x, float y,
								 float width, float height, Display that) {

		releaseCoins(x, y, width, height, that);
	}
}
