import java.io.InputStream;

/**
 * Reads fixed-width values packed least significant bit first; a value's low bits come from the
 * end of one byte and its high bits from the start of the next.
 */
public final class BitInputStream extends InputStream {
    public int bitsPerValue;
    private int bitPosition = 0;
    private byte[] data;

    public BitInputStream(byte[] data, int bitsPerValue) {
        this.bitsPerValue = bitsPerValue;
        this.data = data;
    }

    public final int read() {
        // fewer bits left than one value needs
        if (data.length * 8 - bitPosition < bitsPerValue) {
            return -1;  // return -1 to signal end of data
        }
        int offset = bitPosition % 8;
        int value = data[bitPosition / 8] & 255;  // int from the unsigned byte
        // if started at beginning: value = value;
        // else: value = value >>> bits read from beginning of current byte
        if (offset != 0) value = value >>> offset
            & BitMath.lowBitMask(8 - offset);
        // bits of the value that lie beyond the current byte
        int overflow = bitsPerValue > 8 - offset ?
            bitsPerValue - (8 - offset) : 0;
        // On overflow, stop at the byte boundary so data[bitPosition / 8] names the next byte.
        bitPosition += overflow == 0 ? bitsPerValue : 8 - offset;
        // return if all bits read, read overflow bits and return if not more
        if (overflow == 0) {
            return value & BitMath.lowBitMask(bitsPerValue);
        } else if (overflow <= 8) {
            int overflowBits =
                data[bitPosition / 8] & BitMath.lowBitMask(overflow);
            bitPosition += overflow;
            if (overflowBits == 0) {
                return value & 0xff;
            }
            // E.g. 12 bits at offset 4: four bits come from this byte and eight from the next,
            // shifted left by 4.
            return value | (overflowBits << 8 - offset);
        }
        // the value spans a full following byte and part of the one after it
        int overflowBits =
            data[bitPosition / 8] & 255;  // get new byte
        int part1 = overflowBits << 8 - offset;
        bitPosition += 8;
        int part2 = (data[bitPosition / 8] & BitMath.lowBitMask(overflow-8)) << 16 - offset;
        bitPosition += overflow - 8;
        if (part2 == 0) {
            if (part1 == 0) {
                return value & 0xff;
            } else {
                return (part1 | value) & 0xffff;
            }
        } else {
            return part2 | part1 | value;
        }
    }
}
