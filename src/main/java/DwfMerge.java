/*
 * Implements the merge subcommand on the repository of the current directory. A branch argument is
 * first recorded through MergeService.writeMergeInfo together with the current branch name. The
 * flags then select one action, checked in this order: continue, abort, or a new merge of the
 * named branch. Errors are printed and 0 is always returned.
 */
import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;

import picocli.CommandLine;

import service.GitService;
import service.MergeService;

import utils.WorkspaceUtil;

/**
 * command merge
 */
@CommandLine.Command(name = "merge", header = "Command for merge.")
public class DwfMerge implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", description = "Merged branch name", arity = "0..1")
    String mergedBranch;

    @CommandLine.Option(names = "--continue", description = "continue the current in-progress merge")
    boolean continueFlag;

    @CommandLine.Option(names = "--abort", description = "abort the current in-progress merge")
    boolean abortFlag;

    @Override
    public Integer call() {
        try (Git git = GitService.getGit(new File(WorkspaceUtil.getCurrentDir()))) {
            if (mergedBranch != null) {
                // Runs before the flags are checked, so the merge info is written even when
                // --continue or --abort is also given.
                MergeService.writeMergeInfo(WorkspaceUtil.getMergeInfoFilePath(git), git.getRepository().getBranch(), mergedBranch);
            }

            if (continueFlag) {
                MergeService.mergeContinue(git);
            } else if (abortFlag) {
                MergeService.abort(git);
                System.out.println("merge abort");
            } else if (StringUtils.isNoneBlank(mergedBranch)) {
                MergeService.merge(git, null, mergedBranch);
            }
        } catch (Exception e) {
            System.out.println("failed to merge");
            e.printStackTrace();
        }

        return 0;
    }

}
