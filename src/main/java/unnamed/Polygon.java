package unnamed;

import java.util.Vector;

/**
 * A convex polygon that can be attached to Bodies and manages its own mass settings.
 */
public class Polygon {

    protected Vec2[] vertices; // List of the vertices of the shape (up to 12)
    int[] pairs; // List with pairs of vertex indices; used to calculate the axes
    int pairCount = 0; // If not zero, indicates how many indices in pairs are used to calculate the Polygon's normals

    private int maxRadius; // Maximum distance from the center of the polygon
    int radius; // Maximum distance from the center in fixed-point coordinates
    private int minSpan; // Minimum distance from parallel sides in fixed-point coordinates
    // Maximum of all distances between arbitrary parallel sides in the shape; used
                      // in collision detection
    int maxSpan;

    long area = 0L; // The area of the polygon
    protected int elasticity = 0;
    protected int friction = 1024; // The polygon's friction with what it touches
    int scale = 4096; // The value last passed to setScale
    long invMass = 16777216L; // The inverse of the calculated mass of the Polygon
    long inertia = 4096L; // The moment of inertia of the Polygon
    long invInertia = 16777216L;

    int index = -1; // The Polygon's index in its PolygonList

    protected Vec2 centroid = new Vec2(); // A Vec2 set to the center of mass of this Polygon

    /**
     * Reads an object of this class from a file with a given binary reader.
     *
     * @param input The BitReader to read the Polygon from.
     * @param extension An Extension object; not used by this method.
     * @return A Polygon with the given settings.
     */
    public static Polygon read (BitReader input, Extension extension) {

        // The version gates which optional fields follow, so the reads below must keep this order.
        int version1 = input.readShort();

        // Older versions store an extra value that is skipped
        if (version1 <= 512) {

            input.readInt();

        }

        int vertexTotal = input.readInt();
        Vec2[] vertices = new Vec2[vertexTotal];

        for (int i = 0; i < vertexTotal; i++) {
            vertices[i] = input.readVec2();
        }

        Polygon polygon = new Polygon(vertices);
        polygon.elasticity = input.readFixed();
        polygon.friction = input.readFixed();

        // Older files carry no scale, and the value from the constructor, 4096, stays in place.
        if (version1 >= 1280) {
            polygon.setScale(input.readFixed());
        }

        int version2 = input.readShort();

        // Newer versions append a section this reader does not use; it is skipped so the stream
        // stays aligned for the next object.
        if (version2 > 1536) {
            input.skipBlock();
        }

        return polygon;

    }

    /**
     * Creates a new Polygon from a list of Vec2s, recalculates the inertia and initializes the new
     * Polygon. The first and last points should be distinct.
     *
     * @param vertices A list of at most 12 vertices
     */
    public Polygon (Vec2[] vertices) {

        // Polygons with more than 12 vertices are left uninitialized
        if (vertices.length > 12) {
            // Such a Polygon keeps null vertices, so later methods that read them will fail.
            return;
        }

        this.vertices = vertices;
        initialize();
        // setScale runs after initialize because it needs the area that initialize computed; a
        // zero area leaves the inverse mass at zero.
        setScale(4096);

    }

    /**
     * Creates a new Polygon with no vertices.
     */
    protected Polygon () {

    }

