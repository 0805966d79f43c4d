package unnamed;

/**
 * Maps touch coordinates of a surface (pixels, origin at the top left, Y down) to normalized device
 * coordinates (-1..1, origin at the centre, Y up), the space the model-view-projection matrix maps
 * the model into.
 */
public class PositionMapper
{
    /**
     * Example: x 0 of a 1080 wide surface gives -1, x 540 gives 0 and x 1080 gives 1.
     */
    public static float mapX(float x, float width)
    {
        return 2f * x / width - 1f;
    }

    /**
     * Example: y 0 of a 1920 high surface gives 1, y 1920 gives -1.
     */
    public static float mapY(float y, float height)
    {
        return 1f - 2f * y / height;
    }
}
