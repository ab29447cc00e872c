/*
 * Top-level picocli command: main parses the arguments, hands them to one of the six listed
 * subcommands and exits the JVM with the code that execution returns.
 */
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * command dwf, the entry of all sub-commands
 */
@CommandLine.Command(name = "dwf", mixinStandardHelpOptions = true, header = "Keeps a folder of DWF models in step with a DWF instance.",
        subcommands = {DwfConnect.class, DwfWorkspace.class, DwfMcommit.class, DwfPackage.class, DwfDiff.class, DwfMerge.class})
public class Dwf implements Callable<Integer> {

    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    @Override
    public Integer call() {
        // Reached only when no subcommand is named, so it prints the usage text and reports
        // success.
        spec.commandLine().usage(System.out);
        return 0;
    }

    public static void main(String[] args) {
        System.exit(new CommandLine(new Dwf()).execute(args));
    }

}
