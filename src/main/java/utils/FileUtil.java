/*
 * Static file helpers: recursive listing of selected top-level folders, reading a whole file as
 * UTF-8, tar extraction beside the archive, existence checks, quiet deletion and line-by-line file
 * comparison. The methods share no state and do not depend on each other.
 */
package utils;

import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;

public class FileUtil {

    /**
     * 获取指定文件夹下面的所有目标文件夹中的文件（除子文件夹以外）
     *
     * @param rootDir   根文件夹
     * @param targetDir 目标文件夹路径（仅一级，相对于根文件夹）
     * @return 根文件夹下目标文件夹中的文件列表
     */
    public static List<File> scanDir(String rootDir, String[] targetDir) {
        // Example: with root/a/x.yml, root/a/sub/y.yml and root/b/z.yml and targetDir {"a"}, the
        // result holds x.yml and y.yml; files lying directly in the root are never included.
        List<File> res = Lists.newArrayList();
        Set<String> targetDirSet = new HashSet<>(Arrays.asList(targetDir));
        File[] files = new File(rootDir).listFiles();
        // listFiles returns null when the root is missing or is not a folder, which yields an
        // empty list.
        if (files == null) {
            return res;
        }

        for (File file : files) {
            if (!file.isDirectory() || !targetDirSet.contains(file.getName())) {
                continue;
            }
            res.addAll(doScanDir(file));
        }
        return res;
    }

    /**
     * Depth-first walk that returns every file under rootDir; folders themselves are not listed,
     * and the order follows listFiles, which is unspecified.
     */
    private static List<File> doScanDir(File rootDir) {
        List<File> res = Lists.newArrayList();
        File[] files = rootDir.listFiles();
        if (files == null) {
            return res;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                res.addAll(doScanDir(file));
                continue;
            }
            res.add(file);
        }
        return res;
    }

    /**
     * 读取文件所有内容
     *
     * @param file 目标文件
     * @return 文件内所有内容
     * @throws IOException
     */
    public static String readFileContent(File file) throws IOException {
        byte[] fileBytes = Files.readAllBytes(file.toPath());
        return new String(fileBytes, StandardCharsets.UTF_8);
    }

    /**
     * 解压tar包，并删除原包
     *
     * @param tarFilePath 压缩包路径
     * @throws IOException
     */
    public static void extractTar(Path tarFilePath) throws IOException {
        // The archive's own folder bounds extraction; normalize resolves .. segments before the
        // prefix check below.
        Path baseDir = tarFilePath.toAbsolutePath().normalize().getParent();
        try (
                InputStream fileInputStream = Files.newInputStream(tarFilePath);
                InputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                TarArchiveInputStream tarArchiveInputStream = new TarArchiveInputStream(bufferedInputStream, StandardCharsets.UTF_8.name())
        ) {
            TarArchiveEntry entry;
            while ((entry = tarArchiveInputStream.getNextTarEntry()) != null) {
                // Directory entries are skipped because createDirectories builds each file's
                // parents, so empty folders in the archive are not recreated.
                if (entry.isDirectory()) {
                    continue;
                }
                Path entryPath = tarFilePath.resolveSibling(entry.getName());
                // 跳过解压后会位于压缩包所在目录之外的条目
                if (!entryPath.toAbsolutePath().normalize().startsWith(baseDir)) {
                    // For example, an entry named ../x.txt normalizes to the archive folder's
                    // parent and is skipped.
                    continue;
                }
                Files.createDirectories(entryPath.getParent());
                // Copies only the current entry's bytes, because the tar stream reports end of
                // input at the entry boundary; an existing file is overwritten.
                Files.copy(tarArchiveInputStream, entryPath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Reached only after every entry is written; an IOException during extraction leaves the
        // archive in place.
        Files.deleteIfExists(tarFilePath);
    }

    /**
     * 判断目标文件是否存在
     *
     * @param filePath 目标文件路径
     * @return true / false
     */
    public static boolean isFileExists(String filePath) {
        Path path = FileSystems.getDefault().getPath(filePath);
        // Directories and missing paths both give false.
        return Files.exists(path) && Files.isRegularFile(path);
    }

    /**
     * 删除文件，若为空文件夹也可删除
     *
     * @param filePaths 文件路径列表
     */
    public static void deleteFiles(String[] filePaths) {
        for (String filePath : filePaths) {
            // Missing paths are ignored, and non-empty folders are deleted along with their
            // contents.
            FileUtils.deleteQuietly(new File(filePath));
        }
    }

    /**
     * 比较两个文件的内容是否相同
     *
     * @param filePath1 比较文件1
     * @param filePath2 比较文件2
     * @return true / false
     * @throws IOException
     */
    public static boolean compareFiles(String filePath1, String filePath2) throws IOException {
        try (
                BufferedReader reader1 = new BufferedReader(new FileReader(filePath1));
                BufferedReader reader2 = new BufferedReader(new FileReader(filePath2))

        ) {
            // Comparison goes line by line, so line terminators are ignored: a, newline, b
            // compares equal with or without a final newline, and CRLF equals LF; FileReader
            // decodes with the platform default charset.
            String line1 = reader1.readLine();
            String line2 = reader2.readLine();
            while (true) {
                if (line1 == null || line2 == null) {
                    // Equal only if both files run out of lines at the same point.
                    return line1 == null && line2 == null;
                }
                if (!line1.equals(line2)) {
                    return false;
                }
                line1 = reader1.readLine();
                line2 = reader2.readLine();
            }
        }
    }
}
