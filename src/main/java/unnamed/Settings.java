package unnamed;

/**
 * The options of the settings page that outlive one table.
 */
public final class Settings {

    public boolean chatEnabled = true;
    /**
     * Sends ready by itself whenever the table comes back to state 1.
     */
    public boolean autoRaise = false;
    public boolean allowWatch = true;
}
