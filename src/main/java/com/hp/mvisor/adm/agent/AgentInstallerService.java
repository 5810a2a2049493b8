package com.hp.mvisor.adm.agent;

/**
 * Installs the Network Visualizer agent package on the controller host and keeps its
 * configuration in line with the controller.
 */
public interface AgentInstallerService {

    /** Path of the agent package file of the active application. */
    String getAgentDebian() throws Exception;

    /** Unzip folder of the active application. */
    String getAbsolutePathForADAgent();

    /** "Unknown", "Healthy" or "Unhealthy". */
    String reportStatus();

    /** Schedules the agent's stop, configuration rewrite and start. */
    void modifyAgentConfig() throws Exception;
}
