/*
 * Encrypts a string with an RSA public key built from a Base64 modulus and exponent. It returns
 * the ciphertext bytes as comma-separated unsigned decimals.
 */
package ee.zalsalix.core.Encryption;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class RsaEncryptor {

    String _strModulus;
    String _strExponent;

    public RsaEncryptor(String strModulus, String strExponent) {
        _strModulus = strModulus;
        _strExponent = strExponent;
    }

    /**
     * With PKCS#1 padding, the input can be at most the key size in bytes minus 11, so longer text
     * makes doFinal throw.
     */
    public String rsaEncrypt(String plain) throws Exception, NoSuchPaddingException {
        String encrypted = new String();

        Cipher cipher;

        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        PublicKey publicKey = getPublicKey(_strModulus, _strExponent);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        // getBytes uses the platform default charset.
        byte[] byteArr = plain.getBytes();

        byte[] encryptedBytes = cipher.doFinal(byteArr);

        for (int i = 0; i < encryptedBytes.length; i++) {
            if (encryptedBytes[i] < 0)
                encrypted += encryptedBytes[i] & 0xff;
            else
                encrypted += encryptedBytes[i];

            // Skipping the last byte leaves no trailing comma, so bytes 3, 200 give "3,200".
            if (i == encryptedBytes.length - 1)
                continue;

            encrypted += ",";
        }

        return encrypted;
    }

    private PublicKey getPublicKey(String strModulus, String strExponent)
            throws Exception {
        byte[] expBytes = Base64.decode(strExponent.trim());
        byte[] modBytes = Base64.decode(strModulus.trim());

        // Signum 1 makes both decoded byte arrays positive magnitudes, even when their top bit is
        // set.
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(1,
                modBytes), new BigInteger(1, expBytes));
        KeyFactory fact = KeyFactory.getInstance("RSA");
        return fact.generatePublic(keySpec);
    }
}
