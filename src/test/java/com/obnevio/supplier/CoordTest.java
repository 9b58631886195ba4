package com.obnevio.supplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Coord against the widely published Beijing pairs (lat 39.915, lng 116.404), a few metres' tolerance. */
public class CoordTest {
    /** About 3 m in degrees. */
    private static final double EPS = 0.00003;

    @Test public void gcj2wgsUndoesTheGcjOffset() {
        // WGS-84 39.915, 116.404 is GCJ-02 39.91640428, 116.41024450
        assertArrayEquals(new double[]{39.915, 116.404}, Coord.gcj2wgs(39.91640428150164, 116.41024449916938), EPS);
        // outside mainland China GCJ-02 is WGS-84
        assertArrayEquals(new double[]{48.8584, 2.2945}, Coord.gcj2wgs(48.8584, 2.2945), 0);
    }

    @Test public void bd2wgsUndoesBaiduThenGcj() {
        // BD-09 39.92133699, 116.41036949 is GCJ-02 39.915, 116.404, which is WGS-84 39.91359572, 116.39775550
        double[] w = Coord.bd2wgs(39.92133699351021, 116.41036949371029);
        assertArrayEquals(new double[]{39.91359571849836, 116.39775550083061}, w, EPS);
        assertTrue(Math.abs(w[0] - 39.915) > 0.001); // the offset really was taken off
    }
}
