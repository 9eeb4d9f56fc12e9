package app.arrays;

/**
 Conversions between units of data quantities.
 <p>
 Conversions to a smaller unit that would overflow return {@code Long.MAX_VALUE}
 for positive arguments and {@code Long.MIN_VALUE} for negative arguments.
 */
public enum ByteUnit {
	/**
	 * Downward conversions truncate toward zero: BYTE.toKilobytes(1536) is 1, and -1536 gives -1.
	 */
	BYTE {
		@Override
		public long toKilobytes(long value) { return value / 1024; }

		@Override
		public long toMegabytes(long value) { return value / (1024*1024); }},
	KILOBYTE{
		@Override
		public long toKilobytes(long value) { return value; }

		@Override
		public long toMegabytes(long value) { return value / 1024; }},
	MEGABYTE{
		@Override
		public long toKilobytes(long value) { return multiplyClamped(value, 1024L, 9007199254740991L); }

		@Override
		public long toMegabytes(long value) { return value; }
	},
	GIGABYTE {
		@Override
		public long toKilobytes(long value) { return multiplyClamped( value, 1024L * 1024L, 8796093022207L);}

		@Override
		public long toMegabytes(long value) { return multiplyClamped( value, 1024L, 9007199254740991L);}};

	/**
	 * Returns value * scale, or a Long extreme once |value| passes limit. For example, (3, 1024,
	 * limit) gives 3072.
	 */
	static long multiplyClamped( long value, long scale, long limit) {
		if (value > limit) return Long.MAX_VALUE;
		if (value < -limit) return Long.MIN_VALUE;
		return value * scale;
	}


	abstract public long toKilobytes(long value);
	abstract public long toMegabytes(long value);
}
