package gr.welbevex.mobiSpaces.DataEnrichment;

import java.util.LinkedHashMap;

/**
 * Key-value map that lists its entries in the order they were added.
 */
public class ListedKeyValue<K, V> extends LinkedHashMap<K, V> {
	
	private static final long serialVersionUID = 1L;
}
