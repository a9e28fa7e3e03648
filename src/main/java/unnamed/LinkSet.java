package unnamed;

import java.util.Vector;

/**
 * The links between bodies that a world file stores.
 */
public final class LinkSet {
	private Vector links = new Vector();

	public LinkSet() {
	}

	public LinkSet(LinkSet other) {
		for (int i = 0; i < other.links.size(); i++) {
			// Copies references only: both sets share the same link objects.
			this.links.addElement(other.links.elementAt(i));
		}
	}

	public final void add(LinkConstraint link) {
		this.links.addElement(link);
	}

	public final Vector getLinks() {
		// The live Vector, so changes made to it change this set.
		return this.links;
	}
}
