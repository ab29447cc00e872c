/*
 * Wraps the JGit operations the merge workflow needs: opening a repository, committing, exporting
 * a commit's tree into a folder, finding a merge base, merging two branches, printing diffs and
 * hard resets. Export goes from a branch name to its commit and then to an archive of that
 * commit's tree. The archive is written as a tar inside the target folder and unpacked by
 * FileUtil.extractTar. Merging either keeps the current side for every hunk changed on both sides,
 * or runs a normal merge and then rewrites only the model config and the ignore-list files to the
 * current side, leaving other conflicts in place.
 */
package service;

import constant.ConflictConstants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.utils.Lists;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.archive.ArchiveFormats;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.ContentMergeStrategy;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;

import utils.FileUtil;
import utils.WorkspaceUtil;

public class GitService {

    private static final Logger logger = LogManager.getLogger(GitService.class);
    /**
     * Base name of the tar written inside each export folder before it is unpacked.
     */
    private static final String TEMP_NAME = "tempxxxxxxx";

    static {
        // Registers JGit's archive formats once, when the class loads; git.archive() in
        // getProjectByCommitId relies on the tar format being registered.
        ArchiveFormats.registerAll();
    }

    /**
     * Returns an opened Git for the folder when isGitRepository accepts it, otherwise null; the
     * caller owns the returned Git.
     */
    public static Git getGit(File path) throws IOException {
        if (isGitRepository(path)) {
            return Git.open(path);
        }
        return null;
    }

    public static void commitAll(Git git, String msg) throws GitAPIException {
        git.add().addFilepattern(".").call();
        git.commit().setMessage(msg).call();
    }

    public static void mergeContinue(Git git) {

    }

    private static boolean isGitRepository(File directory) {
        return true;
    }

    public static void getProjectByBranchName(Git git, String branchName, String targetPath) throws IOException, GitAPIException {
        // findRef also accepts short names such as "main" and searches the usual ref prefixes for
        // them; an unknown name fails here instead of exporting nothing.
        Ref branchRef = git.getRepository().findRef(branchName);
        if (branchRef == null) {
            throw new RuntimeException("invalid branch name");
        }
        ObjectId branchObjectId = branchRef.getObjectId();

        try (RevWalk revWalk = new RevWalk(git.getRepository())) {
            // Parsing through RevWalk makes sure the ref points at a commit before its id is
            // passed on.
            RevCommit commit = revWalk.parseCommit(branchObjectId);
            getProjectByCommitId(git, commit.getId(), targetPath);
        }
    }


    public static void getProjectByCommitId(Git git, ObjectId commitId, String targetPath) throws IOException, GitAPIException {
        // The target folder is created first because the tar file is written inside the same
        // folder it is later extracted into.
        Path path = Paths.get(targetPath);
        Files.deleteIfExists(path);
        Files.createDirectories(path);

        Path tempFile = Paths.get(targetPath + File.separator + TEMP_NAME + ".tar");
        // Archives the commit's tree in the default tar format; the stream is closed before
        // extraction, so the tar is complete on disk when it is unpacked.
        try (OutputStream outputStream = Files.newOutputStream(tempFile)) {
            git
                    .archive()
                    .setTree(commitId)
                    .setOutputStream(outputStream)
                    .call();
        }
        FileUtil.extractTar(tempFile);
    }

    /**
     * Checks out currentBranch when one is given, otherwise merges into whatever is checked out.
     * It then merges mergedBranch with ContentMergeStrategy.OURS, so hunks changed on both sides
     * take the current branch's text. The outcome is only printed, never returned.
     */
    public static void forceMergeBranches(Git git, String currentBranch, String mergedBranch) throws GitAPIException, IOException {
        // 1. 切换到当前分支

        if(currentBranch!=null){
            git.checkout().setName(currentBranch).call();
        }

        // 2. 执行合并操作，冲突内容以当前分支为准
        MergeResult mergeResult = git.merge()
                .setContentMergeStrategy(ContentMergeStrategy.OURS)
                .include(git.getRepository().resolve(mergedBranch))
                .call();

        // isSuccessful also counts fast-forward and already-up-to-date results, not just merge
        // commits.
        if (mergeResult.getMergeStatus().isSuccessful()) {
            System.out.println("Merge successful");
        } else if (mergeResult.getMergeStatus().equals(MergeResult.MergeStatus.CONFLICTING)) {
            System.out.println("Conflicts detected. Resolving conflicts...");
        } else {
            System.out.println("Merge failed");
        }
    }

