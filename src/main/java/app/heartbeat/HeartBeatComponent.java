/*
 * Hands out c_2.l applied to a new empty anonymous g_2 and g_2's class.
 */
package app.heartbeat;

import a7.c_2;

public abstract class HeartBeatComponent {
    public static c_2 component() {
        return c_2.l(new g_2() {}, g_2.class);
    }
}
