package unnamed;

/**
 * Finds where shapes touch. A piece is a Polygon, or one part of a Cloth; a piece of one vertex
 * is a circle of the shape's radius about the body's position, a piece of two vertices a segment.
 * A contact's points lie midway between the two surfaces. Pieces touch when their gap is within
 * what the bodies may move in the step (Body.sweep), so that fast bodies are caught before they
 * pass through.
 * <p>
 * Ground segments run from ContactManager's point A to point B (A left of B). Type 0 holds
 * bodies on both sides; type 1 only on the side of (d.y, -d.x), d = B - A (above, on screen),
 * type 2 only on the other side. Bodies and particles coming from the open side pass through.
 */
public final class ContactFactory {
	/**
	 * Pieces and results are held in static fields, so the class runs one test at a time.
	 */
	private static final Piece pieceA = new Piece(), pieceB = new Piece();
	private static final Vec2[] segment = { new Vec2(), new Vec2() };
	/**
	 * A segment's only pair is vertices 0 and 1.
	 */
	private static final int[] segmentAxis = { 0, 1 };

	/** The result of a test: normal (A to B), points, separations. */
	private static final Vec2 normal = new Vec2();
	private static int count;
	private static final int[] pointX = new int[2], pointY = new int[2], gap = new int[2];

	private static final Vec2 axis = new Vec2(), edge = new Vec2(), scratch = new Vec2(), push = new Vec2();
	private static final int[] clipX = new int[2], clipY = new int[2];

	private ContactFactory() {
	}

	/** A piece of a shape in world coordinates. */
	private static final class Piece {
		Vec2[] v;
		int from, n, radius, pairFrom, pairTo;
		int[] pairs;
		Vec2 center = new Vec2();

		/** Takes part `part` of body's shape; false when it has no vertices. */
		boolean set(Body body, int part) {
			Polygon shape = body.shape;
			this.v = body.vertices;
			this.pairs = shape.pairs;
			if (shape instanceof Cloth) {
				Cloth cloth = (Cloth) shape;
				this.from = cloth.partOffsets[part];
				this.n = cloth.partOffsets[part + 1] - this.from;
				// partIndexStarts counts pairs of two entries. A part starting at pair 3 begins at
				// entry 6.
				this.pairFrom = cloth.partIndexStarts[part] << 1;
				this.pairTo = cloth.partIndexStarts[part + 1] << 1;
				this.radius = cloth.parts[part].radius;
			} else {
				this.from = 0;
				this.n = this.v.length;
				this.pairFrom = 0;
				this.pairTo = shape.pairCount;
				this.radius = shape.radius;
			}
			// A one-vertex piece is centred on the body's position, not on the vertex.
			if (this.n == 1) {
				this.center.copyFrom(body.position);
			} else if (this.n > 1) {
				long x = 0, y = 0;
				for (int i = 0; i < this.n; i++) {
					x += this.v[this.from + i].x;
					y += this.v[this.from + i].y;
				}
				// The centre is the vertex mean; edgeNormal uses it to tell outward from inward.
				this.center.set((int) (x / this.n), (int) (y / this.n));
			}
			return this.n > 0;
		}

		void setSegment(Vec2 a, Vec2 b) {
			segment[0].copyFrom(a);
			segment[1].copyFrom(b);
			this.v = segment;
			this.from = 0;
			this.n = 2;
			this.pairs = segmentAxis;
			this.pairFrom = 0;
			this.pairTo = 2;
			this.radius = 0;
			// Halving before adding keeps the sum within int range.
			this.center.set((a.x >> 1) + (b.x >> 1), (a.y >> 1) + (b.y >> 1));
		}

		Vec2 vertex(int i) {
			// The index wraps, so edge n - 1 closes back to vertex 0.
			return this.v[this.from + (i % this.n)];
		}

		/**
		 * out = the unit normal of edge i (vertex i to i + 1), pointing out of the piece; a
		 * segment has no inside, so there it points towards toward.
		 */
		void edgeNormal(int i, Vec2 toward, Vec2 out) {
			Vec2 a = vertex(i), b = vertex(i + 1);
			out.set(a.y - b.y, b.x - a.x);
			out.normalize();
			Vec2 inside = this.n > 2 ? this.center : toward;
			// For a polygon the normal is flipped when it points at the centre. For a segment the
			// factor -1 turns the test so the normal ends up pointing at toward.
			if (((long) (a.x - inside.x) * out.x + (long) (a.y - inside.y) * out.y) * (this.n > 2 ? 1 : -1) < 0) {
				out.set(-out.x, -out.y);
			}
		}
	}

