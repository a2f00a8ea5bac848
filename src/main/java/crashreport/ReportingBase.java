package crashreport;

import internal.ConstructorMarker;

import runtime.DelaySupport;
import runtime.Dispatcher;

public abstract class ReportingBase extends Dispatcher implements DelaySupport {

    // The marker is not used; it only selects this constructor.
    public ReportingBase(ConstructorMarker marker) {
        this();
    }

    /**
     * Private, so subclasses can only use the marker constructor.
     */
    private ReportingBase() {
    }
}
