package com.zenlerio.jio.jiocore.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for copying byte arrays to and from streams.
 */
public class IoUtils
{
    /**
     * Copies bytes to os in 8 KB chunks. Closing the BufferedOutputStream also closes os, so the
     * caller's stream cannot be used afterwards.
     */
    public static void writeBytes(OutputStream os, byte[] bytes) throws IOException
    {
        BufferedOutputStream bos = null;
        ByteArrayInputStream bais = null;

        try
        {
            byte[] buffer = new byte[8192];
            bos = new BufferedOutputStream(os);
            bais = new ByteArrayInputStream(bytes);
            int iLen;

            // An empty array ends the loop on the first read (-1), so nothing is written, but os
            // is still flushed and closed.
            while ((iLen = bais.read(buffer)) > -1)
            {
                bos.write(buffer, 0, iLen);
            }

            // The flush is inside the try so a failed write reaches the caller as an IOException.
            // Errors from the closes in finally are swallowed.
            bos.flush();
        }
        finally
        {
            if (bais != null)
            {
                try
                {
                    bais.close();
                }
                catch(IOException ioEx)
                {
                }
            }

            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch(IOException ioEx)
                {
                }
            }
        }
    }

    /**
     * Read all bytes from the given input stream. The input stream will be closed
     * when its resources are returned.
     *
     * @param inputStream the input stream
     * @return array of bytes read from the input stream
     * @throws IOException if an I/O error occurs
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException
    {
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;

        try
        {
            byte[] buffer = new byte[8192];
            bis = new BufferedInputStream(inputStream);
            baos = new ByteArrayOutputStream();

            int iLen;

            while ((iLen = bis.read(buffer)) > 0)
            {
                baos.write(buffer, 0, iLen);
            }

            // The array is copied out before finally runs, so closing baos afterwards does not
            // affect the result.
            return baos.toByteArray();
        }
        finally
        {
            if (baos != null)
            {
                try
                {
                    baos.close();
                }
                catch(IOException ioEx)
                {
                }
            }

            // Closing bis also closes the caller's inputStream.
            if (bis != null)
            {
                try
                {
                    bis.close();
                }
                catch(IOException ioEx)
                {
                }
            }
        }
    }
}
