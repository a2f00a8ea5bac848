// Stand-in for MPAndroidChart's Description (com.github.mikephil.charting): the app only passes null.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
