/*
 * Declares a single no-argument method that returns a set of flows.
 */
package com.welridor.smm.kafka.services.connect;

import com.welridor.smm.kafka.services.connect.dtos.NifiFlow;

import java.util.Set;

public interface NifiFlowProvider {

  Set<NifiFlow> allFlows();
}
