package dev.invar;

// Picks a text face id from a style tag: the face slot in bits 8..12 if set, else a fallback chosen
// by the tag's flag bits, each only if the face is given.
final class TextFaces {
    static final int FACES = 32;
    // Mask of the face slot bits (8..12) in a tag.
    static final int FACE_BITS = 0x1F00;
    static final int TYPEFACE_STYLE = 0x1F17;
    // First slot counted by isTry.
    static final int FACE_TRY = 7;

    public interface Given { boolean given(int id); }

    private TextFaces() {}

    /**
     * Slots FACE_TRY through 31, so 7 to 31.
     */
    public static boolean isTry(int id) { return id >= FACE_TRY && id < FACES; }

    /**
     * Slot 0 means the tag names no face.
     */
    public static boolean isSlot(int id) { return id > 0 && id < FACES; }

    /**
     * Bits 8 to 12, so 0x0300 gives slot 3.
     */
    public static int slotOf(int bucket) { return (bucket >>> 8) & 0x1F; }

    public static int faceId(int tag, Given given) {
        int slot = slotOf(tag);
        // A set slot wins over every flag bit.
        if (slot > 0) return given.given(slot) ? slot : 0;
        if ((tag & 2) != 0) return given.given(3) ? 3 : 0;
        // Bit 4 gives face 0 even when face 1 is given.
        if ((tag & 4) != 0) return 0;
        if ((tag & 16) != 0 && given.given(2)) return 2;
        return given.given(1) ? 1 : 0;
    }
}
