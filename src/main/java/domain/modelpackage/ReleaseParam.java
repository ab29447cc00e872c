/*
 * Mutable parameter bean holding four strings and a list of DupInfo entries, filled through
 * setters and read through getters. The fields are package-private, so classes in
 * domain.modelpackage can also read them directly.
 */
package domain.modelpackage;

import java.util.List;

public class ReleaseParam {
    String uuid;
    String tomcatUrl;
    String baseUrl;
    String baseObjOther;
    /**
     * Holds whatever list is passed to setOverrideInfo and stays null until that call.
     */
    List<DupInfo> overrideInfo;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTomcatUrl() {
        return tomcatUrl;
    }

    public void setTomcatUrl(String tomcatUrl) {
        this.tomcatUrl = tomcatUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseObjOther() {
        return baseObjOther;
    }

    public void setBaseObjOther(String baseObjOther) {
        this.baseObjOther = baseObjOther;
    }

    public List<DupInfo> getOverrideInfo() {
        return overrideInfo;
    }

    public void setOverrideInfo(List<DupInfo> overrideInfo) {
        this.overrideInfo = overrideInfo;
    }
}
