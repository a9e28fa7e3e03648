/*
 * Keeps a fixed-point 2D world of bodies, joints, per-step contacts, link constraints, particle
 * emitters, a ground ContactManager and timelines bound to target bodies, and advances it one step
 * per solve call. read fills a model block by block from a BitReader. The copy constructor
 * deep-copies another model and rebinds every body reference through the source bodies' ids.
 * addNode assigns ids and re-sorts nodes by minX; solve depends on that order for its sweep and
 * limits its body loops to firstNode..endNode. Growable arrays expand 32 slots at a time, and each
 * is paired with a count of used entries.
 */
package unnamed;

import java.util.Vector;

public class Model {
	/**
	 * Added to dynamic, awake bodies each step through applyGravity; emitters also receive it.
	 */
	private Vec2 gravity = new Vec2(0, 409600);
	/**
	 * precision is handed to body attach, integrate, advance and settle. unitScale is computed
	 * from its initial value at field setup, 16777216 / 204 = 82241 with integer division, and the
	 * copy constructor copies both fields together.
	 */
	private int linearDamping = 0, angularDamping = 0, precision = 204;
	private long unitScale = 16777216 / precision;
	/**
	 * solverIterations sets how many joint and contact passes solve makes; settleIterations caps
	 * the error-measuring loop that follows.
	 */
	private int solverIterations = 10, settleIterations = 5;
	private boolean dirty = false;

	// Shapes
	protected PolygonList shapes = new PolygonList();
	private LinkSet links = new LinkSet();
	/**
	 * Sweep list used by solve; entries become null when they fall behind and are compacted in
	 * place.
	 */
	private Body[] activeNodes = new Body[128];
	/**
	 * Bounds that sortNodes uses to pick firstNode and endNode. The defaults admit every body
	 * except one whose maxX is Integer.MIN_VALUE or whose minX is Integer.MAX_VALUE.
	 */
	private int minCoord = Integer.MIN_VALUE, maxCoord = Integer.MAX_VALUE;

	// Nodes
	int nodeCount = 0;
	Body[] nodes = new Body[128];
	/**
	 * nodeIdCounter only grows, so ids are unique and never reused. firstNode and endNode bound
	 * the node range that solve walks, and sortNodes sets them.
	 */
	private int nodeIdCounter = 0, firstNode = 0, endNode = nodeCount;

	// Contacts
	private ContactManager ground = new ContactManager();
	int contactCount = 0;
	Contact[] contacts = new Contact[128];
	static int poolCount = 0;
	static Contact[] contactPool = new Contact[32];

	// Joints
	int jointCount = 0;
	Joint2[] joints = new Joint2[32];

	private Vector emitters = new Vector();

	// Extensions and timelines
	private Vector extras = new Vector();
	Timeline[] timelines = new Timeline[32];
	int timelineCount = 0;
	Body[] targets = new Body[32];
	/**
	 * Parallel per-target arrays sharing one index: targetTimelines holds an index into timelines,
	 * and keyframeIndices and keyframeTicks start at 0 for each new target.
	 */
	int[] targetTimelines = new int[32], keyframeIndices = new int[32], keyframeTicks = new int[32];
	int targetCount = 0;
	/**
	 * Static, so every Model shares this counter; solve uses it as its loop index.
	 */
	static int iterationIndex = 0;

	private Extension extension = null;

	public Model() {
	}

	/**
	 * A null source gives an empty model. Precision and the coordinate bounds are set before
	 * copyStateFrom, so addNode attaches the copied bodies with the source's precision and
	 * sortNodes uses the source's bounds.
	 */
	public Model(Model model) {
		if (model == null) {
			return;
		}
		this.shapes = new PolygonList(model.shapes);
		this.gravity.copyFrom(model.gravity);

		this.linearDamping = model.linearDamping;
		this.angularDamping = model.angularDamping;

		this.maxCoord = model.maxCoord;
		this.minCoord = model.minCoord;

		this.precision = model.precision;
		this.unitScale = model.unitScale;
		this.solverIterations = model.solverIterations;
		this.settleIterations = model.settleIterations;

		copyStateFrom(model);

		this.links = new LinkSet(model.links);

		if (model.ground != null) {
			this.ground = new ContactManager(model.ground);
		}

		if (model.extension != null) {
			this.extension = model.extension.copy();
		}
	}

