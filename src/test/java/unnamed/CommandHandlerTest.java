/*
 * Drives CommandHandler through the script runner.s with a listener that records each command as
 * "hexId:firstArg". The listener pauses the runner whenever it receives command 0x41, and it holds
 * the state byte that the handler sets. The test checks how the script stops, resumes and branches
 * on the variable n.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class CommandHandlerTest {
    private byte state;
    private Vector seen = new Vector();
    private CommandHandler runner = new CommandHandler(new GameListener() {
        public int executeCommand(String[] args, int id) {
            seen.addElement(Integer.toHexString(id) + ":" + (args.length > 0 ? args[0] : ""));
            // Pausing inside the callback stops the script right after this command, which is why
            // loadScript returns having recorded two commands.
            if (id == 0x41) {
                runner.pause();
            }
            return 0;
        }

        public byte getState() {
            return state;
        }

        public void setState(byte s) {
            state = s;
        }
    });

    @Test
    public void stepsWaitsAndBranchesOnAVariable() {
        CommandHandler.resetVariables();
        runner.loadScript("/script/runner.s");
        assertEquals("[21:a b\nc, 41:wait]", seen.toString());
        assertEquals(2, state);
        // While paused, update runs nothing.
        runner.update();
        assertEquals(2, seen.size());

        // Two more commands run, and the script stops again because n is not yet 2.
        runner.resume();
        assertEquals(4, seen.size());
        assertEquals(2, state);
        CommandHandler.setVariable("n", 2);
        runner.resume();
        assertEquals("22:", seen.lastElement());
        assertEquals(6, seen.size());
        assertEquals(3, state);
        assertEquals(2, CommandHandler.getVariable("n"));
        // A variable that was never set reads as 0.
        assertEquals(0, CommandHandler.getVariable("unset"));
    }
}
