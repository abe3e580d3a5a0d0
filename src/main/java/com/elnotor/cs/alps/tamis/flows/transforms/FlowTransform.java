package com.elnotor.cs.alps.tamis.flows.transforms;

import com.elnotor.cs.alps.tamis.flows.Flow;

/**
 * A transformation which should be applied to a flow, such as
 * {@link com.elnotor.cs.alps.tamis.flows.transforms.AddFullFileTransform}.
 */
public interface FlowTransform {
    /**
     * Implementations may change and return the given flow instead of a new one.
     */
    Flow transform(Flow flow);
}
