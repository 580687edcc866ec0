package com.e1c.chassis.gears.bytesize;

import java.math.BigInteger;

/**
 * Stand-in for the maker's byte size: a count of bytes.
 */
public final class ByteSize implements Comparable<ByteSize> {

	private final BigInteger bytes;

	private ByteSize(BigInteger bytes) {
		this.bytes = bytes;
	}

	public static ByteSize fromBytes(BigInteger bytes) {
		return new ByteSize(bytes);
	}

	public ByteSize multiply(int factor) {
		return new ByteSize(bytes.multiply(BigInteger.valueOf(factor)));
	}

	@Override
	public int compareTo(ByteSize other) {
		return bytes.compareTo(other.bytes);
	}
}
