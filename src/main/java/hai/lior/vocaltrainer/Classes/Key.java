package hai.lior.vocaltrainer.Classes;

/**
 * Helper class for key properties
 */
public class Key {
    public int index;                              // key index
    public String note;                            // note name
    public float frequency;                        // note freq.
    public String type;                            // key type
    /**
     * The constructor does not set color, so it stays 0 until assigned.
     */
    public int color;                          // key color

    public Key(int index, String note, float frequency, String type) {
        this.index = index;
        this.note = note;
        this.frequency = frequency;
        this.type = type;
    }
}
