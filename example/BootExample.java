/*
 * Boots the agent from a command-line argument, then prints the parsed argument map and the
 * weaver's instrumentation.
 */
import com.yy.aomi.agent.AgentBooter;
import com.yy.aomi.agent.util.ArgsUtil;

import org.aspectj.weaver.loadtime.Agent;

public class BootExample {

    public static void main(String[] args) {
        // With no arguments the string is null, which parses to an empty map.
        String agentArgs = args.length > 0 ? args[0] : null;
        System.out.println("args: " + ArgsUtil.parseArgsMap(agentArgs));
        AgentBooter booter = new AgentBooter();
        booter.setArgs(agentArgs);
        booter.bootAgent();
        System.out.println("instrumentation: " + Agent.getInstrumentation());
    }
}
