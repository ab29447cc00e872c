package utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils2 {

    /**
     * 压缩目录下的内容（不包含目录本身作为根条目），并关闭输出流
     *
     * @param srcDir           待压缩目录
     * @param out              输出流
     * @param KeepDirStructure true 保留子目录结构；false 所有文件放在压缩包根下
     * @throws IOException
     */
    public static void toZipWithoutRoot(String srcDir, OutputStream out, boolean KeepDirStructure) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            File[] files = new File(srcDir).listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                compress(file, zos, file.getName(), KeepDirStructure);
            }
        }
    }

    private static void compress(File source, ZipOutputStream zos, String name, boolean KeepDirStructure) throws IOException {
        if (source.isFile()) {
            zos.putNextEntry(new ZipEntry(name));
            Files.copy(source.toPath(), zos);
            zos.closeEntry();
            return;
        }
        File[] files = source.listFiles();
        if (files == null || files.length == 0) {
            // 空目录在保留结构时写入目录条目
            if (KeepDirStructure) {
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
            }
            return;
        }
        for (File file : files) {
            compress(file, zos, KeepDirStructure ? name + "/" + file.getName() : file.getName(), KeepDirStructure);
        }
    }
}
