/*
 * Stand-in for the agents' framework: flags of a monitoring subsystem's channels, bit i for
 * channel i.
 */
package org.galvirio.ccs.subsystem.monitor.data;

import java.io.Serializable;
import java.util.BitSet;

public class MonitorState implements Serializable {

    private static final long serialVersionUID = 1L;
    private final BitSet goodChans, onlineChans, lowLimitChange, highLimitChange;

    public MonitorState(BitSet goodChans, BitSet onlineChans, BitSet lowLimitChange, BitSet highLimitChange) {
        this.goodChans = goodChans;
        this.onlineChans = onlineChans;
        this.lowLimitChange = lowLimitChange;
        this.highLimitChange = highLimitChange;
    }

    public BitSet getGoodChans() {
        return goodChans;
    }

    public BitSet getOnlineChans() {
        return onlineChans;
    }

    public BitSet getLowLimitChange() {
        return lowLimitChange;
    }

    public BitSet getHighLimitChange() {
        return highLimitChange;
    }
}
