/*
 * Stand-in for the maker's GOST 34.311 digest (part of its BouncyCastle fork): BouncyCastle's
 * GOST R 34.11-94, which gives 32 bytes, stands in for it.
 */
package kz.prilano.crypto.digests;

import org.bouncycastle.crypto.digests.GOST3411Digest;

public class GammaGost3411Digest
    extends GOST3411Digest
{
}
