package org.galvirio.ccs.gconsole.base;

import java.awt.Dimension;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Constants shared by the console's pages.
 */
public class Const {

    /** Horizontal gap between controls. */
    public static final Dimension HDIM = new Dimension(5, 5);

    /** Wider horizontal gap, between groups of controls. */
    public static final Dimension HDIM2 = new Dimension(15, 5);

    /** Time of day, local. */
    public static final DateTimeFormatter DEFAULT_T_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    /** Date and time, local. */
    public static final DateTimeFormatter DEFAULT_DT_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
}
