/*
 * Runs one command line as a process and waits for its end.
 */
package at.clockwork.utility

class Command {

    String commandLine

    Command(String commandLine) {
        this.commandLine = commandLine
    }

    /**
     * runs the command line and waits for the process
     * @return map with the text of the process' standard output under 'inText'
     */
    Map execute() {
        Process process = commandLine.execute()
        process.consumeProcessErrorStream(System.err)
        String inText = process.inputStream.text
        process.waitFor()

        return ['inText': inText]
    }
}