	/**
	 * Parses a serialized model; returns null when the high byte of the header version is outside
	 * 1..10, that is, when (version & 0xFF00) is below 256 or above 2560.
	 */
	public static Model read(BitReader r) {
		int version = r.getVersion();

		if ((version & 0xFF00) < 256 || (version & 0xFF00) > 2560) {
			r.close();
			return null;
		}
		Model m = new Model();

		Vector shapes = new Vector(), bodies = new Vector();
		int count = 0;
		// Block 0 matches no case, so the first pass only decides which block comes next.
		int block = 0;

		while (block != -1) {
			switch (block) {
			case 1:
				count = r.readVarInt();

				for (int i = 0; i < count; i++) {
					Polygon po = Polygon.read(r, null);
					shapes.addElement(po);
				}
				// Cloth records are read only when the header version exceeds 2048, and they go into
				// the same list as the polygons they may refer to.
				if (version > 2048) {
					count = r.readVarInt();

					for (int i = 0; i < count; i++) {
						Cloth cl = Cloth.read(r, null, shapes);

						shapes.addElement(cl);
					}
				}

				m.shapes.addAll(shapes);
				break;
			case 2:
				count = r.readVarInt();
				for (int i = 0; i < count; i++) {
					// Bodies are read after the shape list, so Body.read can resolve shapes
					// against it. Their order in the vector fixes the indices joints and timeline
					// targets use.
					Body b = Body.read(r, shapes, null);
					bodies.addElement(b);
					// addNode re-sorts m.nodes by minX, so only the bodies vector keeps file
					// order; ids follow reading order.
					m.addNode(b);
				}
				break;
			case 3:
				count = r.readVarInt();
				for (int i = 0; i < count; i++) {
					Joint2 joint = null;
					// Type 2, and any other unlisted type, leaves joint null, which addJoint
					// ignores.
					int jointType = r.readVarInt();

					switch (jointType) {
					case 0:
						joint = PulleyJoint.read(r, bodies, null);
						break;
					case 1:
						joint = Joint.read(r, bodies, null);
						break;
					case 3:
						joint = SpringJoint.read(r, bodies, null);
						break;
					}

					m.addJoint(joint);
				}
				break;
			case 4:
				count = r.readVarInt();
				for (int i = 0; i < count; i++) {
					m.addTimeline(Timeline.read(r));
				}

				// The four target arrays grow together so that index i is valid in each. A skipped
				// record leaves targets[i] null, and solve passes over it.
				m.targetCount = r.readVarInt();
				for (int i = 0; i < m.targetCount; i++) {
					m.targets = growNodes(m.targets, i);
					m.targetTimelines = growInts(m.targetTimelines, i);
					m.keyframeIndices = growInts(m.keyframeIndices, i);
					m.keyframeTicks = growInts(m.keyframeTicks, i);

					int timelineID = r.readVarInt();
					int bodyID = r.readVarInt();

					// The first id pair only gates the record: timelineID is checked against the
					// count just read and bodyID against the bodies list. When that check fails,
					// the second pair is not read from the stream.
					if (bodyID < 0 || bodyID >= bodies.size() || timelineID < 0 || timelineID >= count) {
						continue;
					}
					int timelineIndex = r.readVarInt();
					int bodyIndex = r.readVarInt();

					if (timelineIndex < 0 || timelineIndex >= m.timelineCount || bodyIndex < 0 || bodyIndex >= bodies.size()) {
						continue;
					}
					m.targetTimelines[i] = timelineIndex;
					m.targets[i] = (Body) bodies.elementAt(bodyIndex);
				}
				break;
			case 5:
				count = r.readVarInt();
				for (int i = 0; i < count; i++) {
					LinkConstraint licon = LinkConstraint.read(r, m, null);
					m.addLink(licon);
				}
				break;
			case 6:
				m.ground = ContactManager.read(r);
				break;
			case 7:
				m.gravity = r.readVec2();

				if (r.getVersion() > 2304) {
					m.linearDamping = r.readFixed();
					m.angularDamping = r.readFixed();
				} else {
					// Older formats store a single factor that keeps the velocities, turned into
					// the damping 4096 minus its value. solve reverses this with 4096 - damping, so
					// both paths end up in one representation.
					m.linearDamping = m.angularDamping = (4096 - r.readFixed());
				}
				if (r.getVersion() > 1792) {
					r.skipBlock();
				}
				break;
			case 8:
				count = r.readVarInt();

				for (int i = 0; i < count; i++) {
					CollisionQuery emitter = CollisionQuery.read(r, m, null);
					m.addEmitter(emitter);
				}
			}

			// Version high byte 1 has no block ids: blocks run in the fixed order 0, 1, 2, 3, 5 (4
			// is skipped), and reading stops after 5. Other versions read each next block id from
			// the stream, and -1 ends the loop.
			if ((version & 0xFF00) != 256) {
				block = r.readVarInt();
				continue;
			}
			if (++block == 4) {
				block++;
			}
			if (block > 5) {
				break;
			}
		}

		r.close();

		return m;
	}

