package unnamed;

/**
 * One seat at the table, in view seat numbers (3 is the own or the watched seat).
 */
public final class Player {

    /**
     * 1 seated, exactly 2 ready, bit 0x20 managed by the server.
     */
    public int status;
    /**
     * 1 when the watched player allows watchers to see the bottom.
     */
    public int permission;
    public int cardCount;
    public int playedCount;
    /**
     * Level of this seat's side, 0..12 for 2..A.
     */
    public int rank;
    public int avatar;
    public User user = new User();
}
