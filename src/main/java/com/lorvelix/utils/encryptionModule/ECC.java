/*
 * Holds one in-memory ECDH-derived AES key used to encrypt and decrypt strings. On the first
 * getCurrent call, it reads the server's encoded public point from the asset key.ecc.secret. It
 * then generates a fresh client key pair on a prime-field curve built from literal parameters and
 * Base64-encodes the client's public point for getClientPublicKey. It hashes the ECDH shared
 * secret with SHA-1 down to a 16-byte key. encryptSymmetric and decryptSymmetric run padded AES in
 * CBC mode under that key through callCipher, with Base64 on the cipher-text side.
 */
package com.lorvelix.utils.encryptionModule;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.BasicAgreement;
import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.CryptoException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.agreement.ECDHBasicAgreement;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.encoders.Base64;

public final class ECC extends Cryptographer {

    private ECC() {
    }

    /**
     * Creation is lazy: only the first call's context is used to read the asset, and later calls
     * return the same instance, key pair and derived key.
     */
    public static ECC getCurrent(Context context) throws IOException {
        if (_current == null) {
            _current = new ECC();
            _current._serverPublicKey = _current.loadPublicKey(context);
            _current.init(_current._serverPublicKey);
        }
        return _current;
    }

    private static ECC _current;

    /**
     * Base64 text of the client's encoded public point, set in init and returned by
     * getClientPublicKey.
     */
    private String _clientPublicKey;
    /**
     * The 16-byte AES key derived in generateSymmetricKey; both symmetric methods read it.
     */
    private byte[] _symmetricKey;
    private byte[] _serverPublicKey;

    @Override
    public String encryptAsymmetric(byte[] plainText) {
        return null;
    }

    @Override
    public String decryptAsymmetric(String base64CipherText) {
        return null;
    }

    /**
     * Returns the asset's raw bytes, which init treats as the server's encoded public point.
     */
    private byte[] loadPublicKey(Context context) throws IOException {
        InputStream inputStream = context.getAssets().open("key.ecc.secret");
        int size = inputStream.available();
        byte[] buffer = new byte[size];
        inputStream.read(buffer, 0, size);
        return buffer;
    }

    private void init(byte[] serverPublicKey) {
        // Curve y² = x³ + ax + b over the prime field given by the first literal, with a and b
        // given by the next two.
        ECCurve curve = new ECCurve.Fp(
                new BigInteger("115792089210356248762697446949407573530086143415290314195533631308867097853951"),
                new BigInteger("115792089210356248762697446949407573530086143415290314195533631308867097853948"),
                new BigInteger("41058363725152142129326129780047268409114441015993725554835256314039467401291"));

        // Base point G; the final true requests compressed encoding whenever the point is encoded.
        ECPoint G = curve.createPoint(new BigInteger("48439561293906451759052585252797914202762949526041747995844080717082404635286"),
                new BigInteger("36134250956749795798585127919587881956611106672985015071877198253568414405109"), true);

        // n is the order of G, which bounds the private scalars the key generator picks.
        BigInteger n = new BigInteger("115792089210356248762697446949407573529996955224135760342422259061068512044369");

        ECDomainParameters ecParams = new ECDomainParameters(curve, G, n);


        AsymmetricCipherKeyPair asymmetricCipherKeyPair = generateECKeyPair(ecParams);
        ECPublicKeyParameters ecPub = (ECPublicKeyParameters) asymmetricCipherKeyPair.getPublic();
        // The public point is rebuilt with the compression flag set, so getEncoded yields its
        // compressed form.
        ECPoint point = curve.createPoint(ecPub.getQ().getX().toBigInteger(), ecPub.getQ().getY().toBigInteger(), true);
        _clientPublicKey = new String(Base64.encode(point.getEncoded()));

        // The server key is decoded on the same domain parameters; decodePoint throws if the
        // encoding is invalid, and the exception escapes from getCurrent.
        ecPub = new ECPublicKeyParameters(curve.decodePoint(serverPublicKey), ecParams);
        _symmetricKey = generateSymmetricKey(asymmetricCipherKeyPair.getPrivate(), ecPub);
    }

    private AsymmetricCipherKeyPair generateECKeyPair(ECDomainParameters ecParameters) {
        ECKeyPairGenerator keyGen = new ECKeyPairGenerator();
        SecureRandom secureRandom = new SecureRandom();
        ECKeyGenerationParameters keyGenParam = new ECKeyGenerationParameters(ecParameters, secureRandom);
        keyGen.init(keyGenParam);
        return keyGen.generateKeyPair();
    }

