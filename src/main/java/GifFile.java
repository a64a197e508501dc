/*
 * Reads a GIF stream into the screen header, an optional global colour table, the Netscape loop
 * count and a list of CompressedData frames, and writes the same structure back out. Each frame
 * keeps its graphic-control values, its descriptor, an optional local colour table and the image
 * data sub-blocks exactly as read, so writeTo copies them without re-encoding. A graphic control
 * extension creates the pending frame, and the next image descriptor completes it and stores it in
 * frames. The second constructor builds a one-frame file that shares another file's header, colour
 * table and frame object, which is how frames are split.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class GifFile {
    private String signature;
    public int width, height;                                          		    // размеры экрана
    public byte colorResolution;
    private boolean sortFlag;
    private int globalColorCount, backgroundIndex, pixelAspectRatio;	
    public byte[][] globalColorTable;
    public int loopCount = -1;                                         		    // кол-во проигрываний (Netscape ext), -1 если расширения нет
    private Vector frames = new Vector();              			            // хранит все кадры
    
    private static final String[] validSignatures = { "GIF89a", "GIF87a" };

    public GifFile(DataInputStream input) throws IOException {
	CompressedData frame = null;
	
	byte[] sigBuf = new byte[6];
	input.readFully(sigBuf);
	signature = new String(sigBuf);
	// A stream whose first six bytes fail the signature check ends parsing with
	// GifFormatException.
	if (!ExtensionMatcher.contains(signature, validSignatures)) throw new GifFormatException("Stream contains unidentified data");
	
	width  = readShort(input);                                    			    // чтение в стиле little-endian
	height = readShort(input);
	
	int screenProps = input.readUnsignedByte();
	boolean globalColorTableFlag = (screenProps & 0x80) != 0; 
	// Bits 6-4 hold the resolution minus one; packed byte 0xF7 gives 7 + 1 = 8.
	colorResolution = (byte)(((screenProps & 0x70) >>> 4) + 1);
	sortFlag = (screenProps & 0x08) != 0; 
	
	globalColorCount = screenProps & 7;
	// The low three bits n mean 2^(n+1) entries: 0 gives 2 and 7 gives 256.
	globalColorCount = BitMath.powerOfTwo(globalColorCount + 1);
	
	backgroundIndex = input.readUnsignedByte();                   
	
	pixelAspectRatio = input.readUnsignedByte();                    	    // как в заголовке

	if (globalColorTableFlag) {
	    globalColorTable = new byte[globalColorCount][3];
	    for (int i = 0; i < globalColorCount; i++)
		for (int j = 0; j < 3; j++) globalColorTable[i][j] = (byte)(input.readUnsignedByte() & 0xFF);
	}
	
	// Only the 0x3B trailer ends the loop; any other unexpected byte is consumed and ignored, and
	// the end of the stream throws EOFException.
	while (true)
	    switch (input.readUnsignedByte()) {
		case 0x21:                                                  	    // блок расширений
		    int extensionType = input.read();
		    switch (extensionType) {
			case 0xFF: 					            // Netscape app. ext
			    input.skipBytes(1); 
			    byte[] appId = new byte[8], appCode = new byte[3];
			    input.readFully(appId);
			    input.readFully(appCode); 					    // пропуск доп. инфо.
			    // After the 11-byte id, a Netscape loop block holds sub-block size 3 and sub-block
			    // id 1 before the count.
			    if ((new String(appId)).equalsIgnoreCase("NETSCAPE") && (new String(appCode)).equalsIgnoreCase("2.0") && (input.readByte() == 3) && (input.readByte() == 1)) { 
				loopCount = readShort(input); 
				int nextSize = input.read();               		    // contBits и trailer
				if (nextSize != 0) { input.skipBytes(nextSize); skipSubBlocks(input); }    		    // зарезервировано
			    }
			    else skipSubBlocks(input);                      	    // или если не Netscape app. ext
			    break;
			case 0xF9: 		                             	    // GCE
			    // A new GCE replaces any pending frame, so with two GCEs in a row only the last is
			    // kept.
			    frame = new CompressedData(this);
			    frame.hasGraphicControl = true;
			    input.skipBytes(1);                                     // skip blocksize (int) = 4
			    int packedFields = input.readUnsignedByte();                      // bitfield
			    // Disposal stays in its bit position instead of being shifted, so writeTo ORs it
			    // straight back; disposal 2 is kept as 0x08.
			    frame.disposalMethod  = packedFields & 0x1C;                                  // bits 4-2
			    frame.userInput = (packedFields & 0x02) != 0;                      	    // bit 1
			    frame.transparent = (packedFields & 0x01) != 0;                         	    // bit 0
			    frame.delayTime = readShort(input);
			    frame.transparentIndex = input.readUnsignedByte();                  	    // индекс прозрачного цвета
			    input.skipBytes(1);                                 	    // skip терминатор
			    break;
			default:
			    /* 
			     * пропуск любого неизвестного расширения,
			     * в том числе Comment Ext. и Plain Text Ext.
			     */
			    input.skipBytes(input.readUnsignedByte());              // skip
			    skipSubBlocks(input);                             
			break;
		    }
		break;
		case 0x2C:                                                  // дескриптор кадра
		    // A descriptor with no pending GCE gets a bare frame; hasGraphicControl is not set
		    // here.
		    if (frame == null) frame = new CompressedData(this);
		    frame.left = readShort(input);                                  
		    frame.top = readShort(input);
		    frame.width = readShort(input);                                 
		    frame.height = readShort(input);                        		
		    int imageProps = input.readUnsignedByte();
		    boolean localColorTableFlag = (imageProps & 0x80) != 0;     // есть таблица цветов
		    frame.interlaced = (imageProps & 0x40) != 0;
		    frame.sorted = (imageProps & 0x20) != 0;
		    frame.colorCount = imageProps & 7;                                 // размер локальной таблицы цветов
		    // The size is computed even when there is no local table, and writeTo writes its log
		    // back into the descriptor.
		    frame.colorCount = BitMath.powerOfTwo(frame.colorCount + 1);
		    if (localColorTableFlag) {
			frame.colorTable = new byte[frame.colorCount][3];
			for (int i = 0; i < frame.colorCount; i++) {
			    for (int j = 0; j < 3; j++) frame.colorTable[i][j] = (byte)(input.readUnsignedByte() & 0xFF);
			}
		    }
		    // The buffer rebuilds the exact image data bytes: the minimum code size, every
		    // sub-block with its length prefix, and the zero terminator.
		    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		    int codeSize = input.read();                                      // размер кода для LZW декомпрессора
		    byteOut.write(codeSize);
		    while (true) {
			int blockSize = input.readUnsignedByte();
			if (blockSize != 0) {
			    byte[] subblock = new byte[blockSize];
			    input.readFully(subblock);
			    byteOut.write(blockSize);
			    byteOut.write(subblock);
			}
			else {
			    byteOut.write(blockSize);                           // запись последнего terminator
			    break;                                              // закончено чтение одного кадра
			}
		    }
		    frame.compressedData = byteOut.toByteArray();     
		    frames.addElement(frame);
		    // Clearing the pending frame makes the next GCE or descriptor start a new one.
		    frame = null;                                              // высвобождение для GC
		    System.gc();
		break;
		case 0x3B: return;                                          // trailer
	    }
    }
    
    // пропуск данных (неизвестное расширение): подблоки до нулевого терминатора
    private static void skipSubBlocks(DataInputStream input) throws IOException {
	// Each size byte is followed by that many data bytes; a zero size ends the chain.
	int size;
	while ((size = input.readUnsignedByte()) != 0) input.skipBytes(size);
    }
    
    // частичное копирование одного кадра для его последующего сохранения (разделение)
    public GifFile(GifFile src, int frameIndex) {
	// The frame is the same object as in src, so later changes to it show in both.
	CompressedData frame = (CompressedData)src.frames.elementAt(frameIndex);
	signature = validSignatures[0];
	width = src.width;
	height = src.height;
	colorResolution = src.colorResolution;
	backgroundIndex = src.backgroundIndex;
	pixelAspectRatio = src.pixelAspectRatio;
	// With a local table, the global table stays null and globalColorCount stays 0, so the header
	// flags no global table; loopCount stays -1, so no Netscape block is written.
	if (frame.colorTable == null) {
	    sortFlag = src.sortFlag;                      
	    globalColorCount = src.globalColorCount;
            globalColorTable = src.globalColorTable;
	}
	frames.addElement(frame);	
    }
    
    // запись гиф-файла
    public final void writeTo(OutputStream output) throws IOException {
	CompressedData current;	
	output.write(signature.getBytes());                          	    // signature
	writeShort(output, width);                                    	    // ширина и высота экрана
	writeShort(output, height);                                   	    
	boolean globalColorTableFlag = globalColorTable == null? false : true; 
	int sizeBits = colorResolution - 1;
	// Header packing: bit 7 is the global flag, bits 6-4 are colorResolution-1, bit 3 is sort and
	// bits 2-0 are the table size. E.g. flag set, resolution 8, no sort and 256 colours: (1<<3|7)
	// = 15, <<1 gives 30, then <<3 | 7 gives 247 (0xF7).
	int summaryByte = ((globalColorTableFlag? 1 : 0) << 3) | sizeBits & 7;
	summaryByte = (summaryByte << 1) | (sortFlag? 1 : 0);
	// log2Ceil(256) is 8, so the field is 7; a count of 0 gives log2Ceil 1 and a field of 0.
	summaryByte = (summaryByte << 3) | BitMath.log2Ceil(globalColorCount) - 1 & 7; 
	output.write(summaryByte);                                    	    // запись битовой суммы
	output.write(backgroundIndex);                               	    // фоновый цвет
	output.write(pixelAspectRatio);                              	    // соотношение сторон пикселя
	if (globalColorTableFlag) 
	    for (int i = 0; i < globalColorTable.length; i++) 
		for (int j = 0; j < 3; j++) output.write(globalColorTable[i][j]);
	// Writes the Netscape block as read: introducer, label, size 11, id and code, sub-block size
	// 3, id 1, the count and a zero terminator.
	if (loopCount != -1) {  
	    output.write(0x21);                         		    // запись Application ext.
	    output.write(0xFF);
	    output.write(11);
	    output.write("NETSCAPE".getBytes());
	    output.write("2.0".getBytes());
	    output.write(3);
	    output.write(1);
	    writeShort(output, loopCount);
	    output.write(0);
	}
	for (int i = 0; i < frames.size(); i++) {
	    current = (CompressedData)frames.elementAt(i);
	    if (current.hasGraphicControl) {
		output.write(0x21);
		output.write(0xF9);
		output.write(4);                                            // block size
		// запись GCE
		output.write(current.disposalMethod | (current.userInput? 0x02 : 0x00) | (current.transparent? 0x01 : 0x00));
		writeShort(output, current.delayTime);
		output.write(current.transparentIndex);
		output.write(0);
	    }
	    output.write(0x2C);
	    // запись дескриптора кадра
	    writeShort(output, current.left);
	    writeShort(output, current.top);
	    writeShort(output, current.width);
	    writeShort(output, current.height);
	    boolean localColorTableFlag = current.colorTable == null? false : true;
	    // Descriptor packing: bit 7 is the local flag, bit 6 interlace, bit 5 sort and bits 2-0
	    // the size. E.g. a 16-colour local table, not interlaced or sorted: 1, 2, 4, then <<5
	    // gives 128, and | 3 gives 131 (0x83).
	    summaryByte = (localColorTableFlag? 0x01 : 0x00);
	    summaryByte = (summaryByte << 1) | (current.interlaced? 0x01 : 0x00);
	    summaryByte = (summaryByte << 1) | (current.sorted? 0x01 : 0x00);
	    summaryByte = (summaryByte << 5) | (BitMath.log2Ceil(current.colorCount) - 1 & 7);
	    output.write(summaryByte);
	    if (current.colorTable != null)
		for (int j = 0; j < current.colorTable.length; j++) 
		    for (int k = 0; k < 3; k++) output.write(current.colorTable[j][k]);
	    // Frames from the parsing constructor already hold compressedData and are copied as read;
	    // only frames without it are encoded through LzwCodec, with a code size of at least 2.
	    byte codeSize = colorResolution > 2? colorResolution : 2;
	    if (current.compressedData == null) {
		ByteArrayOutputStream lzwCompressed = new ByteArrayOutputStream();
		LzwCodec.encode(lzwCompressed, current.getData(), codeSize);
		current.compressedData = lzwCompressed.toByteArray();
	    }
	    output.write(current.compressedData);
	}
	output.write(0x3B);
    }
    
    public final int getFrameCount() { return frames.size(); }
  
		
    private static int readShort(InputStream in) throws IOException {
        int low = in.read();
        int hi  = in.read();
        // Little-endian: bytes 0x40, 0x01 give 0x0140 = 320.
        return hi << 8 | low & 0xFF;
    }
    private static void writeShort(OutputStream out, int value) throws IOException {
        int low = value & 0xFF;
        // Only the low 16 bits are kept; 70000 is written as 0x70, 0x11.
        int hi  = value >>> 8 & 0xFF;
        out.write(low); out.write(hi);
    }

}
