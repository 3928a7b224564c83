public class SettingsData {

    boolean flag;
    byte mode;
    int count;
    int speed;
    int delay;
    int value;

    public SettingsData() {
        // Only flag starts true; the other fields keep Java defaults of 0.
        flag = true;
    }
}
