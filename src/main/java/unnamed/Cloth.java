/*
 * Builds one polygon from several polygons that were read earlier. Their vertex arrays are joined
 * into one, and per-part start offsets are kept so each part's pair indices can be shifted into
 * the joined array. Area and inertia are summed from the parts. read builds a Cloth from a list of
 * part indices in the stream.
 */
package unnamed;

import java.util.Vector;

public final class Cloth extends Polygon {

    protected Polygon[] parts;
    protected int[] partOffsets;
    /**
     * Start of each part within pairs, counted in pairs of two ints, with a final entry marking
     * the end.
     */
    protected int[] partIndexStarts;

    private Cloth(Vector vector) {


        // partOffsets has one more entry than parts and ends with the total vertex count. Example:
        // parts of 4 and 3 vertices give offsets 0, 4, 7.
        this.parts = new Polygon[vector.size()];
        this.partOffsets = new int[vector.size() + 1];
        this.partIndexStarts = new int[vector.size() + 1];
        int vertexCount = 0;
        int totalScale = 0;
        for (int i = 0; i < vector.size(); ++i) {
            this.parts[i] = (Polygon) vector.elementAt(i);
            this.partOffsets[i] = vertexCount;
            vertexCount += this.parts[i].vertices.length;
            totalScale += this.parts[i].scale;
        }
        this.partOffsets[vector.size()] = vertexCount;
        this.vertices = new Vec2[vertexCount];
        int next = 0;
        for (int i = 0; i < vector.size(); ++i) {
            for (int j = 0; j < this.parts[i].vertices.length; ++j) {
                // Copies Vec2 references, not the vectors, so the cloth and its parts share vertex
                // objects.
                this.vertices[next++] = this.parts[i].vertices[j];
            }
        }
        // initialize runs after the vertex array is filled. Scale is the sum of the parts' scales.
        this.initialize();
        this.setScale(totalScale);
    }

    public final int partCount() {
        return this.parts.length;
    }

    /**
     * Appends each part's pairs with that part's vertex offset added. pairCount counts ints, which
     * is why partIndexStarts uses pos / 2. Example: parts with pairCount 6 and 4 and offsets 0 and
     * 4 give starts 0, 3, 5, and a part-1 index of 2 becomes 6.
     */
    final void buildPairs() {
        int total = 0;
        for (int i = 0; i < this.parts.length; ++i) {
            total += this.parts[i].pairCount;
        }
        this.pairCount = total;
        this.pairs = new int[total];
        int pos = 0;
        for (int i = 0; i < this.parts.length; ++i) {
            this.partIndexStarts[i] = pos / 2;
            for (int j = 0; j < this.parts[i].pairCount; ++j) {
                this.pairs[pos++] = this.partOffsets[i] + this.parts[i].pairs[j];
            }
        }
        this.partIndexStarts[this.parts.length] = pos / 2;
    }

    final void computeMass() {
        this.area = 0L;
        this.inertia = 0L;
        for (int i = 0; i < this.parts.length; ++i) {
            this.area += this.parts[i].area;
            this.inertia += this.parts[i].inertia;
        }
        if (this.inertia == 0L) {
            this.invInertia = Integer.MAX_VALUE;
        } else {
            // 0x1000000000 is 2^36, so an inertia of 2^24 gives 4096. Zero inertia gets
            // Integer.MAX_VALUE instead of a division by zero.
            this.invInertia = 0x1000000000L / this.inertia;
        }
    }

    public static Cloth read(BitReader bitReader, Extension extension, Vector polygons) {
        int count = bitReader.readByte();
        Vector parts = new Vector();
        for (int i = 0; i < count; ++i) {
            // Each byte indexes the list of polygons read before. An index may repeat, and then
            // that part's vertices appear twice.
            parts.addElement(polygons.elementAt(bitReader.readByte()));
        }
        Cloth cloth = new Cloth(parts);
        bitReader.skipBlock();
        return cloth;
    }
}
