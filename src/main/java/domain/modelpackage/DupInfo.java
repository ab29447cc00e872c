/*
 * Value holder pairing one object, given by its self type and key, with another object, given by
 * its dup type and key. Equality and hashing use only the self pair. Sets and map keys therefore
 * treat two entries for the same object as one, whatever their dup target.
 */
package domain.modelpackage;

import java.util.Objects;

public class DupInfo {
    private String selfType;
    private String selfKey;
    private String dupObjType;
    private String dupObjKey;

    public DupInfo() {
    }

    /**
     * Takes each key before its type, the reverse of the field order. For example, new
     * DupInfo("k1", "T", "k2", "U") sets selfKey to k1 and selfType to T.
     */
    public DupInfo(String selfKey, String selfType, String dupObjKey, String dupObjType) {
        this.selfType = selfType;
        this.selfKey = selfKey;
        this.dupObjType = dupObjType;
        this.dupObjKey = dupObjKey;
    }

    public String getSelfType() {
        return selfType;
    }

    public void setSelfType(String selfType) {
        this.selfType = selfType;
    }

    public String getSelfKey() {
        return selfKey;
    }

    public void setSelfKey(String selfKey) {
        this.selfKey = selfKey;
    }

    public String getDupObjType() {
        return dupObjType;
    }

    public void setDupObjType(String dupObjType) {
        this.dupObjType = dupObjType;
    }

    public String getDupObjKey() {
        return dupObjKey;
    }

    public void setDupObjKey(String dupObjKey) {
        this.dupObjKey = dupObjKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}
        DupInfo dupInfo = (DupInfo) o;
        return Objects.equals(selfType, dupInfo.selfType) && Objects.equals(selfKey, dupInfo.selfKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(selfType, selfKey);
    }
}
