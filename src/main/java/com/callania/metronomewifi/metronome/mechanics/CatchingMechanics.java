package com.callania.metronomewifi.metronome.mechanics;

/**
 * Ловитель тела.
 */
public class CatchingMechanics {
    /**
     * Only meaningful while caught is true. Once the bob has crossed, the mechanics pin the angle
     * to this position.
     */
    public float catchPosition;
    public boolean caught;
    public boolean crossed;

    /**
     * Конструктор.
     */
    public CatchingMechanics() {
        caught = false;
        crossed = false;
    }

    /**
     * Возвращает положение тела, когда его ловил ловитель.
     *
     * @return положение тела, когда его ловил ловитель.
     */
    public float getCatchPosition() {
        return catchPosition;
    }

    /**
     * Включает ловитель.
     *
     * @param catchPosition текущее положение тела, которое вступило в контакт с ловителем.
     */
    public void startCatching(final float catchPosition) {
        this.catchPosition = catchPosition;
        caught = true;
    }

    /**
     * Определяет, задействован ли ловитель.
     *
     * @return истина, если ловитель включен.
     */
    public boolean isCatching() {
        return caught;
    }

    /**
     * Сбрасывает состояние ловителя.
     * Отпускает маятник.
     */
    public void stopCatching() {
        caught = false;
        crossed = false;
    }

    /**
     * Определяет, близко ли тело к ловителю.
     *
     * @param bobCurrentPosition текущее положение тела.
     * @return истина, если ловитель включен и расстояние между точкой контакта с ловителем
     * и текущим положением тела не больше 0.05.
     */
    public boolean isNear(final float bobCurrentPosition) {
        // Always false while the catcher is off, whatever position is stored. The 0.05 tolerance
        // is in the same units as the pendulum angle.
        return caught
                && Math.abs(bobCurrentPosition - catchPosition) <= 0.05f;
    }

    /**
     * Осуществляет проверку пересечения телом контакта с ловителем.
     * Если пересечение произошло впервые, устанавливает соответствующую отметку.
     *
     * @param bobCurrentPosition текущее положение тела.
     * @param bobPastPosition    предыдущее положение тела.
     */
    public void checkCrossing(final float bobCurrentPosition, final float bobPastPosition) {
        if (caught && !crossed) {
            // The product is negative only when the two positions lie on opposite sides of the
            // catch point. For example, with catch 0.5, past 0.4 and current 0.6 it is -0.01.
            // Landing exactly on the point gives zero and does not count. Once set, crossed stays
            // true until stopCatching.
            crossed = (bobCurrentPosition - catchPosition) * (bobPastPosition - catchPosition) < 0;
        }
    }

    /**
     * Определяет, пересекало ли тело контакт с ловителем.
     *
     * @return истина, если тело пересекало контакт с ловителем с момента последнего запуска ловителя.
     */
    public boolean hasCrossed() {
        return crossed;
    }
}
