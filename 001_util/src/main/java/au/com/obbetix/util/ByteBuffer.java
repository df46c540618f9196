package au.com.obbetix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Growable byte buffer over a ByteArrayOutputStream. Inserts and removals rebuild the whole stream
 * contents.
 */
public class ByteBuffer
{
	private static Logger log = Logger.getLogger(ByteBuffer.class);
	
	// The buffer array
	private ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

	/*
	 * Appends a byte array to the buffer
	 * 
	 * @params A byte array
	 */
	public void append(byte[] byteArray) throws IOException
	{
		// Validate throws IllegalArgumentException for null; an empty array is a no-op.
		Validate.notNull(byteArray, "byteArray cannot be null");
		
		if (byteArray.length > 0)
		{
			try
			{
				// Write the byte array to the output stream
				byteArrayOutputStream.write(byteArray);
			}
			catch (IOException ioException)
			{
				debug(ioException.getMessage());
				
				throw ioException;
			}
		}
	}

	/*
	 * Inserts a byte array to the buffer
	 * 
	 * @params Index to insert at (int)
	 * @params A byte array
	 */
	public void insert(int index, byte[] byteArray) throws IOException
	{
		// index may equal the current size, which means append.
		Validate.isTrue(index >= 0 && index <= byteArrayOutputStream.size(), "index: " + index + " - must be less than the buffer length and greater than 0");
		Validate.notNull(byteArray, "byteArray cannot be null");
		
		if (byteArray.length > 0)
		{
			if (index == byteArrayOutputStream.size())
			{
				append(byteArray);
			}
			else
			{
				// Got the bytes in the buffer
				byte[] buffer = byteArrayOutputStream.toByteArray();
				
				// Create a new buffer large enough to add the new bytes to
				byte[] newBuffer = new byte[byteArrayOutputStream.size() + byteArray.length];
	
				if (index > 0)
				{
					// Before the new bytes
					System.arraycopy(buffer, 0, newBuffer, 0, index);
				}
				
				// Copy all of the old bytes starting at the index position up the new buffer after the newly inserted bytes 
				System.arraycopy(buffer, index, newBuffer, index + byteArray.length, byteArrayOutputStream.size() - index);
				
				// Include the new bytes
				System.arraycopy(byteArray, 0, newBuffer, index, byteArray.length);
				
				// Reload the buffer with the newly inserted bytes included
				reset(newBuffer);
			}
		}
	}

	/*
	 * Gets all bytes contained in the buffer array
	 * 
	 * @return A byte array
	 */
	public byte[] getBytes()
	{
		return byteArrayOutputStream.toByteArray();
	}

	/*
	 * Gets all bytes contained in the buffer array between start index and length
	 * 
	 * @params Start index (int)
	 * @params Length to copy from buffer array (int) 
	 * @return A byte array
	 */
	public byte[] getBytes(int startIndex, int length)
	{
		Validate.isTrue(startIndex >= 0, "startIndex: " + startIndex + " - must be less than the buffer length and greater than 0");
		// A zero length is rejected, so callers wanting an empty result must handle it themselves.
		Validate.isTrue(length > 0 && startIndex + length <= byteArrayOutputStream.size(), "length: " + length + " - must be less than the buffer length and greater than or equal to 0");

		// Get a byte array from the outputstream
		byte[] buffer = byteArrayOutputStream.toByteArray();

		// Copy length byte from start index of buffer to result
		byte[] result = new byte[length];
		System.arraycopy(buffer, startIndex, result, 0, length);

		return result;
	}

	/*
	 * This methods is used to retrieve a North (or Item in North) from a buffer
	 *
	 * @params A byte array of the delimiter separating the items
	 * @params The index of the item to retrieve (int)
	 * @return A byte array contained in the buffer matching the search criteria
	 */
	public byte[] getNorthItem(byte[] delimiter, int item)
	{
		// Item 0 is the bytes before the first delimiter. With buffer "a,b,,c" and delimiter ",",
		// item 1 is "b", item 2 is empty, item 3 is "c" and item 4 is null.
		Validate.isTrue(item >= 0, "item: " + item + " index must be greater than or equal to 0");
		Validate.notNull(delimiter, "delimiter cannot be null");
		Validate.isTrue(delimiter.length > 0, "delimiter cannot be empty");

		// Start from top of the buffer
		int startPosition = 0;

		// Loop from the top of the stack up to the itemNumber
		for (int itemCount = 0; itemCount < item; itemCount++)
		{
			// Start a new search from the startPosition
			int delimiterIndex = indexOf(delimiter, startPosition);

			// If we didn't get anything, then don't continue
			if (delimiterIndex == -1)
			{
				// Fewer delimiters than the requested item index.
				return null;
			}
			// Otherwise start from the index + the delimiter length
			else
			{
				// Skip past the whole delimiter, not just its first byte.
				startPosition = delimiterIndex + delimiter.length;
			}
		}

		// Retrieve the item
		int endPosition = indexOf(delimiter, startPosition);

		if (endPosition == -1)
		{
			// The last item runs to the end of the buffer.
			endPosition = byteArrayOutputStream.size();
		}

		// Make sure start is not equal to end - or there's nothing to retrun
		if (startPosition == endPosition)
		{
			// No item, return an empty byte array
			return new byte[0];
		}
		else
		{
			// Return the item
			return getBytes(startPosition, endPosition - startPosition);
		}
	}
	
	/*
	 * Finds the index position of the start of the specified byte array in the buffer
	 * 
	 * @params byte array
	 * @return int
	 * 
	 */
	public int indexOf(byte[] byteArray)
	{
		return indexOf(byteArray, 0, byteArrayOutputStream.size());
	}

