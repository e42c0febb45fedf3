/*
 * Extracts a zip file into a destination folder entry by entry, refusing any entry whose path
 * would resolve outside that folder.
 */
package cn.pridalor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /**
     * Directory entries become folders, and file entries overwrite any existing file. The first
     * rejected or failing entry throws, leaving earlier output in place.
     */
    public static void unzip(String source, String dest) throws IOException {
        ZipInputStream zipInput = new ZipInputStream(new FileInputStream(source));
        try {
            ZipEntry zipEntry  = null;
            while((zipEntry = zipInput.getNextEntry()) != null){
                String file  = zipEntry .getName();
                System.out.println(file);
                if(zipEntry .isDirectory()){
                    String dirpath = file.substring(0, file.length()-1); //If the filename has '/' at the end,it is still OK.
                    File f = entryFile(dest, dirpath);
                    f.mkdirs();
                }else{
                    // Archives need not hold directory entries, so the parent folder is made here.
                    File f = entryFile(dest, file);
                    f.getParentFile().mkdirs();
                    f.createNewFile();
                    FileOutputStream out = new FileOutputStream(f);
                    try {
                        int len = 0;
                        byte[] buf = new byte[1024];
                        while((len = zipInput.read(buf)) != -1){
                            out.write(buf, 0, len);
                            out.flush();
                        }
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            zipInput.close();
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Example: with dest
     * /data/out, the entry ../x resolves to /data/x, which is not under /data/out/, so it throws.
     * Adding the separator to the prefix stops /data/outside from passing as inside /data/out.
     */
    private static File entryFile(String dest, String name) throws IOException {
        String basePath = new File(dest + File.separator).getCanonicalPath();
        File f = new File(dest + File.separator + name);
        String path = f.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // The equality test lets an entry name the destination folder itself.
        if (!path.equals(basePath) && !path.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + name);
        }
        return f;
    }
}
