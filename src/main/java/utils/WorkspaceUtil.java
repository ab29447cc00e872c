/*
 * Names the files kept in a workspace's .dwf folder and builds their paths from a JGit repository.
 * Paths start from the parent of the repository's metadata folder, which for a normal clone is the
 * working tree root, so .dwf sits next to .git.
 */
package utils;

import java.io.File;

import org.eclipse.jgit.api.Git;

public class WorkspaceUtil {

    public static final String MODEL_CONFIG_NAME = "model.yml";

    public static final String DWF_CONFIG_DIR_NAME = ".dwf";

    public static final String CONFLICT_FILE_NAME = "conflict.yml";

    public static final String RAW_FILE_NAME = "raw.yaml";

    public static final String MERGE_INFO_FILE_NAME = "merge_info";

    public static String getCurrentDir() {
        // Reflects the directory the JVM started in, not the repository root.
        return System.getProperty("user.dir");
    }

    public static String getProjectDirPath(Git git) {
        return git.getRepository().getDirectory().getParent();
    }

    public static String getDwfConfigDirPath(Git git) {
        return getProjectDirPath(git) + File.separator + DWF_CONFIG_DIR_NAME;
    }

    public static String getConflictFilePath(Git git) {
        return getDwfConfigDirPath(git) + File.separator + CONFLICT_FILE_NAME;
    }

    public static String getRawFilePath(Git git) {
        return getDwfConfigDirPath(git) + File.separator + RAW_FILE_NAME;
    }

    public static String getMergeInfoFilePath(Git git) {
        return getDwfConfigDirPath(git) + File.separator + MERGE_INFO_FILE_NAME;
    }
}
