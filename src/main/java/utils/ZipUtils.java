package utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * 解压zip包到目标目录，保留子目录结构
     *
     * @param zip     压缩包
     * @param destDir 目标目录，即使压缩包为空也会创建
     */
    public static void unZip(File zip, String destDir) {
        Path baseDir = Paths.get(destDir).toAbsolutePath().normalize();
        try (ZipFile zipFile = new ZipFile(zip)) {
            Files.createDirectories(baseDir);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path entryPath = baseDir.resolve(entry.getName()).normalize();
                // 跳过解压后会位于目标目录之外的条目
                if (!entryPath.startsWith(baseDir)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                    continue;
                }
                Files.createDirectories(entryPath.getParent());
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, entryPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("fail to unzip " + zip.getName(), e);
        }
    }
}