	public static Contact create(Body a, Body b) {
		return create(a, 0, b, 0);
	}

	/** Part m of a against part n of b (a shape that is not a Cloth is part 0). */
	public static Contact create(Body a, int m, Body b, int n) {
		// the contact of the last step between these parts, kept with its sides and impulses
		Contact contact = null;
		// Only a's list is searched, and the last match is kept.
		for (int i = 0; i < a.contactCount; i++) {
			Contact c = a.contacts[i];
			if (c.manager == null && (c.bodyA == a && c.indexA == m && c.bodyB == b && c.indexB == n
					|| c.bodyA == b && c.indexA == n && c.bodyB == a && c.indexB == m)) {
				contact = c;
			}
		}
		// The swap keeps the reused contact's A and B, so its normal and kept impulses keep their
		// sign.
		if (contact != null && contact.bodyA == b) {
			Body body = a;
			a = b;
			b = body;
			int part = m;
			m = n;
			n = part;
		}
		// The margin is how far both bodies may move in the step, plus SLOP.
		if (!pieceA.set(a, m) || !pieceB.set(b, n) || !collide(pieceA, pieceB, a.sweep + b.sweep + Contact.SLOP)) {
			return null;
		}
		if (contact == null) {
			contact = obtain();
			contact.set(a, m, b, n, null);
		}
		contact.setPoints(normal, count, pointX, pointY, gap);
		return contact;
	}

	public static Contact createContact(Body body, ContactManager manager, int pair) {
		return createPartContact(body, 0, manager, pair);
	}

	/** Part `part` of body against ground segment `pair`, reusing the contact of the last step. */
	public static Contact createPartContact(Body body, int part, ContactManager manager, int pair) {
		pieceA.setSegment(manager.getPointA(pair), manager.getPointB(pair));
		if (!pieceB.set(body, part) || !collide(pieceA, pieceB, body.sweep + Contact.SLOP)) {
			return null;
		}
		int type = manager.contactTypes[pair];
		// The normal must point into the side that holds bodies, and the body's position must lie
		// on that side.
		if (type != 0) {
			// the side that holds bodies
			solidNormal(type, axis);
			scratch.setDifference(body.position, segment[0]);
			if ((long) normal.x * axis.x + (long) normal.y * axis.y <= 0
					|| (long) scratch.x * axis.x + (long) scratch.y * axis.y <= 0) {
				return null;
			}
		}
		Contact contact = manager.findContact(body, part, pair);
		if (contact == null) {
			contact = obtain();
			// The ground's body is A and the segment index is indexA.
			contact.set(manager.getBody(), pair, body, part, manager);
			manager.addContact(contact);
		}
		contact.alive = true;
		contact.setPoints(normal, count, pointX, pointY, gap);
		return contact;
	}

	/** out = the unit normal of the segment in `segment` on the side a one-sided type holds. */
	private static void solidNormal(int type, Vec2 out) {
		// The side of (d.y, -d.x). A = (0, 0) and B = (4096, 0) give (0, -4096), which points up
		// the screen.
		out.set(segment[1].y - segment[0].y, segment[0].x - segment[1].x);
		out.normalize();
		if (type == 2) {
			out.set(-out.x, -out.y);
		}
	}

	private static Contact obtain() {
		if (Model.poolCount > 0) {
			// The pool is taken from its top, and the slot is cleared.
			Contact contact = Model.contactPool[--Model.poolCount];
			Model.contactPool[Model.poolCount] = null;
			return contact;
		}
		return new Contact();
	}

	private static boolean collide(Piece a, Piece b, int margin) {
		if (a.n == 1 && b.n == 1) {
			return circles(a, b, margin);
		}
		if (b.n == 1) {
			return polygonCircle(a, b, margin);
		}
		if (a.n == 1) {
			// A circle against a polygon is tested the other way round, and the normal is turned
			// back to point from a to b.
			if (!polygonCircle(b, a, margin)) {
				return false;
			}
			normal.set(-normal.x, -normal.y);
			return true;
		}
		return polygons(a, b, margin);
	}

