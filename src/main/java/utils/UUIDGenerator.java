/*
 * Makes random identifiers from UUID.randomUUID with the hyphens removed, either all 32 hex
 * characters or the first 16.
 */
package utils;

import java.util.UUID;

public class UUIDGenerator {

    /**
     * 生成32位UUID（不含连字符）
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 生成16位UUID，用于.dwf下的临时目录名
     */
    public static String getUUIDOf16() {
        return getUUID().substring(0, 16);
    }
}
