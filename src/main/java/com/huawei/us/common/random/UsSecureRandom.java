/*
 * Lazily builds and caches one SecureRandom, a Bouncy Castle SP 800-90 CTR DRBG over AES that is
 * prediction-resistant and seeded from the platform's strong source.
 */
package com.huawei.us.common.random;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;

public class UsSecureRandom {
    private static SecureRandom SECURE_RANDOM = null;

    
    private static final int CIPHER_LEN = 256;
    
    /**
     * 256 * 3 / 2 = 384 bits of entropy are requested per seeding.
     */
    private static final int ENTROPY_BITS_REQUIRED = 256 * 3 / 2;

    public static synchronized SecureRandom getInstance() throws NoSuchAlgorithmException {
        if (null == SECURE_RANDOM) {
            // If this throws NoSuchAlgorithmException, the cache stays null and the next call
            // retries.
            SecureRandom source = SecureRandom.getInstanceStrong();

            boolean predictionResistant = true;
            BlockCipher cipher = new AESEngine();

            byte[] nonce = null;
            boolean reSeed = false;
            SECURE_RANDOM = new SP800SecureRandomBuilder(source, predictionResistant).setEntropyBitsRequired(ENTROPY_BITS_REQUIRED).buildCTR(cipher, CIPHER_LEN, nonce, reSeed);
        }

        return SECURE_RANDOM;
    }
}
