/*
 * Supplies a per-installation identifier: on first request it writes a random UUID into a file
 * named INSTALLATION in the app's private files directory, then reads that file back and caches
 * its text in a static field. Later calls return the cached string, and the method is
 * synchronized, so concurrent first calls create the file only once per process.
 */
package com.bramedor.yy.log;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
    
    private static String s_cachedId = null;
    
    public synchronized static String getInstallationId(Context context){
        
        if(s_cachedId == null){
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try{
                if(!installation.exists()){
                    writeIdFile(installation);
                }
                s_cachedId = readIdFile(installation);
            }catch (Exception e) {
                // Any I/O failure surfaces as an unchecked exception, and the cache stays null, so
                // the next call tries again.
                throw new RuntimeException(e);
            }
        }
        return s_cachedId;
    }
    
    private static String readIdFile(File file) throws IOException{
        
        RandomAccessFile rf = new RandomAccessFile(file, "r");
        byte[] bytes = new byte[(int) rf.length()];
        rf.readFully(bytes);
        rf.close();
        return new String(bytes);
    }
    
    private static void writeIdFile(File file) throws IOException{
        
        FileOutputStream out = new FileOutputStream(file);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
    
}
