public class SettingsData {

    boolean flag;
    byte mode;
    int count;
    int col;
    int delay;
    int row;

    public SettingsData() {
        // Only flag starts true; the other fields keep Java defaults of 0.
        flag = true;
    }
}
