/*
 * Checks that booting with a semicolon-separated args string leaves the weaver agent holding an
 * instrumentation.
 */
package com.yy.aomi.agent;

import static org.junit.Assert.assertNotNull;

import org.aspectj.weaver.loadtime.Agent;
import org.junit.Test;

public class AgentBooterTest {

    @Test
    public void bootAgentLoadsTheWeaverAgent() {
        AgentBooter booter = new AgentBooter();
        // Pairs use the key=value;key=value form that the argument parser splits.
        booter.setArgs("a=1;b=2");
        booter.bootAgent();
        // Throws UnsupportedOperationException when the agent was not loaded
        assertNotNull(Agent.getInstrumentation());
    }
}
