package unnamed;

/**
 * A constraint that Model steps: prepare once a step, then solve in each solver iteration.
 */
public interface Joint2 {
	/** A copy bound to bodies[old body's id] (or to the same bodies when bodies is null). */
	Joint2 copyWithBodies(Body[] bodies);

	/**
	 * Runs once a step before any solve of that step, so values set here serve every iteration.
	 */
	void prepare(long invDt);

	/** Returns whether the joint has converged. */
	boolean solve(long invDt);
}
