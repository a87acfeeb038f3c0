/*
 * Immutable pair of a transfer direction, PULL or PUSH, and a transaction id, with a readable
 * string form.
 */
package jms.transaction;

public class TransactionTag
{
    public static final int  PULL = 0;
    public static final int  PUSH = 1;

    int type;
    int txId;

    public TransactionTag(int type, int txId)
    {
        this.type = type;
        this.txId = txId;
    }

    public int getTxId()
    {
        return txId;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Any type other than PULL prints as PUSH; type 0 with txId 5 gives "PULL, TxId: 5".
     */
    public String toString()
    {
        return new StringBuffer()
            .append(type == PULL ? "PULL," : "PUSH,")
            .append(" TxId: ")
            .append(txId)
            .toString();
    }
}
