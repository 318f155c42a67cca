/*
 * Pairs a deployment unit processor with its subsystem name, phase and order, and sorts holders by
 * phase first, then by order within a phase.
 */
package org.zeroturnaround.javarebel.jboss.reloader;

final class DeploymentProcessorHolder implements Comparable<DeploymentProcessorHolder> {
  final String subsystemName;
  final int phase;
  final int order;
  final Object deploymentUnitProcessor;

  DeploymentProcessorHolder(String subsystemName, int phase, int order, Object deploymentUnitProcessor) {
    this.subsystemName = subsystemName;
    this.phase = phase;
    this.order = order;
    this.deploymentUnitProcessor = deploymentUnitProcessor;
  }

  /**
   * Example: phase 2 order 5 against phase 3 order 1 gives 2 - 3 = -1, so the first sorts earlier
   * regardless of order.
   */
  public int compareTo(DeploymentProcessorHolder o) {
    if (phase == o.phase) {
      return order - o.order;
    } else {
      return phase - o.phase;
    }
  }
}
