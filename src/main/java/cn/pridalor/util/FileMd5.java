/*
 * Computes a file's MD5 digest as a 32-character lowercase hex string, returning null for anything
 * that is not a regular file or on a read error.
 */
package cn.pridalor.util;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileMd5 {
    static public String fileMd5(File file){

        String value=null;
        if(!file.isFile()){
            return null;
        }
        MessageDigest digest=null;
        FileInputStream in=null;
        byte buffer[]=new byte[1024];
        int len;
        try {
            digest=MessageDigest.getInstance("MD5");
            in=new FileInputStream(file);
            while((len=in.read(buffer,0,1024))!=-1){
                digest.update(buffer,0,len);
            }

            // Signum 1 keeps the digest positive, but toString(16) drops leading zeros: a digest
            // starting with 0x0a yields 31 digits, and padLeftZeros restores the leading 0.
            BigInteger bigInt=new BigInteger(1,digest.digest());
            value=bigInt.toString(16);
            value=padLeftZeros(value);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Prepends zeros until the length is 32; null passes through and longer strings are returned
     * unchanged.
     */
    static public String padLeftZeros(String str){
        if(str!=null)
        {
            while (str.length()<32){
                str="0"+str;
            }
        }

        return str;
    }
}