	/*
	 * Finds the index position of the start of the specified byte array in the buffer
	 * 
	 * @params byte array
	 * @params int
	 * @return int
	 * 
	 */
	public int indexOf(byte[] byteArray, int startIndex)
	{
		// Searches from startIndex to the end of the buffer.
		return indexOf(byteArray, startIndex, byteArrayOutputStream.size() - startIndex);
	}

	/*
	 * Removes the specified range of bytes from the buffer
	 * 
	 * @params start index (int)
	 * @params length (int)
	 * 
	 */
	public void remove(int startIndex, int length) throws IOException
	{
		Validate.isTrue(startIndex >= 0, "startIndex: " + startIndex + " - can not be less than 0");
		// Zero-length removal is rejected.
		Validate.isTrue(length > 0 && startIndex + length <= byteArrayOutputStream.size(), "length" + length + " - must be less than the buffer length and greater than 0");
		
		// Removing everything needs no copy.
		if (startIndex == 0 && length == byteArrayOutputStream.size())
		{
			// Cearing the entire contents of the buffer
			byteArrayOutputStream.reset(); 
		}
		else
		{
			// Create a new buffer (shorter than the current and excluding the length specified from startIndex)
			byte[] newBuffer = new byte[byteArrayOutputStream.size() - length]; 

			if (startIndex > 0)
			{
				System.arraycopy(byteArrayOutputStream.toByteArray(), 0, newBuffer, 0, startIndex);
			}

			// Position offset
			int firstByteToMove = startIndex + length;
			
			// Work out how much needs to be moved
			int lengthToMove = byteArrayOutputStream.size() - firstByteToMove; 
			
			// Don't try to copy 0 bytes
			if (lengthToMove > 0)
			{
				 // Copy anything after the bytes being removed
				System.arraycopy(byteArrayOutputStream.toByteArray(), firstByteToMove, newBuffer, startIndex, lengthToMove);
			}
			
			// Load buffer with the new contents (minus whatever was removed)
			reset(newBuffer); 
		}
	}

	/*
	 * Resets the buffer
	 * 
	 */
	public void reset()
	{
		byteArrayOutputStream.reset();
	}

	/*
	 * Returns the size of this buffer
	 * 
	 * @return int
	 * 
	 */
	public int length()
	{
		return byteArrayOutputStream.size();
	}

	/**
	 * Finds byteArray wholly inside the window [startIndex, startIndex + length). Returns -1 when
	 * it is absent or would cross the window end.
	 */
	private int indexOf(byte[] byteArray, int startIndex, int length)
	{
		Validate.notNull(byteArray, "byteArray cannot be null");
		Validate.isTrue(byteArray.length > 0, "byteArray length must be greater than 0");
		Validate.isTrue(startIndex >= 0, "startIndex" + startIndex + " - must be less than the buffer length and greater than 0");
		Validate.isTrue(length >= 0 && startIndex + length <= byteArrayOutputStream.size(), "length" + length + " - must be less than the buffer length and greater than 0");

		int searchLength = length;
		int searchStartIndex = startIndex;
		
		// Get the index of the first byte to perform a search on there
		int indexOfFirstByte = getIndexOfFirstByte(byteArray[0], searchStartIndex, searchLength);
		
		// We loop through the outputstream array
		byte[] buffer = byteArrayOutputStream.toByteArray();
		
		// Keep going
		while (indexOfFirstByte != -1)
		{
			// First make sure we're not looking past the end of the stream
			if (indexOfFirstByte + byteArray.length > startIndex + length)
			{
				// Not enough buffer left to search for the specified bytes - exit return -1 (not found)
				break;
			}
			
			boolean match = true;
			
			// Starting from the next byte in the find array
			for (int i = 1; i < byteArray.length; i++)
			{
				// If the next item in the bytes dont match the next item in the source - break the loop
				if (buffer[indexOfFirstByte + i] != byteArray[i])
				{
					// Not a match
					match = false;
					break;
				}
			}
			
			// If we were successful in skipping to the end of the for loop, we must have a match
			if (match)
			{
				// Got a match - return this index
				return indexOfFirstByte;
			}
			else
			{
				// Arriving here, means that we had a partial match (which has just broken down)
				// so lets work out where to start looking for the next match
				
				// Start from the next byte
				searchStartIndex = indexOfFirstByte + 1;
				
				// Search the remaining length
				searchLength = length - (indexOfFirstByte - startIndex) - 1;
			}
			
			// Carry on
			indexOfFirstByte = getIndexOfFirstByte(byteArray[0], searchStartIndex, searchLength);
		}

		// Not found
		return -1;
	}
	
	/*
	 * Returns the index position of the first byte in a set of bytes.
	 * 
	 * @params One byte
	 * @return int
	 */
	private int getIndexOfFirstByte(byte item, int startIndex, int length)
	{
		// Got the bytes in the buffer
		byte[] buffer = byteArrayOutputStream.toByteArray();

		int indexOfFirstByte = -1;

		// Scan the search range for the byte
		for (int i = 0; i < length; i++)
		{
			// If next item in the buffer equals the item
			if (buffer[i + startIndex] == item)
			{
				indexOfFirstByte = i + startIndex;
				break;
			}
		}

		return indexOfFirstByte;
	}

	/*
	 * Replaces the buffer contents with the given byte array.
	 * 
	 * @params A byte array
	 */
	private void reset(byte[] newByteArray) throws IOException
	{
		try
		{
			// Clear the stream
			byteArrayOutputStream.reset();

			// Write back the edited byte array
			byteArrayOutputStream.write(newByteArray);
		}
		catch (IOException ioException)
		{
			debug(ioException.getMessage());
			
			throw ioException;
		}
	}

	/*
	 * Logger output
	 */
	private void debug(String message)
	{
		if (log.isDebugEnabled()) log.debug(message);
	}
}
