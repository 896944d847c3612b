package com.selnotec.common.web.stripes.type;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * A request parameter whose value the application encrypted, e.g. in a link it sent out, so that the
 * client can neither read nor change it. Stripes binds it through the constructor, which decrypts
 * the parameter; the key lives as long as the application runs.
 */
public class EncryptedRequestParam
{
    private static final SecretKey KEY = createKey();

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final int IV_LENGTH = 12;

    private final String value;

    /**
     * @param encrypted the parameter as {@link #encrypt(String)} made it.
     * @throws IllegalArgumentException if it was not made so.
     */
    public EncryptedRequestParam( String encrypted )
    {
        try
        {
            byte[] bytes = Base64.getUrlDecoder().decode( encrypted );
            Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
            cipher.init( Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec( 128, bytes, 0, IV_LENGTH ) );
            value = new String( cipher.doFinal( bytes, IV_LENGTH, bytes.length - IV_LENGTH ), StandardCharsets.UTF_8 );
        }
        catch ( GeneralSecurityException | RuntimeException e )
        {
            throw new IllegalArgumentException( "Invalid encrypted request parameter.", e );
        }
    }

    /**
     * @return the decrypted value.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Encrypts a value for a request parameter.
     *
     * @param value the value.
     * @return the encrypted value, URL-safe.
     */
    public static String encrypt( String value )
    {
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes( iv );
            Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
            cipher.init( Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec( 128, iv ) );
            byte[] encrypted = cipher.doFinal( value.getBytes( StandardCharsets.UTF_8 ) );
            byte[] bytes = Arrays.copyOf( iv, IV_LENGTH + encrypted.length );
            System.arraycopy( encrypted, 0, bytes, IV_LENGTH, encrypted.length );
            return Base64.getUrlEncoder().withoutPadding().encodeToString( bytes );
        }
        catch ( GeneralSecurityException e )
        {
            throw new IllegalStateException( "Error encrypting a request parameter.", e );
        }
    }

    private static SecretKey createKey()
    {
        try
        {
            KeyGenerator generator = KeyGenerator.getInstance( "AES" );
            generator.init( 128 );
            return generator.generateKey();
        }
        catch ( GeneralSecurityException e )
        {
            throw new IllegalStateException( "No AES key generator.", e );
        }
    }
}
