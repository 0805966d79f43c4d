package unnamed;

/**
 * Brings a document's save state in line with the storage, at the app's start and after a file
 * dialog (where files and folders may have been deleted).
 */
public class ControllerHelper
{
    public static void init(Controller controller)
    {
        controller.prepare();
    }
}
