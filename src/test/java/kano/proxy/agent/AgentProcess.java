package kano.proxy.agent;

/** Starts the agent in a process of its own for the tests: answers its dialogs and prints the proxy it took. */
public final class AgentProcess {
    public static void main(String[] args) {
        // Started before the agent, so dialogs shown during startup get answered.
        Harness.watchDialogs();
        ProxyAgentController c = ProxyAgentController.getInstance();
        System.out.println("proxy=" + c.getProxyHost() + ":" + c.getProxyPort());
        KProxyAgent.main(args);
    }
}
