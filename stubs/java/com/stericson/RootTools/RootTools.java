// Stand-in for the root shell library's RootTools: it opens a real root shell, `su` or the binary
// that the system property rootshell.su names, and runs commands in it.
package com.stericson.RootTools;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class RootTools {

    /**
     * True only when a root shell opens and its id reports uid 0.
     */
    public static boolean isAccessGiven() {
        try {
            getShell(true).destroy();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens a shell, as root when root is true; a root shell whose id is not 0 is closed and
     * refused.
     */
    public static Process getShell(boolean root) throws IOException, RootDeniedException {
        // Returns a plain Process and reads the rootshell.su property, unlike the library, whose
        // getShell returns its own Shell object and always starts su.
        Process shell = new ProcessBuilder(root ? System.getProperty("rootshell.su", "su") : "sh")
                .redirectErrorStream(true).start();
        if (root) {
            OutputStream in = shell.getOutputStream();
            in.write("id -u\n".getBytes());
            in.flush();
            String uid = new BufferedReader(new InputStreamReader(shell.getInputStream())).readLine();
            if (!"0".equals(uid)) {
                shell.destroy();
                throw new RootDeniedException("root shell runs as uid " + uid);
            }
        }
        return shell;
    }

    /**
     * Runs the command in the shell on a thread of its own; the shell ends with the command, whose
     * exit code then finishes it.
     */
    public static void runShellCommand(final Process shell, final Command command) {
        new Thread(new Runnable() {
            public void run() {
                int exitCode = -1;
                try {
                    OutputStream in = shell.getOutputStream();
                    in.write((command.getCommand() + "\n").getBytes());
                    in.close();
                    BufferedReader out = new BufferedReader(new InputStreamReader(shell.getInputStream()));
                    for (String line; (line = out.readLine()) != null; ) {
                        // Output goes to standard out, unlike the library, which hands each line
                        // to the Command's commandOutput callback.
                        System.out.println("RootShell: " + line);
                    }
                    exitCode = shell.waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                command.finish(exitCode);
            }
        }).start();
    }
}
