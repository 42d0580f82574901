package org.galvirio.ccs.gconsole.base;

import java.io.Serializable;

/**
 * Base of the serializable settings a console component saves and is restored from.
 */
public class ComponentDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;
}
