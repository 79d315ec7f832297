package com.obmetra.jsputils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;

public class EncodingUtils
{
    /**
     * Escapes a value for a URL query, so that its own ?, &amp; and = stay inside the value.
     */
    public static String urlEscape(String str)
    {
        try
        {
            return URLEncoder.encode(str, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes a URL-encoded value, e.g. "a%40b" gives "a@b".
     */
    public static String decodeVar(String str)
    {
        try
        {
            return URLDecoder.decode(str, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static String base64Encode(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }
}
