/*
 * Loads a script file, splits each line into a string array and records where each label sits. It
 * then steps through the commands. The listener's state drives the run: it must be 1 for commands
 * to run. A game command can pause the run by setting the state to 2. resume or update carries on
 * from the next command. stop or the end of the list leaves the state at 3. Variables are static,
 * so every handler, and so every script, sees the same values until resetVariables clears them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Runs /script/NAME.s: UTF-8 text, one command a line, "#" starts a comment line. A line is a hex id and its
// arguments, split on blanks; "..." is one argument and \n in it a line break; booleans are 1 and 0.
// Ids 0x20-0x70 go to the game; below 0x20 are the runner's own:
//   0x01 NAME       label
//   0x02 NAME       jump to the label
//   0x03 VAR N NAME jump to the label when the variable equals N
//   0x04 VAR N      set the variable
public class CommandHandler {
    /**
     * Shared by all handlers; a name never set reads as 0 through getVariable.
     */
    private static Hashtable variables = new Hashtable();
    private GameListener listener;
    private Vector commands = new Vector();
    private Hashtable labels = new Hashtable();
    /**
     * Index into commands of the next command execute will run. It is advanced before the command
     * runs, so a pause resumes after the pausing command.
     */
    private int next;

    public CommandHandler(GameListener listener) {
        this.listener = listener;
    }

    public static void setVariable(String name, int value) {
        variables.put(name, new Integer(value));
    }

    public static int getVariable(String name) {
        Integer value = (Integer) variables.get(name);
        return value == null ? 0 : value.intValue();
    }

    /**
     * Returns a flat array of name, value pairs in the Hashtable's enumeration order. With no
     * variables it is an empty array, not null.
     */
    public static Object[] listVariables() {
        Object[] list = new Object[variables.size() * 2];
        int i = 0;
        for (Enumeration e = variables.keys(); e.hasMoreElements(); i += 2) {
            list[i] = e.nextElement();
            list[i + 1] = variables.get(list[i]);
        }
        return list;
    }

    public static void resetVariables() {
        variables.clear();
    }

    public static String getString(String[] args, int i) {
        return args[i];
    }

    public static int getInt(String[] args, int i) {
        return Integer.parseInt(args[i]);
    }

    public static int getIntRadix(String[] args, int i, int radix) {
        return Integer.parseInt(args[i], radix);
    }

    /**
     * Only the exact text "1" is true; "0", "true" or any other text is false.
     */
    public static boolean getBoolean(String[] args, int i) {
        return "1".equals(args[i]);
    }

    /**
     * Each load drops the previous script's commands and labels. If reading or parsing throws, the
     * commands already read are kept. The script still starts running.
     */
    public void loadScript(String path) {
        commands.removeAllElements();
        labels.clear();
        next = 0;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            // A Windows line ending leaves a '\r' at the end of each line, which split skips as a
            // blank.
            String[] lines = Draw.splitString(new String(out.toByteArray(), "UTF-8"), '\n');
            for (int i = 0; i < lines.length; i++) {
                Vector tokens = split(lines[i]);
                if (tokens.size() == 0 || ((String) tokens.elementAt(0)).startsWith("#")) {
                    continue;
                }
                String[] command = new String[tokens.size()];
                tokens.copyInto(command);
                // The id token's first two characters are dropped before the hex parse, so "0x01"
                // gives 1. A label maps to its own index; running that label command later does
                // nothing. A repeated name keeps the later position.
                if (Integer.parseInt(command[0].substring(2), 16) == 0x01) {
                    labels.put(command[1], new Integer(commands.size()));
                }
                commands.addElement(command);
            }
        } catch (Exception e) {
            System.out.println("script not loaded: " + path);
            Draw.logError(e);
        }
        listener.setState((byte) 1);
        execute();
    }

    /**
     * Blanks are any char up to ' '. Example: 0x21 "a b\nc" 7 gives three tokens: "0x21", "a b"
     * and "c" joined by a line break, and "7". A quote with no closing quote takes the rest of the
     * line.
     */
    private static Vector split(String line) {
        Vector tokens = new Vector();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c <= ' ') {
                i++;
            } else if (c == '"') {
                StringBuffer s = new StringBuffer();
                // Only backslash-n is turned into a break; any other backslash is kept as written.
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    if (line.charAt(i) == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                        s.append('\n');
                        i++;
                    } else {
                        s.append(line.charAt(i));
                    }
                }
                tokens.addElement(s.toString());
                i++;
            } else {
                int start = i;
                while (i < line.length() && line.charAt(i) > ' ') {
                    i++;
                }
                tokens.addElement(line.substring(start, i));
            }
        }
        return tokens;
    }

    // Runs commands one after another until one opens a screen (state 2) or the script ends (state 3).
    private void execute() {
        // Re-reads the state on every pass, because executeCommand or pause may change it from
        // inside the loop.
        while (listener.getState() == 1) {
            if (next >= commands.size()) {
                listener.setState((byte) 3);
                return;
            }
            String[] command = (String[]) commands.elementAt(next++);
            String[] args = new String[command.length - 1];
            System.arraycopy(command, 1, args, 0, args.length);
            try {
                int id = Integer.parseInt(command[0].substring(2), 16);
                // && binds tighter than ||, so 0x02 always jumps, and 0x03 jumps only when the
                // variable equals args[1]. The label is the last argument. An unknown label throws
                // when its null is unwrapped, which is logged below, and the run goes on with the
                // next command.
                if (id == 0x02 || id == 0x03 && getVariable(args[0]) == getInt(args, 1)) {
                    next = ((Integer) labels.get(args[args.length - 1])).intValue();
                } else if (id == 0x04) {
                    setVariable(args[0], getInt(args, 1));
                } else if (id >= 0x20) {
                    listener.executeCommand(args, id);
                }
            } catch (Throwable t) {
                System.out.println("script command failed: " + command[0]);
                Draw.logError(t);
            }
        }
    }

    /**
     * Called each frame to carry on a script whose state was set back to 1 without resume.
     */
    public void update() {
        if (listener.getState() == 1) {
            execute();
        }
    }

    public void pause() {
        listener.setState((byte) 2);
    }

    public void resume() {
        listener.setState((byte) 1);
        execute();
    }

    /**
     * Moving next past the end means a later resume ends at once with state 3 instead of rerunning
     * commands.
     */
    public void stop() {
        next = commands.size();
        listener.setState((byte) 3);
    }
}
