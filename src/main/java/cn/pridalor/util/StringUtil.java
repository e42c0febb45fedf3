/*
 * Treats null and zero-length strings as empty; whitespace-only strings count as content.
 */
package cn.pridalor.util;

public class StringUtil {
    public static boolean isEmpty(String str){
        if(str == null)
            return true;
        if(str.isEmpty())
            return true;

        return false;
    }
}
