/**
 * Pairs a bit count with a short array of 1 << bitCount entries, so a count of 8 gives 256 slots.
 */
final class ShortTable
{
  public short[] table;

  public int bitCount;

  public ShortTable(int paramInt)
  {
    this.bitCount = paramInt;
    this.table = new short[1 << paramInt];
  }
}