	/**
	 * Deep-copies bodies first and builds nodeCopies indexed by the old body id. Joints, timeline
	 * targets, emitters and links are then rebound to the copies through that array, so this step
	 * must come before them.
	 */
	private Body[] copyStateFrom(Model model) {
		// Indexed by old id. addNode hands out ids 0 to nodeIdCounter - 1, so every source body id
		// fits; the copies get fresh ids in this model.
		Body[] nodeCopies = new Body[model.nodeIdCounter];

		for (int i = 0; i < model.nodeCount; i++) {
			Body node = model.nodes[i].copy();

			addNode(node);
			node.integrate(0);
			nodeCopies[model.nodes[i].id] = node;
		}

		for (int i = 0; i < model.jointCount; i++) {
			Joint2 joint = model.joints[i].copyWithBodies(nodeCopies);
			addJoint(joint);
		}

		for (int i = 0; i < model.timelineCount; i++) {
			addTimeline(new Timeline(model.timelines[i]));
		}

		for (int i = 0; i < model.targetCount; i++) {
			// A null target stays null, and solve skips it.
			Body node = model.targets[i] == null ? null : nodeCopies[model.targets[i].id];
			int index = model.targetTimelines[i];

			// The index is resolved against this model's timelines, which were copied in the same
			// order as the source's, so the indices line up.
			addTarget(node, timelines[index]);
			// Copied after addTarget, which zeroes these two slots.
			keyframeIndices[i] = model.keyframeIndices[i];
			keyframeTicks[i] = model.keyframeTicks[i];
		}

		int count = model.emitters.size();

		for (int i = 0; i < count; i++) {
			CollisionQuery emitter = (CollisionQuery) model.emitters.elementAt(i);
			emitter = emitter.copyWithBodies(nodeCopies);
			addEmitter(emitter);
		}

		for (int i = 0; i < model.extras.size(); i++) {
			Extension extra = ((Extension) model.extras.elementAt(i)).duplicate();
			addExtension(extra);
		}

		Vector liList = model.links.getLinks();
		int linkCount = liList.size();

		for (int i = 0; i < linkCount; i++) {
			LinkConstraint link = (LinkConstraint) liList.elementAt(i);

			link = link.copyWithBodies(nodeCopies);
			addLink(link);
		}
		ContactManager ground = model.ground;

		// Each ground pair is re-added with new Vec2 copies of its two points.
		for (int i = 0; i < ground.contactCount; i++) {
			this.ground.addPair(new Vec2(ground.contactPointsA[i]), new Vec2(ground.contactPointsB[i]),
					ground.contactTypes[i]);
		}

		return nodeCopies;
	}

