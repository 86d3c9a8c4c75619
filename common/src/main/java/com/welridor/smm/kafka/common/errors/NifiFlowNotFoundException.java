/*
 * Flow error raised when a flow cannot be found; both name and version go into the message.
 */
package com.welridor.smm.kafka.common.errors;

public class NifiFlowNotFoundException extends NifiFlowException{
    public NifiFlowNotFoundException(String flowName, String flowVersion) {
        super(String.format("Flow with name %s and version %s can't be found.", flowName, flowVersion));
    }
}
