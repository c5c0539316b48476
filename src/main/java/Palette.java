final class Palette {
	/**
	 * 768 shorts, three per entry for 256 entries.
	 */
	public short[] entries = new short[256*3];
}
