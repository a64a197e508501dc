/*
 * Sorts Vectors of strings and groups file names by extension in place. partitionByExtension moves
 * names into one block per listed extension, in the order of the extensions array, followed by the
 * unmatched names. It returns each block's size, so callers can locate a block by summing the
 * earlier sizes. When sorting is requested, it applies within each block and within the leftovers.
 */
import java.util.Enumeration;
import java.util.Vector;

public abstract class VectorUtils {
    // сортировка элементов вектора
    public static void sortStrings(Vector source) { 
	String temp;
	// Exchange sort in place: each slot i receives the smallest remaining string by compareTo,
	// with O(n²) comparisons.
	for (int i = 0; i < source.size(); i++) 
	    for (int j = i + 1; j < source.size(); j++) {
		try {
		    if (((String)source.elementAt(j)).compareTo((String)source.elementAt(i)) < 0) {
			temp = (String)source.elementAt(j);
			source.setElementAt(source.elementAt(i), j);
			source.setElementAt(temp, i);
		    }
		}
		catch (ClassCastException cce) { throw new IllegalArgumentException("Vector contains non-String elements"); }
	    }     
    }
    
    // разбиение вектора на блоки, каждый из которых соответствует расширению в массиве
    // последние нераспределенные файлы помещаются в конец вектора исходного        
    public static int[] partitionByExtension(Vector source, String[] extensions, boolean sort) {
	int[] result = new int[extensions.length];
	Vector unsortedFiles = new Vector();
	Vector[] distributed = new Vector[extensions.length];
	
	// распределение
	Enumeration iter = source.elements();
	while (iter.hasMoreElements()) 
	    try {
		String current;
		int index;
		if ((index = findExtensionIndex(current = (String)iter.nextElement(), extensions)) != -1) {
		    if (distributed[index] == null) distributed[index] = new Vector();
		    distributed[index].addElement(current);
		}
		else unsortedFiles.addElement(current);
	    }
	    catch (ClassCastException cce) { throw new IllegalArgumentException("Vector contains non-String elements"); }	
	
	// перезапись и подсчёт количества файлов каждого расширения
	source.removeAllElements();
	
	// E.g. {"b.gif","a.txt","c.gif"} with {"gif"} and sorting gives b.gif, c.gif, a.txt and the
	// result {2}.
	for (int i = 0; i < distributed.length; i++) 
	    if (distributed[i] == null) result[i] = 0;
	    else {
		if (sort) sortStrings(distributed[i]);
		result[i] = distributed[i].size();
		Enumeration r = distributed[i].elements();
		while (r.hasMoreElements()) source.addElement(r.nextElement());
	    }		    
	
	if (sort) sortStrings(unsortedFiles);
	iter = unsortedFiles.elements();
	while (iter.hasMoreElements()) source.addElement(iter.nextElement());
	
	return result;		
    }    
    
    // поиск соответствующего позиции массива блока
    // возвращает -1 если расширение не подходит
    private static int findExtensionIndex(String fileName, String[] extensions) {
	if (extensions == null) return -1;
	int extLen;
	// extLen counts the characters after the last dot: "a.gif" gives 3, "a." gives 0 and is
	// rejected, and a name without a dot yields its full length, so the whole name is compared.
	if ((extLen = fileName.length() - fileName.lastIndexOf('.') - 1) < 1) return -1;
	String extension = fileName.substring(fileName.length() - extLen, fileName.length());
	return ExtensionMatcher.indexOf(extension, extensions);   
    }
}
