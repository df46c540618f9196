/*
 * Writes and reads a compact binary form of per-part price tables, surcharges and unit sell packs,
 * keyed by a list of price level names. serializeToStream writes the joined level names as UTF.
 * Then, for prices, surcharges and unit sell packs in turn, it writes a presence bit per part, two
 * type bits per present part, and the values in that type. deserializeFromStream reads the same
 * sequence back in the same order, taking the part count from its caller and the per-part price
 * count from the number of levels. The write helpers and read helpers share this flag-bit and
 * type-bit layout, so a change on one side must be mirrored on the other.
 */
package au.com.obbetix.util.serialization;

import au.com.obbetix.util.ArrayUtils;
import au.com.obbetix.util.Common;
import au.com.obbetix.util.bit.BitInputStream;
import au.com.obbetix.util.bit.BitOutputStream;
import au.com.obbetix.util.bit.WholeNumberType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class PartPricesSerializer
{
	/**
	 * Shared by writer and reader: the reader splits on this same constant to recover both the
	 * level names and their count.
	 */
	protected static final String PRICE_LEVELS_SEPARATOR = ",";
	
	// Buffer size is 8 kB
	private static final int BUFFER_SIZE_IN_BYTES = 8192;

	/**
	 * Each price is compact binary. Numbers are stored in the smallest data type possible.
	 * 
	 * Format is:
	 *  - (String) Separator delimited string of all price levels (in order)
	 *  - (1 bit/boolean) Bits corresponding to each part's whether the part has any prices set
	 *  - (2 bits/booleans) The datatype for each part that has prices.
	 *  - (Multiples of 8 bits) The prices for the part using the specified data type. 
	 *  - The same flags, datatypes and values for the surcharges, then for the unit sell packs.
	 * @throws IOException
	 */
	public static void serializeToStream(Object[] priceLevelsAndPrices, OutputStream outputStream) throws IOException
	{
		// The array must hold exactly these four types in this order, as deserializeFromStream
		// returns them; a wrong element type fails with ClassCastException before anything is
		// written.
		String[] priceLevels = (String[])priceLevelsAndPrices[0];
		long[][] prices = (long[][])priceLevelsAndPrices[1];
		long[] surcharges = (long[])priceLevelsAndPrices[2];
		short[] unitSellPacks = (short[])priceLevelsAndPrices[3];

		// A level name holding the separator would read back as two levels.
		for (String priceLevel : priceLevels)
		{
			Validate.isTrue(!StringUtils.contains(priceLevel, PRICE_LEVELS_SEPARATOR), "A price level name cannot contain " + PRICE_LEVELS_SEPARATOR);
		}

		// An empty level array joins to an empty string, which the reader splits into one empty
		// name, so it reads back as a single level.
		String levelsString = StringUtils.join(priceLevels, PRICE_LEVELS_SEPARATOR);

		BufferedOutputStream bos = null;
		DataOutputStream dos = null;
		BitOutputStream bitos = null;

		try
		{
			bos = new BufferedOutputStream(outputStream, BUFFER_SIZE_IN_BYTES);
			dos = new DataOutputStream(bos);
			bitos = new BitOutputStream(dos);

			// writeUTF throws UTFDataFormatException when the encoded names exceed 65535 bytes.
			dos.writeUTF(levelsString);

			// Presence bits are written for prices.length parts, while the reader reads as many
			// bits as its numberOfParts argument, so the two must match.
			boolean[] hasPrices = writeHasPrices(bitos, prices);
			// One type is chosen per part and covers all of its prices; for example, a part whose
			// prices all fit SHORT costs two bytes per level instead of eight.
			WholeNumberType[] cbinDataTypes = writeCBinDataTypes(bitos, prices, hasPrices);

			int numberOfParts = prices.length;

			for (int i = 0; i < numberOfParts; ++i)
			{
				if (hasPrices[i])
				{
					// Every entry is written, so each part's array must have exactly as many
					// entries as there are levels, since that is how many the reader takes back.
					long[] partPrices = prices[i];

					switch (cbinDataTypes[i])
					{
						case LONG:

							for (long price : partPrices)
							{
								dos.writeLong(price);
							}

							break;
						case INT:

							for (long price : partPrices)
							{
								// The narrowing cast keeps the value only when the type picked for
								// this part holds every one of its prices.
								dos.writeInt((int)price);
							}

							break;
						case SHORT:

							for (long price : partPrices)
							{
								dos.writeShort((int)price);
							}

							break;
					}
				}
			}

			// Only positive surcharges are flagged, so zero or negative surcharges are not written
			// and read back as 0; surcharges.length must equal the reader's part count.
			boolean[] hasSurcharge = writeHasSurcharges(bitos, surcharges);
			WholeNumberType[] surchargeCbinDataTypes = writeCBinDataTypes(bitos, surcharges, hasSurcharge);

			for (int i = 0; i < surcharges.length; ++i)
			{
				if (hasSurcharge[i])
				{
					switch (surchargeCbinDataTypes[i])
					{
						case LONG:
							dos.writeLong(surcharges[i]);
							break;
						case INT:
							dos.writeInt((int)surcharges[i]);
							break;
						case SHORT:
							dos.writeShort((int)surcharges[i]);
							break;
					}
				}
			}

			// Only positive pack sizes are flagged, so zero or negative ones read back as 0; the
			// array length must equal the reader's part count.
			boolean[] hasUnitSellPacks = writeHasUnitSellPacks(bitos, unitSellPacks);
			WholeNumberType[] unitSellPackCbinDataTypes = writeCBinDataTypes(bitos, unitSellPacks, hasUnitSellPacks);

			for (int i = 0; i < unitSellPacks.length; ++i)
			{
				if (hasUnitSellPacks[i])
				{
					switch (unitSellPackCbinDataTypes[i])
					{
						case LONG:
							// The short widens to the width chosen for it, so the reader's
							// matching read and cast to short restore it.
							dos.writeLong(unitSellPacks[i]);
							break;
						case INT:
							dos.writeInt(unitSellPacks[i]);
							break;
						case SHORT:
							dos.writeShort(unitSellPacks[i]);
							break;
					}
				}
			}
		}
		finally
		{
			Common.close(bitos);
			Common.close(dos);
			Common.close(bos);
		}
	}

	/**
	 * Returns object[] [0] = (String[]) price levels, [1] = (long[][]) prices, [2] = (long[]) surcharges,
	 * [3] = (short[]) unit sell packs; null if the stream is null
	 * @throws IOException
	 */
	public static Object[] deserializeFromStream(InputStream is, int numberOfParts) throws IOException
	{
		// Stays null when the stream is null, so callers must handle a null result as well as
		// IOException.
		Object[] result = null;

		if (is != null)
		{
			result = new Object[4];

			BufferedInputStream bufis = null;
			DataInputStream dis = null;
			BitInputStream bis = null;

			try
			{
				bufis = new BufferedInputStream(is, BUFFER_SIZE_IN_BYTES);
				dis = new DataInputStream(bufis);
				bis = new BitInputStream(dis);

				// The reads below follow the exact order serializeToStream writes: the names, then
				// for prices, surcharges and unit sell packs in turn the flag bits, the type bits
				// and the values.
				String levelsString = dis.readUTF();
				// The level count comes from splitting the joined string, which serializeToStream
				// writes only for names without the separator. The limit of -1 keeps trailing
				// empty names.
				String[] levels = levelsString.split(PRICE_LEVELS_SEPARATOR, -1);
				int numberOfLevels = levels.length;

				result[0] = levels;

				// Sized from the caller's part count, not from the stream, which carries no count
				// of its own.
				long[][] allPrices = new long[numberOfParts][];
				result[1] = allPrices;

				long[] allSurcharges = new long[numberOfParts];
				result[2] = allSurcharges;

				short[] allUnitSells = new short[numberOfParts];
				result[3] = allUnitSells;

				boolean[] hasPrices = bis.readBits(numberOfParts);
				WholeNumberType[] cbinDataTypes = readCBinDataTypes(hasPrices, bis);

				for (int i = 0; i < numberOfParts; ++i)
				{
					boolean hasPrice = hasPrices[i];

					if (hasPrice)
					{
						// The price count per part comes from the level count; for example,
						// "Retail,Trade" makes two values read for each flagged part.
						long[] prices = new long[numberOfLevels];

						switch (cbinDataTypes[i])
						{
							case LONG:

								for (int j = 0; j < numberOfLevels; ++j)
								{
									prices[j] = dis.readLong();
								}

								break;
							case INT:

								for (int j = 0; j < numberOfLevels; ++j)
								{
									prices[j] = dis.readInt();
								}

								break;
							case SHORT:

								for (int j = 0; j < numberOfLevels; ++j)
								{
									prices[j] = dis.readShort();
								}

								break;
						}

						allPrices[i] = prices;
					}
					else
					{
						// Unflagged parts come back as null rather than an empty array, so callers
						// must null-check each part.
						allPrices[i] = null;
					}
				}

				// Surcharge flags begin right after the last price value, so a wrong part count or
				// level count earlier shifts every later read.
				boolean[] hasSurcharges = bis.readBits(numberOfParts);
				WholeNumberType[] surchargesCbinDataTypes = readCBinDataTypes(hasSurcharges, bis);

				for (int i = 0; i < numberOfParts; ++i)
				{
					if (hasSurcharges[i])
					{
						switch (surchargesCbinDataTypes[i])
						{
							case LONG:
								allSurcharges[i] = dis.readLong();
								break;
							case INT:
								allSurcharges[i] = dis.readInt();
								break;
							case SHORT:
								allSurcharges[i] = dis.readShort();
								break;
						}
					}
					else
					{
						allSurcharges[i] = 0;
					}
				}

				boolean[] hasUnitSells = bis.readBits(numberOfParts);
				WholeNumberType[] unitSellsCbinDataTypes = readCBinDataTypes(hasUnitSells, bis);

				for (int i = 0; i < numberOfParts; ++i)
				{
					if (hasUnitSells[i])
					{
						switch (unitSellsCbinDataTypes[i])
						{
							case LONG:
								// For streams from serializeToStream these values began as shorts,
								// so the cast restores them.
								allUnitSells[i] = (short)dis.readLong();
								break;
							case INT:
								allUnitSells[i] = (short)dis.readInt();
								break;
							case SHORT:
								allUnitSells[i] = dis.readShort();
								break;
						}
					}
					else
					{
						allUnitSells[i] = 0;
					}
				}
			}
			finally
			{
				Common.close(bufis);
				Common.close(bis);
				Common.close(dis);
			}
		}

		return result;
	}

	/**
	 * Chooses one type per flagged part from all of its prices and packs two bits per flagged
	 * part, with no gap for unflagged ones. For example, flags true,false,true give four bits: the
	 * first pair for part 0 and the second for part 2. The returned array holds null at unflagged
	 * positions.
	 */
	protected static WholeNumberType[] writeCBinDataTypes(BitOutputStream bitos, long[][] prices, boolean[] hasPrices) throws IOException
	{
		int numberOfParts = prices.length;
		int numberOfPartsWithPrices = ArrayUtils.countTrue(hasPrices);

		WholeNumberType[] result = getWholeNumberTypesArray(prices, hasPrices);
		boolean[] bits = new boolean[numberOfPartsWithPrices * 2];
		int position = 0;

		for (int i = 0; i < numberOfParts; ++i)
		{
			if (hasPrices[i])
			{
				result[i] = WholeNumberType.getMinimalType(prices[i]);

				boolean[] bitRepresentation = result[i].get2BitRepresentation();

				bits[position] = bitRepresentation[0];
				bits[position + 1] = bitRepresentation[1];

				position += 2;
			}
		}

		bitos.writeBits(bits);

		return result;
	}

	/**
	 * Same bit layout as the long[][] overload, but with one value per part; used for surcharges.
	 */
	protected static WholeNumberType[] writeCBinDataTypes(BitOutputStream bitos, long[] prices, boolean[] hasPrices) throws IOException
	{
		int numberOfParts = prices.length;
		int numberOfPartsWithPrices = ArrayUtils.countTrue(hasPrices);

		WholeNumberType[] result = getWholeNumberTypesArray(prices, hasPrices);
		boolean[] bits = new boolean[numberOfPartsWithPrices * 2];
		int position = 0;

		for (int i = 0; i < numberOfParts; ++i)
		{
			if (hasPrices[i])
			{
				result[i] = WholeNumberType.getMinimalType(prices[i]);

				boolean[] bitRepresentation = result[i].get2BitRepresentation();

				bits[position] = bitRepresentation[0];
				bits[position + 1] = bitRepresentation[1];

				position += 2;
			}
		}

		bitos.writeBits(bits);

		return result;
	}

	/**
	 * Same bit layout with one short per part; used for unit sell packs.
	 */
	protected static WholeNumberType[] writeCBinDataTypes(BitOutputStream bitos, short[] prices, boolean[] hasPrices) throws IOException
	{
		int numberOfParts = prices.length;
		int numberOfPartsWithPrices = ArrayUtils.countTrue(hasPrices);

		WholeNumberType[] result = getWholeNumberTypesArray(prices, hasPrices);
		boolean[] bits = new boolean[numberOfPartsWithPrices * 2];
		int position = 0;

		for (int i = 0; i < numberOfParts; ++i)
		{
			if (hasPrices[i])
			{
				result[i] = WholeNumberType.getMinimalType(prices[i]);

				boolean[] bitRepresentation = result[i].get2BitRepresentation();

				bits[position] = bitRepresentation[0];
				bits[position + 1] = bitRepresentation[1];

				position += 2;
			}
		}

		bitos.writeBits(bits);

		return result;
	}

	/**
	 * Gives one entry per part, null where the part is not flagged; writeCBinDataTypes then fills
	 * the same entries again.
	 */
	protected static WholeNumberType[] getWholeNumberTypesArray(long[][] prices, boolean[] hasPrices)
	{
		int numberOfParts = prices.length;

		WholeNumberType[] result = new WholeNumberType[numberOfParts];

		for (int i = 0; i < numberOfParts; ++i)
		{
			if (hasPrices[i])
			{
				result[i] = WholeNumberType.getMinimalType(prices[i]);
			}
		}

		return result;
	}

	protected static WholeNumberType[] getWholeNumberTypesArray(long[] prices, boolean[] hasPrices)
	{
		int numberOfParts = prices.length;

		WholeNumberType[] result = new WholeNumberType[numberOfParts];

		for (int i = 0; i < numberOfParts; ++i)
		{
			if (hasPrices[i])
			{
				result[i] = WholeNumberType.getMinimalType(prices[i]);
			}
		}

		return result;
	}

	protected static WholeNumberType[] getWholeNumberTypesArray(short[] prices, boolean[] hasPrices)
	{
		int numberOfParts = prices.length;

		WholeNumberType[] result = new WholeNumberType[numberOfParts];

		for (int i = 0; i < numberOfParts; ++i)
		{
			if (hasPrices[i])
			{
				result[i] = WholeNumberType.getMinimalType(prices[i]);
			}
		}

		return result;
	}

	/**
	 * Writes one bit per part in part order with no length prefix, so the reader must already know
	 * the part count.
	 */
	protected static boolean[] writeHasPrices(BitOutputStream bitos, long[][] prices) throws IOException
	{
		boolean[] hasPrices = getHasPricesArray(prices);

		bitos.writeBits(hasPrices);

		return hasPrices;
	}

	protected static boolean[] writeHasSurcharges(BitOutputStream bitos, long[] surcharges) throws IOException
	{
		boolean[] hasSurcharges = getHasSurchargesArray(surcharges);

		bitos.writeBits(hasSurcharges);

		return hasSurcharges;
	}

	protected static boolean[] writeHasUnitSellPacks(BitOutputStream bitos, short[] unitSellPacks) throws IOException
	{
		boolean[] hasUnitSellPacks = getHasUnitSellPacksArray(unitSellPacks);

		bitos.writeBits(hasUnitSellPacks);

		return hasUnitSellPacks;
	}

	/**
	 * A part counts as priced when it is non-null and has at least one non-negative entry, so 0
	 * counts as a price. A part holding only negative entries, such as {-1, -1}, is flagged false
	 * and reads back as null.
	 */
	protected static boolean[] getHasPricesArray(long[][] prices)
	{
		boolean[] hasPrices = new boolean[prices.length];

		for (int i = 0; i < prices.length; ++i)
		{
			// Assume false until proven otherwise
			hasPrices[i] = false;

			if (prices[i] != null)
			{
				for (long price : prices[i])
				{
					if (price >= 0)
					{
						hasPrices[i] = true;

						break;
					}
				}
			}
		}

		return hasPrices;
	}

	/**
	 * Requires strictly positive values, unlike prices, so a surcharge of 0 is not written.
	 */
	protected static boolean[] getHasSurchargesArray(long[] surcharges)
	{
		boolean[] hasSurcharges = new boolean[surcharges.length];

		for (int i = 0; i < surcharges.length; ++i)
		{
			hasSurcharges[i] = surcharges[i] > 0;
		}

		return hasSurcharges;
	}

	protected static boolean[] getHasUnitSellPacksArray(short[] unitSellPacks)
	{
		boolean[] hasUnitSellPacks = new boolean[unitSellPacks.length];

		for (int i = 0; i < unitSellPacks.length; ++i)
		{
			hasUnitSellPacks[i] = unitSellPacks[i] > 0;
		}

		return hasUnitSellPacks;
	}

	/**
	 * Reads two bits per flagged part; for example, three true flags read six bits.
	 */
	private static WholeNumberType[] readCBinDataTypes(boolean[] hasPrices, BitInputStream bis) throws IOException
	{
		int numberOfPartsWithPrices = ArrayUtils.countTrue(hasPrices);

		boolean[] bits = bis.readBits(numberOfPartsWithPrices * 2);

		return getWholeNumberTypeArray(bits, hasPrices);
	}

	/**
	 * Walks the flags in part order and takes the next two bits for each true flag, matching the
	 * packing in writeCBinDataTypes; unflagged parts get null and take no bits.
	 */
	protected static WholeNumberType[] getWholeNumberTypeArray(boolean[] bits, boolean[] hasPrices)
	{
		WholeNumberType[] result = new WholeNumberType[hasPrices.length];
		int position = 0;
		int hasPricesLength = hasPrices.length;

		for (int i = 0; i < hasPricesLength; ++i)
		{
			if (hasPrices[i])
			{
				result[i] = WholeNumberType.getWholeNumberType(bits[position], bits[position + 1]);
				position += 2;
			}
		}

		return result;
	}
}
