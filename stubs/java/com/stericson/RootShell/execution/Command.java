// Stand-in for the root shell library's Command: the shell lines to run and, once a shell has run
// them, their exit code. Whoever waits on the Command is woken when it finishes.
package com.stericson.RootShell.execution;

public class Command {
    private final String command;
    private boolean finished;
    private int exitCode = -1;

    public Command(int id, String... command) {
        // Drops the id, which the library's Command keeps for its callbacks.
        this.command = String.join("\n", command);
    }

    public String getCommand() {
        return command;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized int getExitCode() {
        return exitCode;
    }

    public synchronized void finish(int exitCode) {
        this.exitCode = exitCode;
        finished = true;
        notifyAll();
    }
}
