/*
 * Property holder for a job's extra settings, bound either to a job or to a context only.
 */
package org.op.video.job;

import org.op.tools.app.IContext;

public class JobAdditionalProperties extends PropertyOwner {

    public JobAdditionalProperties(Job j) {
        super(j);
    }
    
    public JobAdditionalProperties(IContext ctx) {
        super(ctx);
    }
}
