/*
 * A player's name, wealth and win and loss counts; the name starts empty.
 */
package unnamed;

public final class User {

    public String name = "";
    public int wealth;
    public int wins;
    public int losses;
}