    /**
     * Calculates the parameters of this Polygon: the mass and inertia from the density (assumed to
     * be homogenous), the normals between each vertex (for collisions), the vertex furthest
     * from the center (or origin), and the maximum span of the body (for collissions).
     */
    protected final void initialize () {

        buildPairs();

        // Calculate the distance of the farthest vertex from the center
        this.maxRadius = 0;
        for (int i = 0; i < vertices.length; i++) {
            // Comparing squared lengths avoids a square root for vertices that are not farther
            // out.
            if (vertices[i].lengthSquared() > maxRadius * maxRadius) {
                maxRadius = vertices[i].length() >> 12;
            }
        }

        // Convert the maximum distance to fixed-point coordinates
        radius = maxRadius << 12;

        this.computeMass();

        // Both spans start at the diameter, so for a single vertex with no axes they stay at twice
        // the radius.
        minSpan = maxSpan = radius << 1;

        // Stopping at the first -1 skips unused slots that buildPairs filled with -1.
        for (int i = 0; i < pairs.length && pairs[i] >= 0; i += 2) {

            Vec2 axis = new Vec2(vertices[pairs[i]]);
            axis.subtract(vertices[pairs[i + 1]]);
            axis.normalize();

            // The cross product with the edge direction projects each vertex onto the edge's
            // normal.
            long max = (((long)vertices[0].x * axis.y) - ((long)vertices[0].y * axis.x)) >> 12;
            long min = max;
            long proj = 0;

            // Find the minimum and maximum projections onto this axis
            for (int j = 1; j < vertices.length; j++) {

                proj = (((long)vertices[j].x * axis.y) - ((long)vertices[j].y * axis.x)) >> 12;

                // The else-if is fine because min and max both start at the first projection, so
                // one value cannot be a new minimum and a new maximum at once.
                if (proj < min) {
                    min = proj;
                } else if (proj > max) {
                    max = proj;
                }

            }

            if (maxSpan < max - min) {
                maxSpan = (int)(max - min);
            }

            if (minSpan > max - min) {
                minSpan = (int)(max - min);
            }

        }

    }

    /**
     * Returns the radius of this non-circular polygon.
     *
     * @returns A value in fixed-point coordinates that describes the maximum distance
     *          between the center and any vertex.
     */
    public final int getRadius () {
        return this.radius;
    }

    /**
     * Collects the vertex index pairs of the edges whose directions are not parallel to an
     * earlier edge; these give the Polygon's axes.
     */
    void buildPairs () {

        if (vertices.length == 1) {
            pairs = new int[0];
            pairCount = 0;
            return;
        }

        // With one slot pair per edge the array can never overflow, whatever the input.
        pairs = new int[vertices.length << 1]; // Maximum number of indices possible, two per vertex
        Vec2 normal;
        Vector normals = new Vector();
        int previous = vertices.length - 1;
        boolean contains;
        long dot;

        for (int i = 0; i < vertices.length; i++) {

            normal = new Vec2(vertices[i]);
            normal.subtract(vertices[previous]);
            normal.normalize();
            contains = true;

            for (int j = 0; j < normals.size(); j++) {

                Vec2 existing = (Vec2)normals.elementAt(j);
                dot = (((long)normal.x * existing.x) + ((long)normal.y * existing.y)) >> 12;

                // The dot product is in 4096 units, so 4088 means about 0.998: edges that are
                // nearly parallel or antiparallel share one axis and are added once.
                if (Math.abs(dot) > 4088) {
                    contains = false;
                    break;
                }

            }

            if (contains) {
                pairs[normals.size() << 1] = i;
                pairs[(normals.size() << 1) + 1] = previous;
                normals.addElement(normal);
            }

            previous = i;

        }

        // pairCount counts indices, not pairs: 3 distinct axes give 6.
        pairCount = normals.size() << 1;

        // Fill the array with negative numbers
        for (int i = normals.size() << 1; i < pairs.length; i++) {
            pairs[i] = -1;
        }

    }

    /**
     * Sets the world-relative static density multiplier for this Polygon, used to calculate its mass.
     *
     * @param mass An integer in fixed-point coordinates that represents how much the Polygon
     *        weighs in relation to the rest of the objects in the World; 4096 means 1 for
     *        all Polygons
     */
    public final void setScale (int mass) {

        // Some Polygons might have no area that could be used to calculate mass; they both have no
        // inertia and an infinite mass
        if (area == 0) {
            // A zero area keeps the scale unchanged and makes the Polygon immovable, with zero
            // inverse mass and zero inverse inertia.
            inertia = 16777217L;
            invMass = 0;
            invInertia = 0;
            return;
        }

        this.scale = mass;
        // 68719476736 is 2^36, so this gives 2^24 / scale in fixed point: 4096 gives 16777216,
        // which is 4096.0.
        invMass = 68719476736L / mass;
        this.computeMass();

    }

