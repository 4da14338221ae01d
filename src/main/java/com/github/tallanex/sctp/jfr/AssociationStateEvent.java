package com.github.tallanex.sctp.jfr;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

/**
 * Records a transition of the association state machine.
 */
@Name("sctp.AssociationState")
@Label("SCTP Association State Transition")
@Description("The association state machine transitioned to a new state")
@Category("SCTP")
public final class AssociationStateEvent extends Event {
    private static final AssociationStateEvent PROBE = new AssociationStateEvent();

    /**
     * Names the state the association left.
     */
    @Label("From")
    public String from;

    /**
     * Names the state the association entered.
     */
    @Label("To")
    public String to;

    /**
     * Reports whether this event is enabled.
     *
     * @return whether {@link #PROBE} is currently enabled
     */
    public static boolean enabled() {
        return PROBE.isEnabled();
    }
}
