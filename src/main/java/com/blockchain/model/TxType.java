package com.blockchain.model;

/**
 * What a transaction does. The type is serialized and hashed as part of
 * the transaction, so it is covered by its id and its signing hashes.
 */
public enum TxType {

    /** The block reward: spends nothing and carries the block's height. */
    COINBASE(0),

    /** Spends previous outputs and pays out new ones. */
    TRANSFER(1);

    /**
     * Written with DataOutputStream.writeByte, which keeps only the low eight bits. Codes must
     * stay within 0 to 255 to remain distinct.
     */
    private final int code;

    TxType(int code) {
        this.code = code;
    }

    /**
     * The byte this type occupies in serialized form. The codes are
     * pinned, so a reordering of the declarations above cannot change
     * anyone's transaction ids or block hashes.
     */
    public int code() {
        return code;
    }

    public static TxType fromCode(int code) {
        // Inverts code(). An unknown code throws rather than returning null.
        for (TxType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        throw new IllegalArgumentException("unknown transaction type code: " + code);
    }
}
