public final class BitMath {
    
    // 2 в степени power (не меньше 2)
    public static int powerOfTwo(int power) {
	// A power of 0 or below still yields 2.
	int value = 2;
	for (int i = 1; i < power; i++) value *= 2;
	return value;
    }
    // наименьшее k >= 1, при котором 2^k >= u
    public static int log2Ceil(int u) { 		       
	// E.g. u = 5 gives 3, since 2^3 = 8; a u of 2 or less gives 1.
	int p = 2, k = 1;
	while (p < u) { 
	    p *= 2; 
	    k += 1; 
	}
	return k;
    }
    
    // маска из n младших единичных бит
    public static int lowBitMask(int n) {
	int r = 0;
	for (int i = 0; i < n; i++) { 
	    r <<= 1; 
	    r++; 
	}		      		
	return r;
    }
}