	private static boolean circles(Piece a, Piece b, int margin) {
		scratch.setDifference(b.center, a.center);
		int dist = scratch.length();
		int sep = dist - a.radius - b.radius;
		if (sep > margin) {
			return false;
		}
		// Coincident centres have no direction, so a fixed one is used.
		if (dist == 0) {
			normal.set(0, 4096);
		} else {
			normal.copyFrom(scratch);
			normal.setLength(dist);
		}
		// a's surface plus half the gap puts the point midway. Radius 4096 and sep 1024 give 4608
		// from a's centre.
		setPoint(a.center.x + (int) ((long) normal.x * (a.radius + (sep >> 1)) >> 12),
				a.center.y + (int) ((long) normal.y * (a.radius + (sep >> 1)) >> 12), sep);
		return true;
	}

	/** The one point found: midway between the surfaces. */
	private static void setPoint(int x, int y, int sep) {
		count = 1;
		pointX[0] = x;
		pointY[0] = y;
		gap[0] = sep;
	}

	/** Polygon (or segment) p against circle c; the normal points from p to c. */
	private static boolean polygonCircle(Piece p, Piece c, int margin) {
		// The edge with the largest distance to the centre gives the shallowest axis.
		int best = Integer.MIN_VALUE, bestEdge = 0;
		for (int i = 0; i < p.n; i++) {
			p.edgeNormal(i, c.center, edge);
			Vec2 v = p.vertex(i);
			int s = (int) (((long) (c.center.x - v.x) * edge.x + (long) (c.center.y - v.y) * edge.y) >> 12);
			if (s > best) {
				best = s;
				bestEdge = i;
				axis.copyFrom(edge);
			}
		}
		if (best - c.radius > margin) {
			return false;
		}
		Vec2 v1 = p.vertex(bestEdge), v2 = p.vertex(bestEdge + 1);
		int sep = best - c.radius;
		normal.copyFrom(axis);
		if (best > 0) {
			// outside: the nearest point may be a corner
			Vec2 corner = null;
			// The centre lies beyond v1 along the edge, so the nearest point is that corner. The
			// next test does the same for v2.
			if ((long) (c.center.x - v1.x) * (v2.x - v1.x) + (long) (c.center.y - v1.y) * (v2.y - v1.y) <= 0) {
				corner = v1;
			} else if ((long) (c.center.x - v2.x) * (v1.x - v2.x) + (long) (c.center.y - v2.y) * (v1.y - v2.y) <= 0) {
				corner = v2;
			}
			if (corner != null) {
				normal.setDifference(c.center, corner);
				int dist = normal.length();
				sep = dist - c.radius;
				// A centre on the corner gives no normal, and no contact is reported.
				if (sep > margin || dist == 0) {
					return false;
				}
				normal.setLength(dist);
			}
		}
		// The point is stepped back from the circle's centre by its radius plus half the gap.
		setPoint(c.center.x - (int) ((long) normal.x * (c.radius + (sep >> 1)) >> 12),
				c.center.y - (int) ((long) normal.y * (c.radius + (sep >> 1)) >> 12), sep);
		return true;
	}

