// Stand-in for EncryptionModule's server: holds the private key of the asset key.ecc.secret and
// keys AES-CBC (zero IV) as ECC does: ECDH with the client's key, SHA-1, first 16 bytes.
package com.lorvelix.utils.stubs;

import org.spongycastle.asn1.x9.ECNamedCurveTable;
import org.spongycastle.util.encoders.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EccServer {
    private static final BigInteger D = new BigInteger("94a8491c2722c297db2bb3993926efe896a46574ce6ee2ba49035038c2ff9eed", 16);
    private final SecretKeySpec key;

    public EccServer(String clientPublicKey) throws Exception {
        byte[] x = ECNamedCurveTable.getByName("P-256").getCurve().decodePoint(Base64.decode(clientPublicKey))
                .multiply(D).normalize().getAffineXCoord().getEncoded();
        key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(x), 16), "AES");
    }

    public String encrypt(String text) throws Exception {
        return Base64.toBase64String(aes(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String text) throws Exception {
        return new String(aes(Cipher.DECRYPT_MODE, Base64.decode(text)), StandardCharsets.UTF_8);
    }

    private byte[] aes(int mode, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, key, new IvParameterSpec(new byte[16]));
        return c.doFinal(in);
    }
}
