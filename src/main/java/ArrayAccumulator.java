public abstract class ArrayAccumulator {
    
    // накопление: каждый элемент становится суммой себя, всех предыдущих элементов и start
    public static final void accumulateOffsets(int[] source, int start) {
	// Runs from the end so each sum still reads the unchanged earlier elements.
	for (int i = source.length - 1; i >= 0; i--) {
	    for (int j = 0; j < i; j++) source[i] += source[j];
	    source[i] += start;
	}
    }
}
