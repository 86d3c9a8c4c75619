/*
 * Flow provider that offers no flows, so flow lists built from it are empty and every name/version
 * lookup finds nothing.
 */
package com.welridor.smm.kafka.services.connect;

import com.welridor.smm.kafka.services.connect.dtos.NifiFlow;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NifiNoOpProvider implements NifiFlowProvider {

    private static final Logger log = LoggerFactory.getLogger(NifiNoOpProvider.class);

    public NifiNoOpProvider() {
    }

    @Override
    public Set<NifiFlow> allFlows() {
        return Collections.emptySet();
    }
}
