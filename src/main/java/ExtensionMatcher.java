public final class ExtensionMatcher {

    // есть ли строка среди допустимых (точное совпадение)
    public static boolean contains(String value, String[] values) {
	// Exact match, so case counts here, unlike indexOf; a null entry throws.
	for (int i = 0; i < values.length; i++)
	    if (values[i].equals(value)) return true;
	return false;
    }

    // индекс расширения в массиве без учёта регистра, -1 если его нет
    public static int indexOf(String extension, String[] extensions) {
	// The first match wins; a null extension never matches.
	for (int i = 0; i < extensions.length; i++)
	    if (extensions[i].equalsIgnoreCase(extension)) return i;
	return -1;
    }

    // подходит ли расширение к одному из поддерживаемых
    public static boolean matches(String extension, String[] extensions) {
	return indexOf(extension, extensions) != -1;
    }
}
