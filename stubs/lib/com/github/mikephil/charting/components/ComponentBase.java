// Stand-in for MPAndroidChart 2.2's ComponentBase (com.github.PhilJay:MPAndroidChart, not served):
// a chart part that can be switched off.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
