package unnamed;

/**
 * A stored link between two bodies of a world file; the step does not use it.
 */
public final class LinkConstraint {
	private Body bodyA, bodyB;

	private LinkConstraint(Body bodyA, Body bodyB) {
		this.bodyA = bodyA;
		this.bodyB = bodyB;
	}

	/** Stream order: byte id of body A, byte id of body B. */
	public static LinkConstraint read(BitReader reader, Model model, Extension extension) {
		// Body A is read first; the reads must stay in stream order.
		Body a = model.findNodeById(reader.readByte());
		return new LinkConstraint(a, model.findNodeById(reader.readByte()));
	}

	/** A copy bound to bodies[old body's id]. */
	public final LinkConstraint copyWithBodies(Body[] bodies) {
		// Ids index the new array, so bodies needs an entry at every id in use.
		return new LinkConstraint(bodies[this.bodyA.id], bodies[this.bodyB.id]);
	}
}
