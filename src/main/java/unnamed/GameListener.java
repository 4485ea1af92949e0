package unnamed;

// What the script runner calls back: the game commands 0x20-0x70 and the runner's state
// (0 idle, 1 running, 2 waiting for a screen, 3 finished).
public interface GameListener {
    int executeCommand(String[] args, int commandId);

    byte getState();

    void setState(byte state);
}
