/*
 * Unpacks a zip into a directory and packs a directory's contents into a zip stream. unZip creates
 * the target directory first and writes each entry under it, making parent folders as needed.
 * toZipWithoutRoot passes each child of the source to compress, which recurses into folders. It
 * either keeps relative paths or flattens every file to its bare name.
 */
package utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * 解压zip包到目标目录，保留子目录结构
     *
     * @param zip     压缩包
     * @param destDir 目标目录，即使压缩包为空也会创建
     */
    public static void unZip(File zip, String destDir) {
        // The target is normalised to an absolute path once, so the later startsWith check
        // compares paths of the same form.
        Path baseDir = Paths.get(destDir).toAbsolutePath().normalize();
        try (ZipFile zipFile = new ZipFile(zip)) {
            Files.createDirectories(baseDir);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // normalize collapses dot segments, e.g. entry a/../b resolves to baseDir/b.
                Path entryPath = baseDir.resolve(entry.getName()).normalize();
                // 跳过解压后会位于目标目录之外的条目
                if (!entryPath.startsWith(baseDir)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                    continue;
                }
                // A zip may list files without entries for their folders, so the parents are
                // created for each file.
                Files.createDirectories(entryPath.getParent());
                try (InputStream in = zipFile.getInputStream(entry)) {
                    // REPLACE_EXISTING overwrites files left from an earlier unpack into the same
                    // folder.
                    Files.copy(in, entryPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("fail to unzip " + zip.getName(), e);
        }
    }

    /**
     * 压缩目录下的内容（不包含目录本身作为根条目），并关闭输出流
     *
     * @param srcDir           待压缩目录
     * @param out              输出流
     * @param keepDirStructure true 保留子目录结构；false 所有文件放在压缩包根下
     * @throws IOException
     */
    public static void toZipWithoutRoot(String srcDir, OutputStream out, boolean keepDirStructure) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            // listFiles returns null when srcDir is missing or is not a directory. The return then
            // still closes the stream, which writes an empty zip.
            File[] files = new File(srcDir).listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                // Each child starts its entry name at its own name, so srcDir is not part of any
                // path, e.g. srcDir/sub/f.js becomes sub/f.js.
                compress(file, zos, file.getName(), keepDirStructure);
            }
        }
    }

    private static void compress(File source, ZipOutputStream zos, String name, boolean keepDirStructure) throws IOException {
        if (source.isFile()) {
            zos.putNextEntry(new ZipEntry(name));
            Files.copy(source.toPath(), zos);
            zos.closeEntry();
            return;
        }
        File[] files = source.listFiles();
        if (files == null || files.length == 0) {
            // 空目录在保留结构时写入目录条目
            if (keepDirStructure) {
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
            }
            return;
        }
        for (File file : files) {
            // With structure kept, names grow as parent/child, e.g. sub/f.js. Flattened, only the
            // bare file name is used, and a second file with a name already written makes
            // putNextEntry throw ZipException.
            compress(file, zos, keepDirStructure ? name + "/" + file.getName() : file.getName(), keepDirStructure);
        }
    }
}
