package unnamed;

/**
 * Optional data a reader may attach to what it reads. Every caller in the project passes null, so
 * nothing implements it.
 */
public interface Extension {
	/**
	 * Each of the five methods takes nothing and hands back another Extension.
	 */
	Extension copy();

	Extension duplicate();

	Extension derive();

	Extension getLimits();

	Extension create();
}