	/**
	 * Grows the four parallel arrays together before writing slot targetCount. The timeline is
	 * matched by reference; if it is not in the list, the targetTimelines slot keeps its previous
	 * value.
	 */
	private void addTarget(Body node, Timeline timeline) {
		this.targets = growNodes(this.targets, this.targetCount);
		this.targetTimelines = growInts(this.targetTimelines, this.targetCount);
		this.keyframeIndices = growInts(this.keyframeIndices, this.targetCount);
		this.keyframeTicks = growInts(this.keyframeTicks, this.targetCount);
		this.targets[this.targetCount] = node;
		for (int i = 0; i < this.timelineCount; i++) {
			if (this.timelines[i] == timeline) {
				this.targetTimelines[this.targetCount] = i;
				break;
			}
		}
		this.keyframeIndices[this.targetCount] = 0;
		this.keyframeTicks[this.targetCount] = 0;
		this.targetCount++;
	}

	private void addExtension(Extension extra) {
		if (extra != null) {
			this.extras.addElement(extra);
		}
	}

	/**
	 * Null is ignored. Each insert adds the body's shape to shapes, re-sorts the whole list,
	 * refreshes firstNode and endNode, and then attaches the body at this model's precision.
	 */
	private void addNode(Body node) {
		if (node != null) {
			node.id = this.nodeIdCounter++;
			this.nodes = growNodes(this.nodes, this.nodeCount);
			this.nodes[this.nodeCount++] = node;
			this.shapes.add(node.shape);
			sortNodes();
			node.attach(this.precision);
		}
	}

	public final ContactManager getGround() {
		return this.ground;
	}

	private void addEmitter(CollisionQuery emitter) {
		if (emitter != null) {
			this.emitters.addElement(emitter);
		}
	}

	/**
	 * Returns the array unchanged while count is a valid index, and otherwise a copy 32 slots
	 * longer, so callers must store the result. With length 32 and count 32 it returns length 64.
	 * The other grow helpers follow the same rule.
	 */
	static final int[] growInts(int[] items, int count) {
		if (items.length <= count) {
			int[] newItems = new int[items.length + 32];

			System.arraycopy(items, 0, newItems, 0, items.length);
			return newItems;
		}
		return items;
	}

	static final short[] growShorts(short[] items, int count) {
		if (items.length <= count) {
			short[] newItems = new short[items.length + 32];

			System.arraycopy(items, 0, newItems, 0, items.length);
			return newItems;
		}
		return items;
	}

	private static Body[] growNodes(Body[] items, int count) {
		if (items.length <= count) {
			Body[] newItems = new Body[items.length + 32];

			System.arraycopy(items, 0, newItems, 0, items.length);
			return newItems;
		}
		return items;
	}

	static final Contact[] growContacts(Contact[] items, int count) {
		if (items.length <= count) {
			Contact[] newItems = new Contact[items.length + 32];

			System.arraycopy(items, 0, newItems, 0, items.length);
			return newItems;
		}
		return items;
	}

	static final Vec2[] growPoints(Vec2[] items, int count) {
		if (items.length <= count) {
			Vec2[] newItems = new Vec2[items.length + 32];

			System.arraycopy(items, 0, newItems, 0, items.length);
			return newItems;
		}
		return items;
	}

	/**
	 * Scans linearly because sorting moves bodies, so an id is not a position; returns null when
	 * no body has the id.
	 */
	public final Body findNodeById(int id) {
		int index = -1;
		for (int i = 0; i < this.nodeCount; i++) {
			if (this.nodes[i].id == id) {
				index = i;
				break;
			}
		}
		if (index < 0) {
			return null;
		}
		return this.nodes[index];
	}

	/**
	 * Null joints are dropped; otherwise the array grows by 32 when full before the joint is
	 * appended.
	 */
	private void addJoint(Joint2 joint) {
		if (joint != null) {
			Joint2[] current = this.joints;
			int count = this.jointCount;
			Joint2[] arr = current;
			if (current.length <= count) {
				current = new Joint2[arr.length + 32];
				System.arraycopy(arr, 0, current, 0, arr.length);
				arr = current;
			}
			this.joints = arr;
			this.joints[this.jointCount++] = joint;
		}
	}

