/*
 * Encrypts and decrypts bytes with Triple DES in CBC mode with PKCS5 padding. Every call uses the
 * key fixed at construction and the same IV, so decrypt reverses encrypt. Byte and String entry
 * points share one cipher routine.
 */
package com.cytanex.android.util;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptorTripleDes
{
    private final SecretKeySpec _key; // 24 byte (192 bit)

    public EncryptorTripleDes()
    {
        _key = new SecretKeySpec("REPLACE_WITH_24BYTE_KEY_".getBytes() , "DESede");
    }

    public byte[] encrypt(byte[] clearText)
    {
        return doCipher(clearText , Cipher.ENCRYPT_MODE);
    }

    public byte[] decrypt(byte[] encryptedText)
    {
        return doCipher(encryptedText , Cipher.DECRYPT_MODE);
    }

    public byte[] encrypt(String clearText) throws UnsupportedEncodingException
    {
        return this.encrypt(clearText.getBytes("UTF-8"));
    }

    public String decryptAsString(byte[] encryptedText)
    {
        return new String(this.decrypt(encryptedText));
    }

    /**
     * A new Cipher is built per call, so an instance keeps no cipher state between calls. Any
     * failure, such as bad padding on wrong input, is rethrown unchecked.
     */
    private byte[] doCipher(byte[] text, int mode)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            // Uses an Initialization Vector with all zeros.
            cipher.init(mode , _key , new IvParameterSpec(new byte[8]));
            // Padding rounds the output up to whole 8-byte blocks: 5 bytes encrypt to 8, and 8
            // bytes encrypt to 16.
            return cipher.doFinal(text);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
