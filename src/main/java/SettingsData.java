public class SettingsData {

    boolean inUse;
    byte mode;
    int count;
    int col;
    int delay;
    int row;

    public SettingsData() {
        // Only inUse starts true; the other fields keep Java defaults of 0.
        inUse = true;
    }
}
