/*
 * Gives read access to the group modulus p, the generator g and the public value Ys.
 */
package com.ibm.jsse2;

import java.math.BigInteger;

/** The Diffie-Hellman values a ServerKeyExchange carries. */
interface DHKeyInfo {

    BigInteger getP();

    BigInteger getG();

    BigInteger getYs();
}
