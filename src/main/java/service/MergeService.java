/*
 * Drives a model-aware merge on top of git. merge snapshots the merge base and both branch tips
 * into temporary folders, compares the base against each tip with DiffService, deletes the
 * snapshots, runs the git merge, and then gives both difference maps to ConflictService to write
 * conflict files. mergeContinue applies a resolved conflict file if one is present and commits,
 * naming the branches read from the merge-info file; abort hard-resets instead. That file holds
 * the current branch on its first line and the merged branch on its second.
 */
package service;

import com.google.common.base.Preconditions;

import domain.Difference;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;

import utils.FileUtil;
import utils.UUIDGenerator;
import utils.WorkspaceUtil;

public class MergeService {

    private static final Logger logger = LogManager.getLogger(MergeService.class);
    /**
     * Filled with the merged branch, then the current branch; for example, feature and main give
     * "DWF-CLI merge conflict resolution: feature -> main".
     */
    private static final String CONFLICT_RESOLUTION_COMMIT_MSG = "DWF-CLI merge conflict resolution: %s -> %s";

    public static void merge(Git git, String currentBranch, String mergedBranch) throws IOException, GitAPIException {
        // A null currentBranch means the branch checked out now; getBranch returns its short name.
        if(currentBranch==null){
            currentBranch = git.getRepository().getBranch();
        }

        // 创建临时文件夹
        String path = WorkspaceUtil.getDwfConfigDirPath(git);
        Preconditions.checkNotNull(git);
        ObjectId mergeBase = GitService.findMergeBase(git, currentBranch, mergedBranch);
        // Each snapshot gets its own generated folder under the tool's config folder.
        String mergeBasePath = path + File.separator + UUIDGenerator.getUUIDOf16();
        String currentBranchPath = path + File.separator + UUIDGenerator.getUUIDOf16();
        String mergedBranchPath = path + File.separator + UUIDGenerator.getUUIDOf16();

        GitService.getProjectByCommitId(git, mergeBase, mergeBasePath);
        GitService.getProjectByBranchName(git, currentBranch, currentBranchPath);
        GitService.getProjectByBranchName(git, mergedBranch, mergedBranchPath);

        // The snapshots are taken before the git merge because the merge moves the current branch;
        // differences1 is base to current, differences2 is base to merged.
        Map<String, Map<String, Difference>> differences1 = DiffService.compare(DiffService.generateGraph(mergeBasePath), DiffService.generateGraph(currentBranchPath));
        Map<String, Map<String, Difference>> differences2 = DiffService.compare(DiffService.generateGraph(mergeBasePath), DiffService.generateGraph(mergedBranchPath));
        // 删除临时文件夹，然后合并
        FileUtil.deleteFiles(ArrayUtils.toArray(mergeBasePath, currentBranchPath, mergedBranchPath));

        // mergeWithConflictHandling reports failures only by printing, so the conflict files are
        // written whatever the merge outcome.
        GitService.mergeWithConflictHandling(git, currentBranch, mergedBranch);

        ConflictService.writeConflictFiles(path, differences1, differences2);
    }

    public static void mergeContinue(Git git) throws GitAPIException {

        String conflictFilePath = WorkspaceUtil.getConflictFilePath(git);
        // Without a conflict file, the merge result is committed as it stands; with one, the file
        // must pass isConflictResolved before ConflictService.resolveConflicts applies it.
        if (FileUtil.isFileExists(conflictFilePath)) {
            // 检测冲突是否已解决
            if (!ConflictService.isConflictResolved(conflictFilePath)) {
                throw new RuntimeException(String.format("error format: %s is not a yaml file", conflictFilePath));
            } else {
                // 已解决，写入dwf-model
                ConflictService.resolveConflicts(git);
            }
        }
        // 提交合并结果
        GitService.commitAll(git,
                String.format(CONFLICT_RESOLUTION_COMMIT_MSG, readMergingMergedBranch(WorkspaceUtil.getMergeInfoFilePath(git)),
                        readMergingCurrentBranch(WorkspaceUtil.getMergeInfoFilePath(git))));

        // The conflict and raw files are removed only after the commit succeeds; a failed commit
        // throws first and leaves them for another attempt.
        FileUtil.deleteFiles(ArrayUtils.toArray(conflictFilePath, WorkspaceUtil.getRawFilePath(git)));
        System.out.println("Success");
    }

    /**
     * Writes the two branch names on separate lines in the order read back by
     * readMergingCurrentBranch and readMergingMergedBranch.
     */
    public static void writeMergeInfo(String path, String currentBranch, String mergedBranch) {
        // 写入之前先删除旧文件
        FileUtil.deleteFiles(new String[]{path});

        // IOExceptions are printed and swallowed, so a caller cannot tell whether the file was
        // written.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(path))) {
            writer.write(currentBranch);
            writer.newLine(); // 换行符
            writer.write(mergedBranch);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static String readMergingCurrentBranch(String path) {
        String currentBranch = null;

        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;

            // Returns null when the file is missing, unreadable or empty.
            if ((line = reader.readLine()) != null) {
                currentBranch = line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return currentBranch;

    }

    public static String readMergingMergedBranch(String path) {
        String mergedBranch = null;

        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            // Discards the first line, which holds the current branch; the result stays null
            // unless a second line exists.
            reader.readLine();
            if ((line = reader.readLine()) != null) {
                mergedBranch = line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mergedBranch;
    }

    public static void abort(Git git) {
        // 回退到concflict之前
        try {
            // Errors are printed, not thrown, so abort always returns normally.
            GitService.reset(git);
        } catch (GitAPIException e) {
            e.printStackTrace();
        }
    }

}
