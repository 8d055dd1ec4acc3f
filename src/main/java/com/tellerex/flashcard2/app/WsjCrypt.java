/*
 * Turns text into a hex string with a fixed AES/CBC key and IV, and back again, for the app's
 * server exchanges. kmEncode adds 32 random capital letters in front, pads with spaces to a
 * 16-byte boundary, encrypts, hex-encodes and appends an 8-character checksum taken from that hex.
 * kmDecode reverses these steps and returns "ERROR" when the checksum does not match. createPass
 * and checkPass build and verify a 128-digit pass string. Every encrypt and decrypt re-initialises
 * the single Cipher, so calls on one instance must not overlap.
 */
package com.tellerex.flashcard2.app;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WsjCrypt {
    private String iv = "IV_PLACEHOLDER16";
    private String SecretKey = "KEY_PLACEHOLDER1";
    /**
     * Used only for the random prefix letters; createPass uses SecureRandom instead.
     */
    private Random rand = new Random();
    private IvParameterSpec ivspec;
    private SecretKeySpec keyspec;
    private Cipher cipher;

    private IvParameterSpec ivspec2;
    private SecretKeySpec keyspec2;

    public WsjCrypt() {
        super();
        // AES needs a 16-byte IV and a 16, 24 or 32-byte key; these strings are turned into bytes
        // with the default charset.
        ivspec = new IvParameterSpec(iv.getBytes());
        keyspec = new SecretKeySpec(SecretKey.getBytes(), "AES");

        try {
            // If this lookup fails, cipher stays null. encrypt and decrypt then wrap the resulting
            // exception, so kmEncode and kmDecode return null.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

    }


    public String kmEncode(String plainText) {
        // A null argument throws here, outside the try.
        plainText = plainText.trim();
        char[] prefix = new char[32];
        String cipher = null;

        try {
            for (int x = 0; x < 32; x++) {
                // nextInt(25) gives 0 to 24, so each letter is 'A' to 'Y'.
                prefix[x] = (char) (rand.nextInt(25) + 65);
            }
            // For a 5-byte text, 37 bytes pad to 48 and become 96 hex characters. Adding 8
            // checksum characters gives 104.
            cipher = bytesToHex(encrypt(String.valueOf(prefix) + plainText));
            cipher = cipher + checkSum(cipher);

        }
        catch (Exception ex) {
            ex.printStackTrace();
            cipher = null;
        }
        return cipher;

    }


    /**
     * Returns null for null, too-short or undecryptable input, and "ERROR" when the last 8
     * characters do not match checkSum of the rest.
     */
    public String kmDecode(String cipherText) {

        String plainText;
        try {
            cipherText = cipherText.trim();
            int len2 = cipherText.length();
            String checksum = cipherText.substring(len2 - 8);
            cipherText = cipherText.substring(0, len2 - 8);

            if (checksum.equals(checkSum(cipherText))) {
                byte[] decryptByte = decrypt(cipherText);
                plainText = new String(decryptByte);
                // Drops the 32-letter prefix; trim removes the padding spaces and any trailing
                // spaces of the original text.
                plainText = plainText.substring(32).trim();
            }
            else {
                plainText = "ERROR";
            }

        }
        catch (Exception ex) {
            plainText = null;
            ex.printStackTrace();

        }

        return plainText;
    }


    /**
     * Reads eight characters at fixed positions, the highest being 18, so str needs at least 19
     * characters or it throws. Hex from kmEncode is always at least 96 characters.
     */
    private String checkSum(String str) {
        int[] array = new int[] { 17, 18, 7, 1, 13, 9, 11, 3 };
        char[] cc = new char[8];

        for (int x = 0; x < 8; x++) {
            cc[x] = str.charAt(array[x]);
        }

        return String.valueOf(cc);
    }


    /**
     * Builds a 16-character key from fixed positions of pass and compares it with targetKey. The
     * highest position is 124, so a shorter or null pass gives false, as does a null targetKey.
     */
    public boolean checkPass(String pass, String targetKey) {
        boolean res;
        int[] array = new int[] { 94, 96, 58, 22, 111, 90, 121, 20, 28, 33, 77, 103, 83, 124, 82, 43 };
        char[] cc = new char[16];
        try {
            for (int x = 0; x < 16; x++) {
                cc[x] = pass.charAt(array[x]);
            }
            String key2 = String.valueOf(cc);
            if (targetKey == null)
                res = false;
            else if (targetKey.equals(key2))
                res = true;
            else
                res = false;

        }
        catch (Exception e) {
            res = false;

        }
        return res;

    }


    /**
     * Appends 127 SecureRandom digits, then one digit that makes the digit sum a multiple of 8.
     * For a sum of 570, 570 % 8 = 2, so adjust is 6. A sum already divisible by 8 gives adjust 8,
     * still one digit, so the pass is 128 characters.
     */
    public String createPass() {

        StringBuilder sb = new StringBuilder();
        Random random = new SecureRandom();
        int passTemp;
        int passSum = 0;

        for (int y = 0; y < 127; y++) {
            passTemp = random.nextInt(10);
            passSum = passSum + passTemp;
            sb.append(passTemp);
        }
        int adjust = 8 - (passSum % 8);
        sb.append(adjust);
        if ((adjust + passSum) % 8 == 0) {

            return sb.toString();
        }
        else {
            return "ERRORPASS";
        }

    }


    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0) {
            throw new Exception("Empty string");
        }

        byte[] encrypted = null;

        try {
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            // NoPadding accepts only whole 16-byte blocks, which padString supplies.
            encrypted = cipher.doFinal(padString(text).getBytes());

        }
        catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }
        return encrypted;

    }


    public byte[] decrypt(String code) throws Exception {
        if (code == null || code.length() == 0) {
            throw new Exception("Empty string");
        }

        byte[] decrypted = null;

        try {
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            // The hex must decode to a multiple of 16 bytes, or doFinal throws and the error is
            // rewrapped.
            decrypted = cipher.doFinal(hexToBytes(code));

        }
        catch (Exception e) {

            throw new Exception("[decrypt] " + e.getMessage());

        }
        return decrypted;

    }


    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;

        }

        int len = data.length;
        String str = "";
        for (int i = 0; i < len; i++) {
            // Bytes below 16 get a leading zero, so each byte is two lowercase digits: 0x0A
            // becomes "0a".
            if ((data[i] & 0xFF) < 16)
                str = str + "0" + java.lang.Integer.toHexString(data[i] & 0xFF);
            else
                str = str + java.lang.Integer.toHexString(data[i] & 0xFF);
        }
        return str;
    }


    public static byte[] hexToBytes(String str) {
        if (str == null) {
            return null;
        }
        else if (str.length() < 2) {
            return null;
        }
        else {
            // Reads whole pairs only, so an odd last character is dropped.
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i = 0; i < len; i++) {
                buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
            }
            return buffer;
        }

    }


    private static String padString(String source) {

        int paddingChar = ' ';
        int size = 16;
        // Counts bytes, not chars, so multi-byte characters are padded correctly.
        int x = source.getBytes().length % size;
        // Always 1 to 16: 37 bytes get 11 spaces, and 48 bytes get a full 16, making 64.
        int padLength = size - x;
        StringBuilder sb = new StringBuilder(source);

        for (int i = 0; i < padLength; i++) {
            sb.append((char) paddingChar);
        }
        return sb.toString();
    }

}