	/**
	 * Null is dropped, so timelineCount can end below the count a file declares.
	 */
	private void addTimeline(Timeline timeline) {
		if (timeline != null) {
			Timeline[] current = this.timelines;
			int count = this.timelineCount;
			Timeline[] arr = current;
			if (current.length <= count) {
				current = new Timeline[arr.length + 32];
				System.arraycopy(arr, 0, current, 0, arr.length);
				arr = current;
			}
			this.timelines = arr;
			this.timelines[this.timelineCount++] = timeline;
		}
	}

	private void addLink(LinkConstraint link) {
		this.links.add(link);
	}

	public final int getPrecision() {
		return this.precision;
	}

	public final void setLinearDamping(int damping) {
		this.linearDamping = damping;
	}

	public final PolygonList getShapes() {
		return this.shapes;
	}

	/**
	 * Runs one simulation step in this order: timelines, gravity and integration, sort-and-sweep
	 * broadphase, contact preparation, emitter hits, warm start, iterative solve, position advance,
	 * then settle.
	 */
	public final void solve() {
		Body[] nodes = this.nodes;
		Joint2[] joints = this.joints;

		// Timelines run before integration, once for each non-null target, and receive the target
		// index.
		for (int i = 0; i < this.targetCount; i++) {
			Body node = this.targets[i];
			if (node != null) {
				Timeline timeline = this.timelines[this.targetTimelines[i]];

				timeline.apply(i, this);
			}
		}

		// Every body in range is integrated, but only dynamic, awake bodies get gravity.
		for (int i = this.firstNode; i < this.endNode; i++) {
			Body node = nodes[i];
			if (node.dynamic && node.awake) {
				node.applyGravity(this.gravity, this.precision);
			}
			node.integrate(this.precision);
		}
		// Previous contacts are dropped, so collectionStart is always 0 and every contact below is
		// new this step.
		for (int i = 0; i < this.contactCount; i++) {
			this.contacts[i] = null;
		}

		this.contactCount = 0;
		int collectionStart = this.contactCount;

		this.ground.reset();
		// Integration changed the bounds, so nodes are re-sorted by minX before the sweep relies
		// on that order.
		sortNodes();
		int aliveSweep = 0, sweepSize = 0;

		// Sort-and-sweep: each body is tested against the active list of earlier bodies, whose
		// minX is no larger. An active body whose maxX is below this body's minX cannot reach any
		// later body, whose minX is no smaller, so it is dropped.
		for (int i = this.firstNode; i < this.endNode; i++) {
			int nodeLeft = this.nodes[i].minX;

			this.ground.collectContacts(this, this.nodes[i]);
			for (int j = 0; j < sweepSize; j++) {
				if (this.activeNodes[j] != null) {
					if (this.activeNodes[j].maxX < nodeLeft) {
						aliveSweep--;
						this.activeNodes[j] = null;
					} else if (this.nodes[i].minY <= this.activeNodes[j].maxY
							&& this.activeNodes[j].minY <= this.nodes[i].maxY) {
						Body nodeA = this.nodes[i];
						Body nodeB = this.activeNodes[j];

						// A pair needs a dynamic side, two collidable bodies, and masks sharing no
						// bits. Masks 1 and 2 give 0 and may collide; masks 1 and 3 give 1 and are
						// skipped.
						if ((nodeA.dynamic || nodeB.dynamic) && (nodeA.collisionMask & nodeB.collisionMask) == 0
								&& nodeA.collidable && nodeB.collidable) {
							if ((!(nodeA.shape instanceof Cloth)) && (!(nodeB.shape instanceof Cloth))) {
								Contact contact;
								if ((contact = ContactFactory.create(nodeA, nodeB)) != null) {
									this.contacts = growContacts(this.contacts, this.contactCount);
									this.contacts[this.contactCount] = contact;
									this.contactCount += 1;
								}
							} else {
								// With a Cloth on either side, one contact is tried for each pair
								// of parts, and a non-cloth side counts as one part: a 3-part
								// cloth against a polygon makes 3 attempts.
								int countA = 0;
								int countB = 0;

								if (nodeA.shape instanceof Cloth) {
									countA = ((Cloth) nodeA.shape).partCount();
								} else {
									countA = 1;
								}

								if (nodeB.shape instanceof Cloth) {
									countB = ((Cloth) nodeB.shape).partCount();
								} else {
									countB = 1;
								}

								for (int m = 0; m < countA; m++) {
									for (int n = 0; n < countB; n++) {
										Contact contact;
										if ((contact = ContactFactory.create(nodeA, m, nodeB, n)) != null) {
											this.contacts = growContacts(this.contacts, this.contactCount);
											this.contacts[this.contactCount] = contact;
											this.contactCount += 1;
										}
									}
								}
							}
						}
					}
				}
			}
			this.activeNodes = growNodes(this.activeNodes, sweepSize);
			this.activeNodes[sweepSize++] = this.nodes[i];
			aliveSweep++;
			// Compacts when more than half the slots are null, e.g. sweepSize 9 with 4 alive,
			// since 9 > 8. Live entries from the end fill the leftmost holes and trailing nulls
			// are trimmed; order within the list does not affect the tests above.
			if (sweepSize > aliveSweep << 1) {
				int k = 0;
				int l = sweepSize;
				Body[] activeArray = this.activeNodes;

				for (l--; k < l; l--) {

					// Find leftmost null entry
					while ((activeArray[k] != null) && (k < l)) {
						k++;
					}
					while ((activeArray[l] == null) && (k < l)) {
						l--;

					}
					if (k < l) {
						activeArray[k] = activeArray[l];
						activeArray[l] = null;
					}
					if (activeArray[l] == null) {
						sweepSize = l;
					}
				}
				for (; (sweepSize > 0) && (activeArray[(sweepSize - 1)] == null); sweepSize--) {
				}
			}
		}
		this.ground.compactContacts();

		for (int i = this.firstNode; i < this.endNode; i++) {
			this.nodes[i].clearContacts();
		}

		this.ground.finishContacts();
		// Contacts are registered with both bodies only after clearContacts, and touching is reset
		// for each one.
		for (int i = collectionStart; i < this.contactCount; i++) {
			Contact contact = this.contacts[i];

			contact.touching = false;
			contact.bodyA.addContact(contact);
			contact.bodyB.addContact(contact);
		}

		// prepareAll runs once on the contacts alone and once with the ground manager.
		Contact.prepareAll(this.contacts, this.contactCount);
		Contact.prepareAll(this.contacts, this.contactCount, this.ground);
		// Every emitter receives the force before any emitter is tested for hits.
		for (int i = 0; i < this.emitters.size(); i++) {
			CollisionQuery emitter = (CollisionQuery) this.emitters.elementAt(i);

			emitter.applyForce(this.gravity, this.precision);
		}
		for (int i = 0; i < this.emitters.size(); i++) {
			CollisionQuery emitter = (CollisionQuery) this.emitters.elementAt(i);
			if (emitter.enabled) {
				int firstParticle = 0;

				for (int j = this.firstNode; j < this.endNode; j++) {
					while (firstParticle < emitter.particleCount) {
						// This cursor only moves forward, so it relies on both the nodes and the
						// emitter's posX being in increasing order.
						if ((emitter.lifetimes[firstParticle] <= 0) || (this.nodes[j].minX > emitter.posX[firstParticle])) {
							firstParticle++;
						} else {
							break;
						}
					}
					// Stops at the first live particle at or beyond the body's maxX; dead
					// particles are passed over without a test.
					for (int k = firstParticle; k < emitter.particleCount; k++) {
						if ((emitter.lifetimes[k] > 0) && (this.nodes[j].maxX <= emitter.posX[k])) {
							break;
						}
						if (emitter.lifetimes[k] > 0) {
							if ((this.nodes[j].minY < emitter.posY[k])
									&& (this.nodes[j].maxY > emitter.posY[k]) && (this.nodes[j].collidable)) {
								Vec2 hit = ContactFactory.create(this.nodes[j], emitter.posX[k],
										emitter.posY[k]);
								if (hit != null) {
									emitter.constrainParticle(hit, k);
								}
							}
						}
					}
				}
				this.ground.collide(emitter);
			}
		}

		// Contacts are warm-started and joints prepared before the iterations. Each pass then
		// solves all joints before all contacts.
		for (int i = 0; i < this.contactCount; i++) {
			this.contacts[i].warmStart(this.unitScale);
		}
		for (int i = 0; i < this.jointCount; i++) {
			this.joints[i].prepare(this.unitScale);
		}

		iterationIndex = 0;
		while (iterationIndex < this.solverIterations) {
			for (int i = 0; i < this.jointCount; i++) {
				this.joints[i].solve(this.unitScale);
			}
			for (int i = 0; i < this.contactCount; i++) {
				this.contacts[i].solveIteration();
			}
			iterationIndex++;
		}

		// Turns the damping back into the factors that keep the velocities, as read() encodes
		// them. A damping of 4096 gives zero.
		int linearFactor = (4096 - this.linearDamping), angularFactor = (4096 - this.angularDamping);

		for (int i = this.firstNode; i < this.endNode; i++) {
			Body node = this.nodes[i];

			// Damping is applied after advance, using the factors computed above.
			node.advance(this.precision);
			node.applyDamping(linearFactor, angularFactor);
		}

		for (int i = 0; i < this.contactCount; i++) {
			this.contacts[i].updatePosition(this.precision, this.unitScale);
		}

		// The loop only measures. maxError keeps the largest value seen over all passes, and the
		// loop ends early once that is below 32, otherwise after settleIterations passes.
		long maxError = 0L;
		for (iterationIndex = 0; iterationIndex < this.settleIterations; iterationIndex++) {
			for (int i = 0; i < this.contactCount; i++) {
				long overlap = this.contacts[i].maxError();

				maxError = maxError < overlap ? overlap : maxError;
			}
			if (maxError < 32L) {
				break;
			}
		}

		for (int i = this.firstNode; i < this.endNode; i++) {
			Body node = this.nodes[i];

			node.settle(this.precision);
		}

		for (int i = 0; i < this.emitters.size(); i++) {
			CollisionQuery emitter = (CollisionQuery) this.emitters.elementAt(i);

			emitter.step(this.precision);
		}
	}

