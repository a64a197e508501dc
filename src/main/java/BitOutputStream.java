import java.io.ByteArrayOutputStream;

// выходной битовый поток, использующий в основе ByteArrayOutputStream
public final class BitOutputStream extends ByteArrayOutputStream {
    public int bitWidth, bitsUsed = 0;
    public BitOutputStream(int bitWidth) {
	super();
	this.bitWidth = bitWidth;
    }
    
    // сборка байта (и его запись в массив) по битам слова
    public final void write(int word) {
	// Bits go least-significant first: the word's low bits fill the free high bits of the last
	// byte, and the rest spill into new bytes.
	int currentCapacity = bitWidth, bitsFree = 8 - bitsUsed;
	int mask = word & BitMath.lowBitMask(bitsFree);                             // младшие биты, помещающиеся в текущий байт
	if (bitsUsed == 0) super.write(mask);
	else buf[count - 1] = (byte)((mask << bitsUsed | buf[count - 1]) & 0xFF);   
	currentCapacity -= bitWidth > bitsFree? bitsFree : bitWidth;                // сколько бит осталось записать
	// E.g. bitWidth 5 with bitsUsed 6: two bits close the old byte, three open a new one, and
	// bitsUsed ends at 3.
	bitsUsed = currentCapacity > 0? 0 : bitsUsed + bitWidth;
	if (currentCapacity > 8) {
	    super.write((word >>> (bitWidth - currentCapacity)) & 0xFF);              
	    currentCapacity -= 8;		
	    super.write((word >>> (bitWidth - currentCapacity)) & BitMath.lowBitMask(currentCapacity));
	    bitsUsed = currentCapacity;
	}   
	else if (currentCapacity > 0) {
	    super.write((word >>> (bitWidth - currentCapacity)) & BitMath.lowBitMask(currentCapacity));
	    bitsUsed = currentCapacity;
	}
    } 
}
