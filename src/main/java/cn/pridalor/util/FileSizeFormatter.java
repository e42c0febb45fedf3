/*
 * Turns a byte count into a one-decimal string with a Byte, KB, MB or GB suffix, stepping by 1024.
 */
package cn.pridalor.util;

import java.text.DecimalFormat;

public class FileSizeFormatter {
 
    /**  
     * 保留1位小数  
     */  
    static DecimalFormat decimalFormat = new DecimalFormat("0.0");  
      
    public static String format(float size){  
        return decimalFormat.format(size);  
    }  
      
    /**
     * Example: 1536 is below 1024*1024, so it becomes 1536/1024 = 1.5 and returns "1.5KB"; values
     * of 1 GiB or more take the GB branch.
     */
    public static String formatSize(int size){  
        String fileSize = "";  
        String tag = "";  
        if(size < 1024){  
            tag = "Byte";  
            fileSize = format(size * 1f);  
        }else if(size < 1024 * 1024){  
            tag = "KB";  
            fileSize = format(size * 1f / 1024);  
        }else if(size < 1024 * 1024 * 1024){  
            tag = "MB";  
            fileSize = format(size * 1f / (1024 * 1024));  
        }else{  
            tag = "GB";  
            fileSize = format(size * 1f / (1024 * 1024 * 1024));  
        }  
        return  fileSize + tag;  
    } 
}
