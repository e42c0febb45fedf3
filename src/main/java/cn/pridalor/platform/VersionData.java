package cn.pridalor.platform;

import cn.pridalor.util.JsonUtil;

/**
 * One entry of the resource server's version list, and the form in which the installed version
 * is stored. type 1 is a release, type 2 a test version.
 */
public class VersionData {
    public String version;
    public int type;
    public String md5;
    public String fileName;
    public int size;

    public int getVersion() {
        return getVersionFromStr(version);
    }

    /**
     * Turns a dotted version of up to three parts, such as "1.2.3", into an int that orders
     * versions: each part takes three decimal digits and a missing part counts as 0, so "1.1"
     * equals "1.1.0". Null or junk gives 0.
     */
    public static int getVersionFromStr(String str) {
        if (str == null) return 0;
        String[] parts = str.trim().split("\\.");
        if (parts.length > 3) return 0;
        int result = 0;
        try {
            for (int i = 0; i < 3; i++) {
                int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
                if (part < 0 || part > 999) return 0;
                result = result * 1000 + part;
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return result;
    }

    @Override
    public String toString() {
        return JsonUtil.toJson2(this);
    }
}
