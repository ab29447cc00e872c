/*
 * Subcommand that logs in to a DWF instance: picocli fills the URL, user and password fields from
 * the arguments, and call passes them to ConnectService.connectToServer and then returns 0.
 */
import java.util.concurrent.Callable;

import picocli.CommandLine;

import service.ConnectService;

/**
 * command connect
 */
@CommandLine.Command(name = "connect", header = "Command for connect.")
public class DwfConnect implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", description = "Url of DWF instance")
    String url;

    @CommandLine.Option(names = {"-u", "--user"}, required = true, description = "User name")
    String user;

    /**
     * With arity 0..1 and interactive, a bare -p makes picocli prompt for the password instead of
     * reading it from the command line.
     */
    @CommandLine.Option(names = {"-p", "--password"}, required = true, arity = "0..1", interactive = true, description = "Password")
    char[] password;

    @Override
    public Integer call() {
        ConnectService.connectToServer(url, user, password);
        return 0;
    }

}
