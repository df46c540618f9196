/*
 * Converts collections of Object into typed collections by copying elements into new HashSet or
 * ArrayList instances, and splits any Iterable into fixed-size batches.
 */
package au.com.obbetix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectionUtils
{
	/**
	 * Casts are unchecked and erased, so no element is type-checked here; a wrong element surfaces
	 * as ClassCastException only when later read as T.
	 */
	public static <T>Set<T> convert(Set<Object> set)
	{
		Set<T> result =  new HashSet<>();
		
		for (Object o : set)
		{
			result.add((T)o);
		}
		
		return result;
	}

	public static <T>List<T> convert(List<Object> set)
	{
		List<T> result =  new ArrayList<>();
		
		for (Object o : set)
		{
			result.add((T)o);
		}
		
		return result;
	}
	
	public static <T>Collection<T> convert(Collection<Object> set)
	{
		Collection<T> result =  new ArrayList<>();
		
		for (Object o : set)
		{
			result.add((T)o);
		}
		
		return result;
	}
	
	public static <T>Iterable<T> convert(Iterable<Object> set)
	{
		Collection<T> result =  new ArrayList<>();
		
		for (Object o : set)
		{
			result.add((T)o);
		}
		
		return result;
	}
	
	/**
	 * Five items with batchSize 2 give [a,b],[c,d],[e]; a batchSize of 0 or less yields one-item
	 * batches.
	 */
	public static <T>List<List<T>> batch(Iterable<T> collection, int batchSize)
	{
		List<List<T>> result =  new ArrayList<>();
		
		int counter = 0;
		
		List<T> currentList = new ArrayList<>();
		
		for (T item : collection)
		{
			if (counter >= batchSize)
			{
				if (!currentList.isEmpty()) result.add(currentList);
				
				currentList = new ArrayList<>();
				
				counter = 0;
			}
			currentList.add(item);
			
			counter++;
		}
		
		if (!currentList.isEmpty()) result.add(currentList);
		
		return result;
	}

}