    /**
     * Calculates the Polygon's properties based on the object's density and vertices, using the
     * conventional physics of convex shapes.
     */
    void computeMass () {

        area = 0;
        inertia = 0;

        // A single vertex is treated as a circle with the Polygon's radius
        if (vertices.length == 1) {

            // A circle area of pi r^2 in 2^24 units; the radius squared is shifted down before the
            // multiply to keep it in range.
            area = (52707178L * ((int)(((long)radius * radius) >> 24))) >> 12;
            inertia = (int)(((long)(scale / 2) * radius * radius) >> 24);

        } else if (vertices.length > 2) {

            long delta = 0;
            long partial = 0;
            Vec2 current, next;

            // Calculate the area and moment of inertia for this shape
            for (int i = 0; i < vertices.length; i++) {

                long x1, y1, x2, y2;

                current = vertices[i];
                // Wrapping to index 0 closes the polygon, so the last edge is counted too.
                next = vertices[(i + 1 >= vertices.length) ? 0 : i + 1];

                // Calculate the cross product of the next and the current vertex
                delta = (((long)next.x * current.y) - ((long)next.y * current.x)) >> 12;
                // Calculate the area
                area += delta / 2;

                x1 = current.x;
                y1 = current.y;
                x2 = next.x;
                y2 = next.y;

                // Calculate this edge's contribution to the moment of inertia
                partial = (long)(int)((((x1 * x1) + (x2 * x1) + (x2 * x2)) / 12) >> 12)
                        + (int)((((y1 * y1) + (y2 * y1) + (y2 * y2)) / 12) >> 12);

                inertia += (delta * partial) >> 12;

            }

            // Divide by the area and apply the scale
            inertia = ((inertia << 12) / area * scale) >> 12;

        }

        // If the area is greater than zero, find the center of mass
        if (area > 0) {

            long accumulatorX = 0, accumulatorY = 0;
            long centroidX = 0, centroidY = 0;
            Vec2 current, next;
            long delta;

            // Use the offset to determine the center
            for (int i = 0, j = vertices.length - 1; i < vertices.length; i++) {

                next = vertices[i];
                current = vertices[j];

                delta = (((long)next.x * current.y) - ((long)next.y * current.x)) >> 12;
                accumulatorX += (delta * (next.x + current.x)) >> 12;
                accumulatorY += (delta * (next.y + current.y)) >> 12;

                j = i;

            }

            // Divide by 6 times the area
            centroidX = (accumulatorX << 12) / (6 * area);
            centroidY = (accumulatorY << 12) / (6 * area);
            centroid.set((int)centroidX, (int)centroidY);

        } else {
            centroid.set(0, 0);
        }

        // Increase the inertia if the center is offset
        inertia += ((long)scale * centroid.getY()) >> 12;

        // A zero inertia gets the largest int as its inverse, not a division by zero.
        if (inertia == 0) {
            invInertia = 2147483647L;
        } else {
            invInertia = 68719476736L / inertia;
        }

    }

    /**
     * Applies a transformation matrix to all the vectors of this Polygon and stores the results
     * in a list that mirrors this Polygon's vertex list.
     * @param offset The position of the Body that owns this Polygon
     * @param rotation The rotation matrix of the Body that owns this Polygon
     * @param transformed A Vec2 array in which to save the transformed collision points. It's
     *        best to create this Array only once and update it every time this method is called.
     *        The number of points stored is equal to the number of vertices in this Polygon
     */
    protected final void transform (Vec2 offset, Matrix2 rotation, Vec2[] transformed) {

        // An array that is too small is left unchanged and no error is raised.
        if (transformed.length < vertices.length) {
            return;
        }

        for (int i = 0; i < vertices.length; i++) {

            rotation.transformInto(vertices[i], transformed[i]);
            transformed[i].x += offset.x;
            transformed[i].y += offset.y;

        }

    }

}
