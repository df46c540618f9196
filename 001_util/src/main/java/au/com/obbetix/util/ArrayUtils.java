package au.com.obbetix.util;

import java.util.Arrays;

/**
 * Static helpers for int arrays. The merge and intersect helpers treat 0 as an end marker rather
 * than a value.
 */
public class ArrayUtils
{
	/*
	 * Returns the intersection of two integer arrays
	 * Note: Arrays must be sorted in ascending order to produce accurate results
	 * 
	 * @params two integer arrays
	 * 
	 * @return integer array
	 * */
	public static int[] intersect(int[] arr1, int[] arr2)
	{
		// Either input being empty gives an empty array, not null.
		int[] result = new int[0];

		if (arr1.length > 0 && arr2.length > 0)
		{
			// Sized for the largest possible intersection. Unfilled trailing slots stay 0, e.g.
			// [1,3,5] and [3,5,7] give [3,5,0].
			result = new int[Math.min(arr1.length, arr2.length)];

			int arr1Pointer = 0;
			int arr2Pointer = 0;
			int resultPointer = 0;

			boolean continueIntersecting = true;

			while (continueIntersecting)
			{
				if (arr1Pointer < arr1.length && arr2Pointer < arr2.length)
				{
					int arr1Value = arr1[arr1Pointer];
					int arr2Value = arr2[arr2Pointer];

					// A 0 in either array ends the scan, so values after a 0 are never compared.
					if (arr1Value == 0 || arr2Value == 0) continueIntersecting = false;
					else
					{
						if (arr1Value < arr2Value) arr1Pointer++;
						else if (arr2Value < arr1Value) arr2Pointer++;
						else
						{
							// Equal values advance both sides, so each match is written once.
							result[resultPointer] = arr1Value;
							arr1Pointer++;
							arr2Pointer++;
							resultPointer++;
						}
					}
				}
				else continueIntersecting = false;
			}
		}

		return result;
	}
	
	/*
	 * Returns the dupe excluded merge of two integer arrays
	 * Note: Arrays must be sorted in ascending order to produce accurate results
	 * 
	 * @params two integer arrays
	 * 
	 * @return integer array
	 * */
	public static int[] merge(int[] arr1, int[] arr2)
	{
		int[] result = new int[0];
		
		// The merge loop runs only when both arrays hold values. Otherwise the populated input
		// array itself is returned, not a copy.
		if (arr1 != null && arr2 != null && arr1.length > 0 && arr2.length > 0)
		{
			int size = arr1.length + arr2.length;
			
			result = new int[size];

			int arr1Pointer = 0;
			int arr2Pointer = 0;
			int resultPointer = 0;

			boolean continueIntersecting = true;

			while (continueIntersecting && (arr1Pointer < arr1.length || arr2Pointer < arr2.length))
			{
				// 0 stands for an exhausted side, so a real 0 in either input also ends that side.
				int arr1Value = 0;
				
				if (arr1Pointer < arr1.length) arr1Value = arr1[arr1Pointer];
				
				int arr2Value = 0;

				if (arr2Pointer < arr2.length) arr2Value = arr2[arr2Pointer];
				
				// Both sides exhausted or at a 0, so the merge stops and the remaining slots stay
				// 0.
				if (arr1Value == 0 && arr2Value == 0)
				{
					continueIntersecting = false;
				}
				else
				{
					if (arr1Value != 0)
					{
						if (arr2Value != 0)
						{
							// On equal values both sides advance, so a value in both arrays is
							// written once.
							if (arr1Value <= arr2Value)
							{
								result[resultPointer] = arr1Value;
								arr1Pointer++;
								
								// dupe excluded
								if (arr1Value == arr2Value) arr2Pointer++;
							}
							else
							{
								result[resultPointer] = arr2Value;
								arr2Pointer++;
							}
							
							resultPointer++;
						}
						else
						{
							result[resultPointer] = arr1Value;
							arr1Pointer++;
							resultPointer++;
						}
					}
					else
					{
						result[resultPointer] = arr2Value;
						arr2Pointer++;
						resultPointer++;
					}
				}
			}
			
			// Trims only when fewer than three quarters of the slots were filled, and keeps one
			// trailing 0 slot. For example, 8 slots with 5 filled gives length 6, while 6 filled
			// keeps all 8.
			if (resultPointer < size*0.75) result = Arrays.copyOf(result, resultPointer + 1);
		}
		else if ((arr1 == null || arr1.length == 0) && arr2 != null && arr2.length > 0)
		{
			// only arr2 was populated
			result = arr2;
		}
		else if (arr1 != null && arr1.length > 0 && (arr2 == null || arr2.length == 0))
		{
			// only arr1 was populated
			result = arr1;
		}

		return result;
	}

	/*
	 * Returns true value count of boolean array
	 * 
	 * @params boolean array
	 * 
	 * @return int
	 * */
	public static int countTrue(boolean[] arr)
	{
		int result = 0;

		for (boolean value : arr)
		{
			if (value) result++;
		}

		return result;
	}


}
