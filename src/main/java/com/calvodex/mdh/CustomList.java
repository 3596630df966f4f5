package com.calvodex.mdh;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/* $$
 * <h2>DO NOT MODIFY THE CODE IN THIS FILE</h2></p>
 *
 * <hr size="1" width="100%" noshade="true"></p>
 * 
 * Defines APIs to disable following methods of the Collection Object,
 *   		<ul>	
 *      		<li>CustomList add(Object)	</li>
 *				<li>CustomList add(int,Object)	</li>
 *				<li>CustomList addAll(Collection)	</li>
 *				<li>CustomList addAll(int,Collection)	</li>
 *				<li>CustomList clear()	</li>
 *				<li>CustomList remove(int)	</li>
 *				<li>CustomList remove(Object)	</li>
 *				<li>CustomList removeAll(Collection)	</li>
 *				<li>CustomList set(int,Object)	</li>
 *				<li>CustomList retainAll(Collection)	</li>
 *	</ul>
 * Although this class allows the following APIS,
 * <ul>	
 *     <li>	CustomList get(int)	</li>
 *     <li>	Object[] toArray()	</li>
 *     <li>	Object[] toArray(Object[])	</li>
 *     <li>	ListIterator listIterator()	</li>
 *     <li>	ListIterator listIterator(int)	</li>
 *     <li>	CustomList subList(int,int)	</li>
 *     <li>	Iterator iterator()	</li>
 *     <li>	boolean equals(Object)	</li>
 *     <li>	int hashCode()	</li>
 *     <li>	boolean isEmpty()	</li>
 *     <li>	boolean contains	</li>
 *     <li>	boolean containsAll	</li>
 * </ul>
 * 
 * Follows following points,
 * <ul>	
 *   <li> To make a CustomList immutable outside. </li>
 *   <li> Subclasses manipulate the data of this CustomList through the protected methods. </li>
 * </ul>
 *
 * How to use it,
 * <ul>
 * <li>Write a class as,<br>
 * 		<div style="padding-left: 10px;">
			public class CustomListImpl extends CustomList { <br>
			// TO DO. <br>
			}
 		</div></li>
 * <li>Access all methods of this class by relating its objects as,<br>
 * 		<div style="padding-left: 10px;">
 * 			CustomListImpl obj = new CustomListImpl(); <br>
 				obj.insert(new A()); <br>
 				obj.erase(); <br>
 				obj.insertAll(new Vector()); <br>
 		</div></li>
 * <li>Within the <strong><em>CustomListImpl</em></strong> class, methods of the super class can be accessed without any restriction.</li>
 * </ul>
 */
public class CustomList<E> extends ArrayList<E> 
{
	//Disabled methods from ArrayList. Note that replace(int,Object) calls the original set(int,Object). 
	@Override
	public boolean add(E e){return false;}
	/**
	 * Disabled mutators return false or null, or do nothing, instead of throwing. A caller outside
	 * the subclass gets no error and the list stays unchanged.
	 */
	@Override
	public void add(int i,E e){}
	@Override
	public boolean addAll(Collection<? extends E> c){return false;}
	@Override
	public boolean addAll(int i,Collection<? extends E> c){return false;}
	@Override
	public void clear(){}
	@Override
	public E remove(int i){return null;}
	@Override
	public boolean remove(Object e){return false;}
	@Override
	public boolean removeAll(Collection<?> c){return false;} 
	/**
	 * Unlike ArrayList.set, this returns null and keeps the old element, so callers cannot tell
	 * the write was ignored.
	 */
	@Override
	public E set(int i,E e){return null;}
	@Override
	public boolean retainAll(Collection<?> c){return false;}
	//ArrayList changes its data here without the methods above, so these are disabled too. Its sub-list
	//calls them and then changes its own size, so the sub-list is a read-only view.
	@Override
	public boolean removeIf(Predicate<? super E> p){return false;}
	@Override
	public void replaceAll(UnaryOperator<E> o){}
	@Override
	public void sort(Comparator<? super E> c){}
	@Override
	public List<E> subList(int from,int to){return Collections.unmodifiableList(super.subList(from,to));}
	/**
	 * The iterators of ArrayList call remove(int) or add(int,Object) and then move their cursor as if
	 * the list had changed, so remove, set and add through an iterator are disabled here as well.
	 */
	@Override
	public Iterator<E> iterator(){return listIterator(0);}
	@Override
	public ListIterator<E> listIterator(){return listIterator(0);}
	@Override
	public ListIterator<E> listIterator(int i){
		ListIterator<E> it=super.listIterator(i);
		return new ListIterator<E>(){
			public boolean hasNext(){return it.hasNext();}
			public E next(){return it.next();}
			public boolean hasPrevious(){return it.hasPrevious();}
			public E previous(){return it.previous();}
			public int nextIndex(){return it.nextIndex();}
			public int previousIndex(){return it.previousIndex();}
			public void remove(){}
			public void set(E e){}
			public void add(E e){}
		};
	}
	
	
	//Nonoverloaded APIs of ArrayList
	protected boolean insert(E e){return super.add(e);}
	/**
	 * An out-of-range index throws IndexOutOfBoundsException from ArrayList.
	 */
	protected void insert(int i,E e){super.add(i,e);}
	protected boolean insertAll(Collection<? extends E> c){return super.addAll(c);}
	protected boolean insertAll(int i,Collection<? extends E> c){return super.addAll(i, c);} 
	/**
	 * Each protected method calls the ArrayList implementation directly, which bypasses the
	 * disabled overrides above.
	 */
	protected void erase(){super.clear();}
	/**
	 * For CustomList<Integer>, erase(1) binds to this index overload. To remove by value, cast the
	 * argument: erase((Object) x).
	 */
	protected E erase(int i){return super.remove(i);}
	protected boolean erase(Object e){return super.remove(e);}
	/**
	 * Returns true only if at least one element was removed.
	 */
	protected boolean eraseAll(Collection<?> c){return super.removeAll(c);}
	/**
	 * Returns the element that was replaced, unlike the disabled set.
	 */
	protected E replace(int i,E e){return super.set(i,e);}
	/**
	 * Returns true only if the list changed.
	 */
	protected boolean keepAll(Collection<?> c){return super.retainAll(c);}
}
