/**
 * A pseudo-random stream keyed by a byte array (an RC4 key stream): the same key always gives
 * the same sequence. initGame reads the position hash tables from it.
 */
public final class DataReader
{
    /**
     * A permutation of 0..255; with x and y it is the stream's whole state.
     */
    private final int[] state = new int[256];
    private int x;
    private int y;

    public DataReader(ChessCanvas owner, byte[] key)
    {
        for (int i = 0; i < 256; i++)
        {
            this.state[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++)
        {
            // key must hold at least one byte; its bytes are used in turn, cycling when it is
            // shorter than 256.
            j = (j + this.state[i] + (key[i % key.length] & 0xff)) & 0xff;
            swap(i, j);
        }
    }

    private void swap(int i, int j)
    {
        int t = this.state[i];
        this.state[i] = this.state[j];
        this.state[j] = t;
    }

    private int nextByte()
    {
        this.x = (this.x + 1) & 0xff;
        this.y = (this.y + this.state[this.x]) & 0xff;
        swap(this.x, this.y);
        return this.state[(this.state[this.x] + this.state[this.y]) & 0xff];
    }

    /**
     * The next four bytes of the stream, low byte first.
     */
    public int readValue()
    {
        // Java evaluates the operands left to right, so the first byte drawn lands in the low
        // eight bits.
        return nextByte() | nextByte() << 8 | nextByte() << 16 | nextByte() << 24;
    }
}
