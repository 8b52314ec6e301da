/*
 * Holds one boolean that is fixed at construction and returned by getFlag.
 */
package queue;

public class FlagHolder {
    private final boolean flag;

    public FlagHolder(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }
}
