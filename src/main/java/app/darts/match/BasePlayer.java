/*
 * Base competitor holding a fixed name and a public computer flag; subclasses supply getScore and
 * reset.
 */
package app.darts.match;

public abstract class BasePlayer implements Competitor {
    public final boolean computer;
    private final String name;

    public BasePlayer(String name, boolean computer) {
        this.name = name;
        this.computer = computer;
    }

    @Override
    public String getName() {
        return name;
    }
}
