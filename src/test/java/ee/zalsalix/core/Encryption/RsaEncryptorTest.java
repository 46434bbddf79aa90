/*
 * Checks RsaEncryptor's output format and that it round-trips. The string must be 128
 * comma-separated decimals, each below 256. Decrypting those bytes with the private key from the
 * server's data file must give back the plaintext.
 */
package ee.zalsalix.core.Encryption;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.Cipher;

import zalsaLix.driver.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RsaEncryptorTest {
    @Test
    public void outputIsCommaSeparatedUnsignedBytesThatTheKeyDecrypts() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String out = new RsaEncryptor(c.getString(R.string.modulus), c.getString(R.string.exponent)).rsaEncrypt("secret1");
        // 128 values are the 128 bytes of a 1024-bit modulus; each has one to three digits and no
        // sign.
        assertTrue(out, out.matches("(\\d{1,3},){127}\\d{1,3}"));
        String[] parts = out.split(",");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            int b = Integer.parseInt(parts[i]);
            assertTrue(out, b < 256);
            // The cast wraps values from 128 to 255 to negative bytes, e.g. 200 becomes -56, which
            // keeps the bit pattern the cipher needs.
            bytes[i] = (byte) b;
        }
        JsonObject rsa = JsonParser.parseReader(new FileReader("stubs/server/data.json")).getAsJsonObject().getAsJsonObject("Rsa");
        // The padding must match the encryptor's, or doFinal fails with BadPaddingException.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateKeySpec(number(rsa, "Modulus"), number(rsa, "PrivateExponent"))));
        assertEquals("secret1", new String(cipher.doFinal(bytes), "UTF-8"));
    }

    private static BigInteger number(JsonObject rsa, String name) {
        // Signum 1 reads the bytes as an unsigned big-endian number, so a leading byte of 0x80 or
        // more does not make it negative.
        return new BigInteger(1, java.util.Base64.getDecoder().decode(rsa.get(name).getAsString()));
    }
}