	/** min and max of the projections of p's vertices on axis; returned as {min, max}. */
	private static long project(Piece p, Vec2 ax) {
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int i = 0; i < p.n; i++) {
			Vec2 v = p.vertex(i);
			int d = (int) (((long) v.x * ax.x + (long) v.y * ax.y) >> 12);
			min = Math.min(min, d);
			max = Math.max(max, d);
		}
		// min goes in the high half and max in the low half, masked against sign extension: min
		// -1, max 5 give 0xFFFFFFFF00000005.
		return ((long) min << 32) | (max & 0xFFFFFFFFL);
	}

	/** Separating axes over both pieces' pairs, then the incident edge clipped by the reference edge. */
	private static boolean polygons(Piece a, Piece b, int margin) {
		int best = Integer.MIN_VALUE;
		boolean referenceA = true;
		for (int k = 0; k < 2; k++) {
			Piece p = k == 0 ? a : b;
			for (int i = p.pairFrom; i + 1 < p.pairTo; i += 2) {
				Vec2 v0 = p.v[p.pairs[i]], v1 = p.v[p.pairs[i + 1]];
				edge.set(v0.y - v1.y, v1.x - v0.x);
				edge.normalize();
				// A pair of coincident vertices gives no axis and is skipped.
				if (edge.x == 0 && edge.y == 0) {
					continue;
				}
				long ra = project(a, edge), rb = project(b, edge);
				int minA = (int) (ra >> 32), maxA = (int) ra, minB = (int) (rb >> 32), maxB = (int) rb;
				// The gap along the axis: A over [0, 100] and B over [150, 300] give 50. A
				// negative value is an overlap.
				int s = Math.max(minB - maxA, minA - maxB);
				// One axis with a gap beyond the margin means no contact.
				if (s > margin) {
					return false;
				}
				// B's faces must be clearly better to take over, which keeps the choice steady
				if (k == 0 ? s > best : s > best + 128) {
					best = s;
					referenceA = k == 0;
					normal.copyFrom(edge);
					// The normal is turned to point from a toward b.
					if (minB - maxA < minA - maxB) {
						normal.set(-normal.x, -normal.y);
					}
				}
			}
		}
		// No usable axis means no contact.
		if (best == Integer.MIN_VALUE) {
			return false;
		}
		Piece ref = referenceA ? a : b, inc = referenceA ? b : a;
		// the reference normal points out of ref towards inc
		if (!referenceA) {
			normal.set(-normal.x, -normal.y);
		}
		int refEdge = 0, incEdge = 0;
		long most = Long.MIN_VALUE, least = Long.MAX_VALUE;
		// The reference edge faces along the normal most; the incident edge, below, faces against
		// it most.
		for (int i = 0; i < ref.n; i++) {
			ref.edgeNormal(i, inc.center, edge);
			long d = (long) edge.x * normal.x + (long) edge.y * normal.y;
			if (d > most) {
				most = d;
				refEdge = i;
				axis.copyFrom(edge);
			}
		}
		for (int i = 0; i < inc.n; i++) {
			inc.edgeNormal(i, ref.center, edge);
			long d = (long) edge.x * normal.x + (long) edge.y * normal.y;
			if (d < least) {
				least = d;
				incEdge = i;
			}
		}
		Vec2 v1 = ref.vertex(refEdge), v2 = ref.vertex(refEdge + 1);
		clipX[0] = inc.vertex(incEdge).x;
		clipY[0] = inc.vertex(incEdge).y;
		clipX[1] = inc.vertex(incEdge + 1).x;
		clipY[1] = inc.vertex(incEdge + 1).y;
		edge.set(v2.x - v1.x, v2.y - v1.y);
		edge.normalize();
		// The incident edge is cut to the strip between v1 and v2, measured along the reference
		// edge.
		if (!clip(v1, edge, 1) || !clip(v2, edge, -1)) {
			return false;
		}
		count = 0;
		for (int i = 0; i < 2; i++) {
			// The depth along the reference normal. Points beyond the margin are dropped, and kept
			// ones move back half the gap to lie midway.
			int s = (int) (((long) (clipX[i] - v1.x) * axis.x + (long) (clipY[i] - v1.y) * axis.y) >> 12);
			if (s <= margin) {
				pointX[count] = clipX[i] - (int) ((long) axis.x * (s >> 1) >> 12);
				pointY[count] = clipY[i] - (int) ((long) axis.y * (s >> 1) >> 12);
				gap[count++] = s;
			}
		}
		// The reference face's normal, turned to point from a to b when b holds the reference.
		normal.copyFrom(axis);
		if (!referenceA) {
			normal.set(-normal.x, -normal.y);
		}
		return count > 0;
	}

	/** Keeps the part of the clip segment with (p - origin) . dir * side >= 0. */
	private static boolean clip(Vec2 origin, Vec2 dir, int side) {
		long d0 = (((long) (clipX[0] - origin.x) * dir.x + (long) (clipY[0] - origin.y) * dir.y) >> 12) * side;
		long d1 = (((long) (clipX[1] - origin.x) * dir.x + (long) (clipY[1] - origin.y) * dir.y) >> 12) * side;
		if (d0 < 0 && d1 < 0) {
			return false;
		}
		// The end behind the line moves to the crossing. d0 = -1 and d1 = 3 move end 0 a quarter
		// of the way to end 1.
		int k = d0 < 0 ? 0 : d1 < 0 ? 1 : -1;
		if (k >= 0) {
			long dk = k == 0 ? d0 : d1;
			int o = 1 - k;
			clipX[k] += (int) ((long) (clipX[o] - clipX[k]) * dk / (dk - (k == 0 ? d1 : d0)));
			clipY[k] += (int) ((long) (clipY[o] - clipY[k]) * dk / (dk - (k == 0 ? d1 : d0)));
		}
		return true;
	}

	/**
	 * The push that takes point (x, y) out of body: the vector from the nearest point of its
	 * surface to (x, y), or null when the point is outside. The vector is reused by the next call.
	 */
	public static Vec2 create(Body body, int x, int y) {
		// Parts are tried in order, and the first one holding the point decides.
		int parts = body.shape instanceof Cloth ? ((Cloth) body.shape).partCount() : 1;
		scratch.set(x, y);
		for (int m = 0; m < parts; m++) {
			if (!pieceA.set(body, m)) {
				continue;
			}
			if (pieceA.n == 1) {
				push.setDifference(scratch, pieceA.center);
				int dist = push.length();
				if (dist < pieceA.radius) {
					if (dist == 0) {
						// A point exactly at the centre is pushed along -y by the radius.
						push.set(0, -pieceA.radius);
					} else {
						push.setLength(dist);
						// dist - radius is negative inside. Radius 4096 and dist 1024 give -3072
						// along the outward direction.
						push.scale(dist - pieceA.radius);
					}
					return push;
				}
			} else if (pieceA.n > 2) {
				int best = Integer.MIN_VALUE;
				for (int i = 0; i < pieceA.n; i++) {
					pieceA.edgeNormal(i, null, edge);
					Vec2 v = pieceA.vertex(i);
					int s = (int) (((long) (x - v.x) * edge.x + (long) (y - v.y) * edge.y) >> 12);
					if (s > best) {
						best = s;
						push.copyFrom(edge);
					}
				}
				// best < 0 means inside every edge, and best is the depth at the shallowest edge.
				if (best < 0) {
					push.scale(best);
					return push;
				}
			}
		}
		return null;
	}

	/**
	 * Where the path of a particle from (x2, y2) to (x1, y1) crosses ground segment pair: the push
	 * that puts (x1, y1) back just before the segment, or null when it does not cross (or comes
	 * from the open side of a one-sided segment). The vector is reused by the next call.
	 */
	public static Vec2 intersectSegment(ContactManager manager, int pair, int x1, int y1, int x2, int y2) {
		Vec2 a = manager.getPointA(pair), b = manager.getPointB(pair);
		segment[0].copyFrom(a);
		segment[1].copyFrom(b);
		// The normal of type 1 serves only as a reference side for the signs below.
		solidNormal(1, axis);
		long before = ((long) (x2 - a.x) * axis.x + (long) (y2 - a.y) * axis.y) >> 12;
		long after = ((long) (x1 - a.x) * axis.x + (long) (y1 - a.y) * axis.y) >> 12;
		// The path must reach or cross the line from one side. A start on the line never counts.
		if (!(before > 0 && after <= 0 || before < 0 && after >= 0)) {
			return null;
		}
		int type = manager.contactTypes[pair];
		// Coming from the open side of a one-sided segment, the particle passes through.
		if (type == 1 && before < 0 || type == 2 && before > 0) {
			return null;
		}
		// the crossing must lie between the segment's ends
		long cx = x2 + (x1 - x2) * before / (before - after) - a.x;
		long cy = y2 + (y1 - y2) * before / (before - after) - a.y;
		long dx = b.x - a.x, dy = b.y - a.y;
		long along = cx * dx + cy * dy;
		// along between 0 and |d|² means the crossing lies between A and B.
		if (along < 0 || along > dx * dx + dy * dy) {
			return null;
		}
		// The axis is turned to the side the particle came from, and after is turned with it.
		if (before < 0) {
			axis.set(-axis.x, -axis.y);
			after = -after;
		}
		push.copyFrom(axis);
		// The size is the depth past the line plus 16 (1/256 of a unit), so the point ends a
		// little short of it.
		push.scale(after - 16);
		return push;
	}
}
