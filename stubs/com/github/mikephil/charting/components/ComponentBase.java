// Stand-in for MPAndroidChart's ComponentBase (com.github.mikephil.charting): keeps the settings it
// is given. Only the members the app calls.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    protected boolean enabled = true;
    protected float textSize = 10f;
    protected int textColor = 0xFF000000;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextSize(float size) {
        // Kept as given; the library clamps the size to 6–24 and converts dp to pixels.
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