    /**
     * Runs ECDH with the client private key and the server public key. It pads the shared
     * x-coordinate to the field's byte length, hashes it with SHA-1 (20 bytes) and keeps the first
     * 16 bytes as an AES-128 key.
     */
    private byte[] generateSymmetricKey(CipherParameters mobilePrivateKey, CipherParameters serverPublicKey) {
        byte[] symmetricKey = new byte[16];
        BasicAgreement agree = new ECDHBasicAgreement();
        agree.init(mobilePrivateKey);
        byte[] bytes = asUnsignedByteArray(getFieldSize(mobilePrivateKey), agree.calculateAgreement(serverPublicKey));
        SHA1Digest digest = new SHA1Digest();
        digest.update(bytes, 0, bytes.length);
        byte[] digestedBytes = new byte[digest.getDigestSize()];
        digest.doFinal(digestedBytes, 0);
        System.arraycopy(digestedBytes, 0, symmetricKey, 0, 16);
        return symmetricKey;
    }

    public String getClientPublicKey() {
        return _clientPublicKey;
    }

    public byte[] base64Encoder(byte[] bytes) {
        return Base64.encode(bytes);
    }

    /**
     * Allocates getOutputSize bytes, an upper bound, then trims to what processBytes and doFinal
     * actually wrote. For example, 32 cipher bytes get a 32-byte buffer, but padding removal may
     * leave 20 plain bytes, which are copied out.
     */
    private byte[] callCipher(BufferedBlockCipher cipher, byte[] data) {
        int outputSize = cipher.getOutputSize(data.length);
        byte[] tmp = new byte[outputSize];

        int processLength = cipher.processBytes(data, 0, data.length, tmp, 0);

        int returnLength = 0;
        try {
            returnLength = processLength + cipher.doFinal(tmp, processLength);
        } catch (InvalidCipherTextException e) {
            // A wrong key or corrupt padding surfaces here as an unchecked exception;
            // decryptSymmetric turns it into a CryptoException.
            throw new RuntimeException("can not decrypt text: " + e.getMessage());
        }

        byte[] returnBytes;
        if (returnLength < tmp.length) {
            returnBytes = new byte[returnLength];
            System.arraycopy(tmp, 0, returnBytes, 0, returnLength);
        } else {
            returnBytes = tmp;
        }
        return returnBytes;
    }

    @Override
    public String encryptSymmetric(String clearText) {
        byte[] keyParam = _symmetricKey;

        byte[] secret;
        try {
            secret = clearText.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "UnsupportedEncodingException" + e.getMessage();
        }
        byte[] returnBytes;
        // Empty input skips AES and gives an empty result rather than a full padding block.
        if (secret == null || secret.length == 0) {
            returnBytes = new byte[0];
        } else {
            BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
            cipher.init(true, new KeyParameter(keyParam));
            returnBytes = callCipher(cipher, secret);
        }
        return new String(base64Encoder(returnBytes));
    }

    @Override
    public byte[] decryptSymmetric(String cipherText) throws CryptoException {
        try {
            byte[] keyParam = _symmetricKey;
            byte[] secret = Base64.decode(cipherText);

            byte[] returnBytes;
            if (secret == null || secret.length == 0) {
                returnBytes = new byte[0];
            } else {
                BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
                cipher.init(false, new KeyParameter(keyParam));
                returnBytes = callCipher(cipher, secret);
            }
            return returnBytes;
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * Rounds the field's bit size up to whole bytes; for example, 256 bits gives (256 + 7) / 8 =
     * 32 and 521 bits gives 66.
     */
    public static int getFieldSize(CipherParameters mobilePrivateKey) {
        return (((ECPrivateKeyParameters) mobilePrivateKey).getParameters().getCurve().getFieldSize() + 7) / 8;
    }

    /**
     * Converts BigInteger's two's-complement bytes to an unsigned big-endian array of exactly
     * length bytes, left-padded with zeros.
     */
    public static byte[] asUnsignedByteArray(int length, BigInteger value) {
        byte[] bytes = value.toByteArray();

        // A leading zero is only a sign byte. For example, with length 32, a 33-byte array
        // starting with 0 has 32 bytes copied, and a 32-byte one starting with 0 becomes one zero
        // pad plus 31 bytes.
        if (bytes[0] == 0) {
            if (bytes.length - 1 > length)
                throw new IllegalArgumentException("standard length exceeded for value");

            byte[] tmp = new byte[length];
            System.arraycopy(bytes, 1, tmp, tmp.length - (bytes.length - 1), bytes.length - 1);
            return tmp;
        } else if (bytes.length == length) {
            return bytes;
        } else {
            // A value shorter than length, such as 31 bytes for length 32, gets one leading zero;
            // a longer value can't fit and is refused.
            if (bytes.length > length) {
                throw new IllegalArgumentException("standard length exceeded for value");
            }

            byte[] tmp = new byte[length];
            System.arraycopy(bytes, 0, tmp, tmp.length - bytes.length, bytes.length);
            return tmp;
        }
    }
}
