/*
 * Offers two separate services: static MIME Base64 decoding of strings and streams through one
 * shared decoder, and per-instance string encryption and decryption. The instance methods call
 * init first, which builds the key generator, key, both ciphers and the Base64 codecs once and
 * keeps them in fields. stringEncode turns text into UTF-8 bytes, encrypts them and returns Base64
 * text, and stringDecode reverses those steps with the same key. Any failure along the way is
 * printed, and the method returns an empty string.
 */
package net.pelraro.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class Tools {
    /**
     * The MIME decoder ignores line separators and other characters outside the Base64 alphabet,
     * so line-wrapped input still decodes.
     */
    private static Base64.Decoder decoder = Base64.getMimeDecoder();

    public static byte[] getBytes(String data) throws Exception {
        return decoder.decode(data);
    }

    public static byte[] getBytes(InputStream data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole decoded content is held in memory before the array is returned.
        doDecode(data, out);
        return out.toByteArray();
    }

    public static void doDecode(InputStream in, OutputStream out) throws
            Exception {
        // wrap returns a stream that decodes while it is read, so copy drives the decoding to the
        // end of the input.
        copy(decoder.wrap(in), out);
    }

    /**
     * 把输入流的内容全部写到输出流
     */
    public static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[4096];
        // read returns -1 only at end of stream, and a read may fill less than the buffer, so only
        // the first n bytes are written each pass; neither stream is closed here.
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
    }

    private String algorithm = "DES";
    private KeyGenerator keygen = null;
    private SecretKey deskey = null;
    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;
    /**
     * These bytes seed the random source that keygen is initialized with, so the key follows from
     * this value; text encoded under one key does not decode under another.
     */
    private String strkey = "CHANGE_ME_KEY";
    private Base64.Encoder base64en = null;
    private Base64.Decoder base64de = null;
    /**
     * This is set even when a step above threw, so init does not retry on later calls.
     */
    private boolean inited = false;

    /**
     * 初始化
     */
    private void init() {
        if (inited)
            return;

        try {
            // Each field is null-checked so that steps already completed are not repeated.
            if (keygen == null) {
                keygen = KeyGenerator.getInstance(algorithm);
                // 使用前设好种子的 SHA1PRNG 在各 JVM 中生成相同的密钥 (new SecureRandom(seed) 则不然)
                SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                random.setSeed(strkey.getBytes());
                keygen.init(random);
            }
            if (deskey == null) {
                deskey = keygen.generateKey();
            }
            if (encryptCipher == null) {
                encryptCipher = Cipher.getInstance(algorithm);
                // Both ciphers use the same deskey, which is why stringDecode can reverse
                // stringEncode.
                encryptCipher.init(Cipher.ENCRYPT_MODE, deskey);
            }
            if (decryptCipher == null) {
                decryptCipher = Cipher.getInstance(algorithm);
                decryptCipher.init(Cipher.DECRYPT_MODE, deskey);
            }
            if (base64en == null) {
                base64en = Base64.getEncoder();
            }
            if (base64de == null) {
                base64de = Base64.getMimeDecoder();
            }
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        }

        inited = true;
    }

    /**
     * 将字串加密
     * @param input 字串
     * @return 加密后的字串
     */
    public String stringEncode(String input) {
        // Null or empty input returns "" without running init.
        if (input == null || input.length() <= 0)
            return "";
        init();

        String output = "";
        byte[] dst = null;
        try {
            dst = encrypt(input.getBytes("UTF8"));
            // Base64 turns the cipher bytes into text; the basic encoder adds no line breaks, and
            // base64de accepts text with or without them.
            output = base64en.encodeToString(dst);
        } catch (Exception e) {
            // If encrypt returned null, encodeToString throws NullPointerException, which is
            // caught here, so output stays "".
            e.printStackTrace();
        } finally {
            dst = null;
        }

        return output;
    }

    /**
     * 将字串解密
     * @param input 字串
     * @return 解密后的字串
     */
    public String stringDecode(String input) {
        if (input == null || input.length() <= 0)
            return "";
        init();

        String output = "";
        byte[] dst = null;
        try {
            // If decrypt returned null, the String constructor throws and is caught below, so
            // output stays "".
            dst = decrypt(base64de.decode(input));
            output = new String(dst, "UTF8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dst = null;
        }

        return output;
    }

    /**
     * 加密byte字串
     * @param byteS byte字串
     * @return 返回加密后的byte字串
     */
    private byte[] encrypt(byte[] byteS) {
        byte[] byteDst = null;

        try {
            // doFinal processes the whole array in one call and resets the cipher to its
            // initialized state, so the same cipher can be reused on the next call.
            byteDst = encryptCipher.doFinal(byteS);
        } catch (IllegalBlockSizeException e1) {
            e1.printStackTrace();
        } catch (BadPaddingException e2) {
            e2.printStackTrace();
        }

        // Null when doFinal threw; the callers turn that into an empty result.
        return byteDst;
    }

    /**
     * 解密byte字串
     * @param byteS byte字串
     * @return 返回解密后的byte字串
     */
    private byte[] decrypt(byte[] byteS) {
        byte[] byteDst = null;

        try {
            byteDst = decryptCipher.doFinal(byteS);
        } catch (IllegalBlockSizeException e1) {
            e1.printStackTrace();
        } catch (BadPaddingException e2) {
            e2.printStackTrace();
        }
        return byteDst;
    }

}
