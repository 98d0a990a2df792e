/*
 * Copies all bytes of one file into another by transferring between their file channels.
 */
package com.valdefen.valdefen.statics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileManager {

    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        // Opening the output stream creates dst or empties an existing dst before the copy starts.
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {

            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            // Transfers from position 0 for the source's full size at the time of the call.
            inChannel.transferTo(0, inChannel.size(), outChannel);

        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }
}
