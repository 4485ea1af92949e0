package unnamed;

public class Decoder {
    // The game's resources are stored plain: the bytes are read as they are.
    public static byte[] decode(byte[] data) {
        return data;
    }
}
