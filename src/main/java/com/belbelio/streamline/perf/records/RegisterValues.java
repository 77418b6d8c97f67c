/*
 * Pairs register numbers with values by index: registerValues[i] is the value of register
 * registerNumbers[i]. The constructor rejects arrays of different lengths with an
 * IllegalArgumentException and stores both as given, so later changes by the caller show through.
 */
package com.belbelio.streamline.perf.records;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Sampled registers: the register numbers the attribute asked for and the value of each.
 */
public final class RegisterValues
{
	public final int @NonNull [] registerNumbers;
	public final long @NonNull [] registerValues;

	public RegisterValues(int @NonNull [] registerNumbers, long @NonNull [] registerValues)
	{
		if (registerNumbers.length != registerValues.length)
		{
			throw new IllegalArgumentException();
		}
		this.registerNumbers = registerNumbers;
		this.registerValues = registerValues;
	}
}
