package com.bralavan.screenreader.ui;

/**
 * Phone-state detection: fold state from the hinge angle and hold
 * orientation from the gravity vector.
 */
public final class PhoneState {
    public static final int NO_HINGE = 0;
    public static final int CLOSED = 1;
    public static final int HALF = 2;
    public static final int FLAT_OPEN = 3;

    public static final int PORTRAIT = 0;
    public static final int LAND_LEFT = 1;
    public static final int UPSIDE = 2;
    public static final int LAND_RIGHT = 3;
    public static final int FACE_UP = 4;
    public static final int FACE_DOWN = 5;

    public static final PhoneState INSTANCE = new PhoneState();

    private PhoneState() {}

    /** Fold state from the hinge angle; null (no hinge) = NO_HINGE. */
    public final int fold(Float angle) {
        // A null angle means no hinge reading, so the device is treated as non-folding.
        if (angle == null) return NO_HINGE;
        // Bands are half-open: below 30 is closed, 30 up to below 150 is half, 150 and above is
        // flat; for example 29.9 gives CLOSED and 150 gives FLAT_OPEN.
        if (angle < 30f) return CLOSED;
        if (angle < 150f) return HALF;
        return FLAT_OPEN;
    }

    /** Hold orientation from the gravity vector (x,y in-plane; z face
     *  direction). */
    public final int hold(float x, float y, float z) {
        // Face checks come first, so a strongly flat device, with z past plus or minus 8, reports
        // face up or down whatever x and y are.
        if (z > 8f) return FACE_UP;
        if (z < -8f) return FACE_DOWN;
        // Ties go to the vertical axis; for example x=3, y=-3 gives UPSIDE.
        if (Math.abs(y) >= Math.abs(x)) return y >= 0 ? PORTRAIT : UPSIDE;
        if (x > 0) return LAND_LEFT;
        return LAND_RIGHT;
    }

    /** Compound posture tag from fold state and hold orientation. */
    public final int posture(int fold, int hold) {
        // Order matters: half-folded and lying flat gives 1, half-folded otherwise 2, flat but not
        // half-folded 3, anything else 0.
        if (fold == HALF && (hold == FACE_UP || hold == FACE_DOWN)) return 1;
        if (fold == HALF) return 2;
        if (hold == FACE_UP || hold == FACE_DOWN) return 3;
        return 0;
    }
}
