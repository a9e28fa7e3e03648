package unnamed;

import java.util.Vector;

public final class PolygonList {

    private Vector polygons; // The array where the polygons are stored

    public PolygonList () {

        polygons = new Vector();

    }

    /**
     * Creates a new list from an existing one.
     *
     * @param old A PolygonList the exact same settings.
     */
    public PolygonList (PolygonList old) {

        polygons = new Vector();

        for (int i = 0; i < old.polygons.size(); i++) {
            // The Polygon objects are shared, not copied, so their index fields still refer to the
            // old list.
            polygons.addElement(old.polygons.elementAt(i));
        }

    }

    /**
     * Adds a Polygon to the Polygon list, if it isn't there already.
     *
     * @param poly The Polygon to add to this list.
     */
    public final void add (Polygon poly) {

        // Since index is stored on the Polygon, a Polygon can belong to at most one list; adding
        // it to a second list does nothing.
        if (poly.index >= 0) { // Don't add any polygons that have been added already
            return;
        }

        poly.index = polygons.size();
        polygons.addElement(poly);

    }

    /**
     * Adds a list of Polygon objects to the Polygon list, skipping those that are there already.
     * If the list is empty, it does nothing.
     *
     * @param newPolygons A Vector containing a list of Polygons.
     */
    public final void addAll (Vector newPolygons) {

        for (int i = 0; i < newPolygons.size(); i++) {

            Polygon poly = (Polygon)newPolygons.elementAt(i);

            // Don't add any polygons that have been added already
            if (poly.index >= 0)
                continue;

            // The index equals the position in the Vector, which holds only while nothing is
            // removed.
            poly.index = polygons.size();
            polygons.addElement(poly);

        }

    }

    /**
     * Returns the Vector that holds this list's Polygons.
     *
     * @return A list with every Polygon in this Polygon list.
     */
    public final Vector getPolygons () {
        return polygons;
    }

}
