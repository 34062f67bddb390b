/*
 * Phases of a task, each with a fixed priority and persistence value given as constructor
 * arguments; for example, MERGE has priority 10 and REDUCE has 60.
 */
package es.udc.gac.flamemr.core.task.operation;

/**
 * 
 * Type of operation.
 * 
 **/
public enum OperationType implements Comparable<OperationType> {
	INPUT(20, 100), MAP(30, 90), SORT(40, 80), COPY_SEND(50, 70), COPY_RECEIVE(
			45, 50), MERGE(10, 60), REDUCE(60, 70), OUTPUT(70, 80);

	private int priority;

	private int persistence;

	OperationType(int priority, int persistence) {
		this.priority = priority;
		this.persistence = persistence;
	}

	public int getPriority() {
		return this.priority;
	}

	public int getPersistence() {
		return persistence;
	}

}