	/**
	 * Removes -1 entries by moving the last live values into the earliest holes, so order is not
	 * kept, and returns the live count. [5, -1, 7, -1] with count 4 becomes [5, 7, -1, -1] and
	 * returns 2.
	 */
	static final int compactIndices(int[] indices, int count) {
		int size = count;
		for (int i = 0; i < count - 1; count--) {
			while ((indices[i] != -1) && (i < count - 1)) {
				i++;
			}
			while ((indices[(count - 1)] == -1) && (i < count - 1)) {
				count--;
			}
			if (i < count - 1) {
				indices[i] = indices[(count - 1)];
				indices[(count - 1)] = -1;
				size = count - 1;
			}
		}
		while (size > 0 && indices[size - 1] == -1) {
			size--;
		}
		return size;
	}

	/**
	 * Insertion sort by minX, which is stable and cheap when bodies barely moved since the last
	 * call. firstNode becomes the first body with maxX above minCoord, or 0 if there is none.
	 * endNode becomes one past the last body with minX below maxCoord, or stays nodeCount if there
	 * is none.
	 */
	private final void sortNodes() {
		for (int i = 1; i < this.nodeCount; i++) {
			Body b = this.nodes[i];

			int j = i - 1;
			while ((j >= 0) && (this.nodes[j].minX > b.minX)) {
				this.nodes[(j + 1)] = this.nodes[j];
				j--;
			}
			this.nodes[(j + 1)] = b;
		}

		this.firstNode = -1;
		this.endNode = this.nodeCount;
		for (int i = 0; i < this.nodeCount; i++) {
			if ((this.firstNode < 0) && (this.nodes[i].maxX > this.minCoord)) {
				this.firstNode = i;
			}
			if (this.nodes[i].minX < this.maxCoord) {
				this.endNode = (i + 1);
			}
		}
		if (this.firstNode < 0) {
			this.firstNode = 0;
		}
	}

	public final int getNodeCount() {
		return this.nodeCount;
	}

	/**
	 * Returns the backing array, which can be longer than getNodeCount and can hold null past that
	 * count.
	 */
	public final Body[] getNodes() {
		return this.nodes;
	}

	public final Joint2[] getJoints() {
		return this.joints;
	}
}
