package com.calvodex.mdh;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <h2>DO NOT MODIFY THE CODE IN THIS FILE</h2></p>
 *
 * <hr size="1" width="100%" noshade="true"></p>
 * 
 * Defines APIs to disable following methods of a Collection object,
 * <ul>	
 *     <li>Object put(Object,Object)</li>
 *     <li>void putAll(Map)</li>
 *     <li>Object remove(Object)</li>
 *     <li>void clear()</li>
 * </ul>
 * Although this class allows the following APIS,
 * <ul>	
 *     <li>	boolean equals(Object)	</li>
 *     <li>	Collection values()	</li>
 *     <li>	Set entrySet()	</li>
 *     <li>	boolean containsKey(Object)	</li>
 *     <li>	boolean containsValue(Object)	</li>
 *     <li>	Object get(Object)	</li>
 *     <li>	int hashCode()	</li>
 *     <li>	boolean isEmpty()	</li>
 *     <li>	Set keySet()	</li>
 *     <li>	int size()	</li>
 * </ul>
 * 
 * Follows following points,
 * <ul>	
 *   <li> To make a CustomMap immutable outside. </li>
 *   <li> Subclasses manipulate the data of this CustomMap through the protected methods. </li>
 * </ul>
 *
 * How to use it,
 * <ul>
 * <li>Write a class as,<br>
 * 		<div style="padding-left: 10px;">
			public class CustomMapImpl extends CustomMap { <br>
			// TO DO. <br>
			}
 		</div></li>
 * <li>Access all methods of this class by relating its objects as,<br>
 * 		<div style="padding-left: 10px;">
 * 			CustomMapImpl obj = new CustomMapImpl(); <br>
 				obj.add("HelloWorld",new A()); <br>
 				obj.delete("HelloWorld"); <br>
 				obj.erase(); <br>
 		</div></li>
 * <li>Within the <strong><em>CustomMapImpl</em></strong> class, methods of the super class can be accessed without any restriction.</li>
 * </ul>
 */

public class CustomMap<K,V> extends LinkedHashMap<K,V> 
{
	/**
	 * The raw Object parameters let this override put(K,V) after erasure. It stores nothing and
	 * always returns null.
	 */
	public Object put(Object key, Object value){return null;}
	/**
	 * Ignored entirely; the map is not changed.
	 */
	public void putAll(Map m){}  
	/**
	 * Returns null whether or not the key exists, and removes nothing.
	 */
	public V remove(Object object){return null;}   
	public void clear(){}
	
	//Nonoverloaded APIS of LinkedHashMap
	protected void erase(){super.clear();}
	/**
	 * Returns the previous value or null. Re-adding an existing key keeps its original insertion
	 * position.
	 */
	protected Object add(K key, V value){return super.put(key, value);}
	/**
	 * Takes K rather than Object, so removal needs a key of the map's key type.
	 */
	protected V delete(K key){return super.remove(key);}
	/**
	 * Entries are copied in m's iteration order.
	 */
	protected void addAll(Map<K,V> m){super.putAll(m);}
	
	
}
