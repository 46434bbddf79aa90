package zalsaLix.driverbooker.api;

import ee.zalsalix.core.Encryption.RsaEncryptor;

/**
 * Makes the Authorization-Token: "userId:apiToken" encrypted with the server's RSA public key.
 */
public class ApiServiceTokenHelper {
    private final RsaEncryptor encryptor;

    public ApiServiceTokenHelper(String modulus, String exponent) {
        encryptor = new RsaEncryptor(modulus, exponent);
    }

    public String GenerateToken(int userId, String apiToken) throws Exception {
        return encryptor.rsaEncrypt(userId + ":" + apiToken);
    }
}
