package unnamed;

/**
 * Keeps the main screen's navigation state for the life of the process: the position of the
 * selected drawer item (screen 0, the metronome, at first) and whether the drawer is open.
 * The application holds one, so the state outlives each MainActivity instance.
 */
public class Counter {

    private volatile int screenPosition;
    private volatile boolean drawerOpened;

    public Counter() {
        screenPosition = 0;
        drawerOpened = false;
    }

    public int getScreenPosition() {
        return screenPosition;
    }

    public void setScreenPosition(int screenPosition) {
        this.screenPosition = screenPosition;
    }

    public boolean isDrawerOpened() {
        return drawerOpened;
    }

    public void setDrawerOpened(boolean drawerOpened) {
        this.drawerOpened = drawerOpened;
    }
}
