/*
 * Implements the mcommit subcommand for the directory given by -t, which is the current directory
 * when -t is omitted or has no value. It cleans the folder through WorkspaceService and then
 * installs all models into it. With --integrity it checks the folder afterwards and prints any
 * failures, and an invalid path only prints an error.
 */
import domain.IntegrityFailure;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.collections4.CollectionUtils;

import picocli.CommandLine;

import service.IntegrityService;
import service.WorkspaceService;

/**
 * command mcommit
 */
@CommandLine.Command(name = "mcommit", header = "Command for mcommit.")
public class DwfMcommit implements Callable<Integer> {

    @CommandLine.Option(names = "-t", arity = "0..1", defaultValue = ".", fallbackValue = ".", description = "Commit all models of instance")
    File dir;

    @CommandLine.Option(names = "--integrity", description = "check integrity")
    boolean integrityFlag;

    @Override
    public Integer call() {
        System.out.println("");
        if (!dir.exists() || !dir.isDirectory()) {
            System.out.println("Error: invalid path");
        } else {
            System.out.println("mcommit all models to local repo");

            // Clean runs before install, and neither call's result is checked here, so Finished is
            // printed even if installAllModels reports failure.
            WorkspaceService.cleanFolder(dir);
            WorkspaceService.installAllModels(dir);

            if (integrityFlag) {
                //check integrity
                System.out.println("");
                List<IntegrityFailure> fs = IntegrityService.isIntegrityOK(dir);
                if (CollectionUtils.isNotEmpty(fs)) {
                    System.out.println("");
                    IntegrityService.outputIntegrityFailures(fs);
                    // Returns 0 after printing the failures, which skips the Finished message.
                    return 0;
                } else {
                    System.out.println("");
                }
            }

            System.out.println("Finished");
        }

        return 0;
    }

}
