package cn.pridalor.platform;

/**
 * The resource server's latest_version.txt: {"datas":[VersionData...]}.
 */
public class VersionList {
    public VersionData[] datas;
}
