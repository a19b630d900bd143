package com.blockchain.model;

import com.blockchain.crypto.Address;

import java.util.Objects;

/**
 * Pays {@code value} smallest units to {@code address}.
 *
 * @param value   amount in the smallest unit, never negative
 * @param address the recipient - requiring a validly formed address here
 *                rejects typos as early as possible
 */
public record TxOutput(long value, String address) {

    public TxOutput {
        // Zero is allowed.
        if (value < 0) {
            throw new IllegalArgumentException("output value must not be negative");
        }
        if (address == null) {
            throw new IllegalArgumentException("output address must not be null");
        }
        Address.requireValid(address);
    }

    @Override
    public String toString() {
        return "TxOutput{" + value + " -> " + address + "}";
    }

    /** Whether this output pays the given address. */
    public boolean paysTo(String candidate) {
        // The address is never null, so a null candidate gives false.
        return Objects.equals(address, candidate);
    }
}
