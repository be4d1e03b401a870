/*
 * Hashes a string's bytes, in a chosen encoding, with MD5 or SHA-1 and returns the digest as
 * lowercase hex. The overloads without an encoding default to UTF8. Every overload returns an
 * empty string instead of throwing when the algorithm is unsupported, and the one-argument
 * overloads do the same for an unsupported encoding.
 */
package com.velvarex.velvarex.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Simple md5/sha1 hex digests
 */
public class Digest {
    public static String DEFAULT_ENCODING = "UTF8";
    public static String ALGORITHM_MD5 = "MD5";
    public static String ALGORITHM_SHA1 = "SHA-1";

    public static String md5(final String text){
        try{
            return md5(text,DEFAULT_ENCODING);
        }catch (UnsupportedEncodingException e){
        }
        return "";
    }

    public static String md5(final String text,final String encoding) throws UnsupportedEncodingException{
        try{
            return generic(ALGORITHM_MD5,text,encoding);
        }catch (NoSuchAlgorithmException e){
        }
        return "";
    }
    
    public static String sha1(final String text){
        try{
            return sha1(text,DEFAULT_ENCODING);
        }catch (UnsupportedEncodingException e){
        }
        return "";
    }

    public static String sha1(final String text,final String encoding) throws UnsupportedEncodingException{
        try{
            return generic(ALGORITHM_SHA1,text,encoding);
        }catch (NoSuchAlgorithmException e){
        }
        return "";
    }

    public static String generic(final String algorithm, final String text, final String encoding) throws NoSuchAlgorithmException,UnsupportedEncodingException{
        final MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        // A null text throws NullPointerException here, and no overload catches it.
        byte[] digestBytes = messageDigest.digest(text.getBytes(encoding));
        final StringBuffer sb = new StringBuffer();
        for(int i=0;i<digestBytes.length;i++){
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 while
            // keeping any leading zero. For example, byte 0x0a gives 266, then "10a", then "0a",
            // and byte -1 gives 255+256=511, then "1ff", then "ff".
            sb.append(Integer.toString((digestBytes[i] & 0xff) + 0x100,16).substring(1));
        }
        return sb.toString();
    }
}
