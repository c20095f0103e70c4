package com.lorvelix.utils.encryptionModule;

import android.content.Context;

import java.io.IOException;

import org.spongycastle.crypto.CryptoException;

/**
 * The cipher that EncryptionModule uses: the ECC of the app, keyed with the server's public key.
 */
public abstract class Cryptographer {

    public static Cryptographer getInstance(Context context) throws IOException {
        return ECC.getCurrent(context);
    }

    public abstract String encryptAsymmetric(byte[] plainText);

    public abstract String decryptAsymmetric(String base64CipherText);

    public abstract String encryptSymmetric(String clearText);

    public abstract byte[] decryptSymmetric(String cipherText) throws CryptoException;
}
