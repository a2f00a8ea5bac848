/*
 * Immutable chooser entry whose three values are fixed by the constructor. The screen is held by
 * class name as a string, not as a Class object.
 */
package game;

/**
 * One entry of the challenge chooser: its title, icon and the screen class that plays it.
 */
public class GameItem {
    private final String title;
    private final int iconResource;
    private final String className;

    public GameItem(String title, int iconResource, String className) {
        this.title = title;
        this.iconResource = iconResource;
        this.className = className;
    }

    public String getTitle() {
        return title;
    }

    public String getClassName() {
        return className;
    }
}