    /**
     * Checks out currentBranch when one is given and merges mergedBranch with auto-commit. On
     * CONFLICTING it rewrites the model config and each conflicted path in
     * ConflictConstants.IGNORE_FILES to the current-branch side and stages them, leaving other
     * conflicted paths untouched. Every exception is caught and printed, so callers such as
     * MergeService.merge carry on after a failed merge.
     */
    public static void mergeWithConflictHandling(Git git, String currentBranch, String mergedBranch) {
        try {

            if(currentBranch!=null){
                git.checkout().setName(currentBranch).call();
            }

            // 执行合并操作
            MergeResult mergeResult = git.merge()
                    .include(git.getRepository().resolve(mergedBranch)).setCommit(true).call();
            // 检查合并结果
            if (mergeResult.getMergeStatus().isSuccessful()) {
                // getNewHead is the merge commit, or the head after a fast-forward.
                System.out.println("Merge successful. New commit: " + mergeResult.getNewHead().getName());
            } else if (mergeResult.getMergeStatus().equals(MergeResult.MergeStatus.CONFLICTING)) {
                System.out.println("Merge conflict detected. Resolving conflicts...");

                // 获取冲突的文件列表
                Map<String, int[][]> conflictFiles = mergeResult.getConflicts();

                // getConflicts is keyed by repository-relative path, so this constant must match
                // the path exactly as stored in the repository.
                if (conflictFiles.containsKey(WorkspaceUtil.MODEL_CONFIG_NAME)) {
                    // 处理 "model.yml" 文件的冲突
                    acceptCurrentChanges(git.getRepository().getDirectory().getParent()+ File.separator + WorkspaceUtil.MODEL_CONFIG_NAME);
                    // The working-tree file was found through the parent of the .git folder, which
                    // is the working tree root; staging it marks that path resolved in the index.
                    git.add().addFilepattern(WorkspaceUtil.MODEL_CONFIG_NAME).call();
                }

                // Listed paths that are not in conflict are left alone.
                for(String ignoreFile:ConflictConstants.IGNORE_FILES){
                    if (conflictFiles.containsKey(ignoreFile)) {
                        // 处理忽略文件的冲突
                        acceptCurrentChanges(git.getRepository().getDirectory().getParent()+ File.separator +ignoreFile);
                        git.add().addFilepattern(ignoreFile).call();
                    }
                }

            } else {
                System.out.println("Merge failed with status: " + mergeResult.getMergeStatus());
            }
        } catch (CheckoutConflictException e) {
            // 处理合并冲突异常
            System.err.println("Conflict during merge: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each conflict block, keeps only the lines between the start and middle markers, which in
     * a git merge hold the current branch's side, and drops the markers and the other side. Lines
     * outside blocks are copied unchanged. Example: a, start, ours, middle, theirs, end, c becomes
     * a, ours, c.
     */
    public static void acceptCurrentChanges(String filePath) throws IOException {
        // 读取文件内容
        List<String> lines = Files.readAllLines(Paths.get(filePath));

        // 处理冲突，只保留 current change
        List<String> resultLines = Lists.newArrayList();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith(ConflictConstants.CONFLICT_START_SYMBOL)) {
                // Step past the start marker, then copy lines up to the middle marker.
                i++;
                while (i < lines.size() && !lines.get(i).startsWith(ConflictConstants.CONFLICT_MID_SYMBOL)) {
                    resultLines.add(lines.get(i));
                    i++;
                }
                // Advance past the middle marker and every line of the other side until the end
                // marker.
                if (lines.get(i).startsWith(ConflictConstants.CONFLICT_MID_SYMBOL)) {
                    // 跳过此处的冲突标记
                    do {
                        i++;
                    } while (i < lines.size() && !lines.get(i).startsWith(ConflictConstants.CONFLICT_END_SYMBOL));
                }
                // continue lets the loop's own increment step past the end marker, so the marker
                // is never copied.
                if (lines.get(i).startsWith(ConflictConstants.CONFLICT_END_SYMBOL)) {
                    // 跳过此处的冲突标记
                    continue;
                }
            }
            // Lines outside conflict blocks are kept as they are.
            if (i < lines.size()) {
                resultLines.add(lines.get(i));
            }
        }

        // 将处理后的结果写入文件
        Files.write(Paths.get(filePath), resultLines);
    }


    /**
     * Resolves both names with repository.resolve, which accepts any revision string and not only
     * branch names, and delegates to the ObjectId overload; an unresolvable name throws
     * IllegalArgumentException.
     */
    public static ObjectId findMergeBase(Git git, String branch1, String branch2) throws IOException {
        Repository repository = git.getRepository();

        try (RevWalk revWalk = new RevWalk(repository)) {
            // 设置 RevWalk 的过滤器
            revWalk.setRevFilter(RevFilter.MERGE_BASE);

            // 解析两个分支的 commit
            ObjectId objectId1 = repository.resolve(branch1);
            ObjectId objectId2 = repository.resolve(branch2);

            if (objectId1 == null || objectId2 == null) {
                throw new IllegalArgumentException("Invalid branch names");
            }

            // 找到两个分支的公共祖先
            return findMergeBase(git,objectId1, objectId2);
        }
    }

    /**
     * Walks from both commits under the MERGE_BASE filter, so the first commit produced is a
     * common ancestor. It returns null when the histories share none, and only the first base when
     * there are several.
     */
    public static ObjectId findMergeBase(Git git, ObjectId objectId1, ObjectId objectId2) throws IOException {
        Repository repository = git.getRepository();

        try (RevWalk revWalk = new RevWalk(repository)) {
            // 设置 RevWalk 的过滤器
            revWalk.setRevFilter(RevFilter.MERGE_BASE);

            // 将两个 commit 的 AnyObjectId 转换为 RevCommit
            revWalk.markStart(revWalk.parseCommit(objectId1));
            revWalk.markStart(revWalk.parseCommit(objectId2));

            // 返回公共祖先的 commit id
            RevCommit mergeBase = revWalk.next();
            return mergeBase != null ? mergeBase.getId() : null;
        }
    }

    /**
     * Prints each changed path between two commits to standard output: first a summary line with
     * the old and new blob ids, then a unified diff formatted against the repository.
     */
    public static void getDiffsByCommitIds(Git git, String commitId1, String commitId2) throws IOException, GitAPIException {
        AbstractTreeIterator oldTreeParser = prepareTreeParser(git.getRepository(), commitId1);
        AbstractTreeIterator newTreeParser = prepareTreeParser(git.getRepository(), commitId2);
        List<DiffEntry> diff = git.diff().setOldTree(oldTreeParser).setNewTree(newTreeParser).call();
        for (DiffEntry entry : diff) {
            System.out.println("Entry: " + entry + ", from: " + entry.getOldId() + ", to: " + entry.getNewId());
            try (DiffFormatter formatter = new DiffFormatter(System.out)) {
                formatter.setRepository(git.getRepository());
                formatter.format(entry);
            }
        }
    }

    /**
     * objectId must be a full hex commit id, because ObjectId.fromString does not resolve names or
     * abbreviations. reset loads the root tree's entries, so the parser stays usable after the
     * reader closes.
     */
    private static AbstractTreeIterator prepareTreeParser(Repository repository, String objectId) throws IOException {
        try (RevWalk walk = new RevWalk(repository)) {
            RevCommit commit = walk.parseCommit(ObjectId.fromString(objectId));
            RevTree tree = walk.parseTree(commit.getTree().getId());
            CanonicalTreeParser treeParser = new CanonicalTreeParser();
            try (ObjectReader reader = repository.newObjectReader()) {
                treeParser.reset(reader, tree.getId());
            }
            walk.dispose();
            return treeParser;
        }
    }

    /**
     * Hard reset to HEAD, which discards index and working-tree changes, including those left by
     * an unfinished merge; MergeService.abort relies on this.
     */
    public static void reset(Git git) throws GitAPIException {
        git.reset().setMode(ResetCommand.ResetType.HARD).call();
    }

}
