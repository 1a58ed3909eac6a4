/*
 * Stand-in for the maker's key pair generators: BouncyCastle's GOST R 34.10-2001 and RSA
 * generators whose pairs answer their CSP algorithm OID and, after setProfName, are stored in that
 * profile's TumarCSP key container.
 */
package kz.prilano.jce.provider;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

import kz.prilano.tumarcsp.KeyContainer;

public abstract class JDKKeyPairGenerator
    extends KeyPairGenerator
{
    protected KeyPairGenerator generator;
    private String profile;
    private String pin;

    protected JDKKeyPairGenerator(String algorithm)
    {
        super(algorithm);
    }

    public void setProfName(String profile, String pin)
    {
        this.profile = profile;
        this.pin = pin;
    }

    public KeyPair generateKeyPair()
    {
        KeyPair pair = generator.generateKeyPair();
        PublicKey publicKey = GammaTechProvider.withOid(pair.getPublic());
        if (profile != null)
        {
            try
            {
                KeyContainer container = KeyContainer.open(profile, pin);
                container.add(publicKey.getAlgorithm(), pair);
                container.save();
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Error generate key: " + e.getMessage(), e);
            }
        }
        return new KeyPair(publicKey, GammaTechProvider.withOid(pair.getPrivate()));
    }

    /**
     * Key size 256 gives a key on the GOST R 34.10-2001 CryptoPro-A curve.
     */
    public static class ECGOST34310
        extends JDKKeyPairGenerator
    {
        public ECGOST34310()
        {
            super("ECGOST34310");
        }

        public void initialize(int keysize, SecureRandom random)
        {
            if (keysize != 256)
            {
                throw new InvalidParameterException("Unknown key size: " + keysize);
            }
            try
            {
                generator = KeyPairGenerator.getInstance("ECGOST3410", KeyContainer.BC);
                generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"), random);
            }
            catch (Exception e)
            {
                throw new InvalidParameterException(e.getMessage());
            }
        }
    }

    public static class RSA
        extends JDKKeyPairGenerator
    {
        public RSA()
        {
            super("RSA");
        }

        public void initialize(int keysize, SecureRandom random)
        {
            try
            {
                generator = KeyPairGenerator.getInstance("RSA", KeyContainer.BC);
            }
            catch (Exception e)
            {
                throw new InvalidParameterException(e.getMessage());
            }
            generator.initialize(keysize, random);
        }
    }
}
