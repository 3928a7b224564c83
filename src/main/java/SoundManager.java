/*
 * Plays MIDI background music through one Player and short AMR effects through a table of 27 slot
 * players, using the MMAPI Manager, with Nokia vibration alongside. Callers load first, through
 * loadSound, loadBaseSounds or loadSceneSounds, and play later through playLoop or playEffect,
 * which use whatever players those loads left in place. musicPath keeps the last music file, so
 * playLoop can reopen it after stopMidi has closed the player. playState records whether music was
 * last stopped (0) or started (1), and the on/off flags, two of them set by applySettings, gate
 * each play call.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {

    public Player midiPlayer;
    public Player[] effectPlayers;
    boolean musicOn;
    boolean ready;
    boolean effectsOn;
    boolean vibrationOn;
    int lastSoundId;
    int playState;
    public boolean paused;
    public boolean locked;
    boolean loading;
    String musicPath;

    public SoundManager() {
        // Slots 0 to 26. The scene loads shown here use slots 0 to 14.
        effectPlayers = new Player[27];
        musicOn = true;
        ready = true;
        effectsOn = true;
        vibrationOn = true;
        // -2 matches no slot and no loop id, so nothing counts as played before the first call.
        lastSoundId = -2;
        // -1 keeps isStopped false until stopMidi first runs.
        playState = -1;
        paused = false;
        locked = false;
        loading = false;
        musicPath = null;
    }

    public void playMidi(int scene, int seed) {
        // Music stops for every scene, but only scene 0 loads a new file, named from seed: seed 3
        // gives /snd/B3.mid.
        stopMidi();
        switch (scene) {
        default:
            break;

        case 0:
            loadSound((new StringBuffer()).append("/snd/B").append(seed).append(".mid").toString(), -1);
            break;
        }
        System.gc();
    }

    public void loadSound(String filePath, int slot) {
        try {
            // A negative slot means music: the old player is replaced and the path is kept for
            // playLoop.
            if (slot < 0) {
                stopMidi();
                musicPath = filePath;
                midiPlayer = null;
                midiPlayer = Manager.createPlayer(Player2.openResource(getClass(), filePath), "audio/midi");
            } else {
                // An out-of-range slot or a missing file is caught below and only logged. A player
                // already in the slot is closed first, as stopMidi does for the music.
                if (effectPlayers[slot] != null) {
                    effectPlayers[slot].close();
                }
                effectPlayers[slot] = Manager.createPlayer(Player2.openResource(getClass(), filePath), "audio/amr");
            }
        } catch(Exception e) {
            System.out.println("Load Sound Error!!!!!");
        }
    }

    public void loadBaseSounds() {
        loadSound("/snd/0_0.amr", 0);
        loadSound("/snd/1_8.amr", 8);
    }

    public void loadSceneSounds(int scene, int[] enemyTypes) {
        System.gc();
        if(scene == 0) {
            loadSound("/snd/1_6.amr", 6);
            loadSound("/snd/1_7.amr", 7);
            loadSound("/snd/1_8.amr", 8);
            loadSound("/snd/1_14.amr", 14);
        } else if(scene == 1) {
            loadSound("/snd/1_6.amr", 6);
            loadSound("/snd/1_7.amr", 7);
            loadSound("/snd/1_8.amr", 8);
        }
        // Each of the first three enemy types adds its effect slots. A repeated type reloads the
        // same slot, closing the old player first.
        for(int i = 0; i < 3; i++) {
            if(scene == 0) {
                switch(enemyTypes[i]) {
                default:
                    break;

                case 0:
                    loadSound("/snd/1_9.amr", 9);
                    break;

                case 1:
                    loadSound("/snd/0_2.amr", 2);
                    break;

                case 2:
                    loadSound("/snd/1_10.amr", 10);
                    loadSound("/snd/0_5.amr", 5);
                    break;

                case 3:
                    loadSound("/snd/1_11.amr", 11);
                    break;

                case 4:
                    loadSound("/snd/0_1.amr", 1);
                    loadSound("/snd/1_12.amr", 12);
                    break;

                case 5:
                    loadSound("/snd/0_3.amr", 3);
                    loadSound("/snd/1_13.amr", 13);
                    break;
                }
                continue;
            }
            if(scene == 1) {
                switch(enemyTypes[i]) {
                default:
                    break;

                case 0:
                    loadSound("/snd/1_9.amr", 9);
                    break;

                case 1:
                    loadSound("/snd/1_12.amr", 12);
                    break;

                case 2:
                    loadSound("/snd/1_10.amr", 10);
                    break;

                case 3:
                    loadSound("/snd/1_11.amr", 11);
                    break;

                case 4:
                    loadSound("/snd/0_2.amr", 2);
                    break;

                case 5:
                    loadSound("/snd/0_3.amr", 3);
                    loadSound("/snd/1_12.amr", 12);
                    loadSound("/snd/1_13.amr", 13);
                    break;
                }
                continue;
            }
        }

        // enemyTypes needs at least four entries, because index 3 is read for every scene. A
        // nonnegative fourth entry adds slot 4.
        if(enemyTypes[3] > -1)
            loadSound("/snd/0_4.amr", 4);
    }

    public void stopMidi() {
        try {
            if(midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.close();
                midiPlayer = null;
            }
            // playState becomes 0 even when there was no player to stop.
            playState = 0;
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    public boolean isStopped() {
        if(playState == 0)
            return true;
        return false;
    }

    public synchronized boolean playLoop(int loopId) {
        // The first test reduces to paused && !locked, so music can still start during a pause
        // while locked is set.
        if(paused && (!paused || !locked) || !musicOn || loading)
            return false;
        // Only negative ids play, and the id is recorded in lastSoundId.
        if(loopId >= 0) {
            return false;
        } else {
            lastSoundId = loopId;
            try {
                // A null player, such as after stopMidi, is recreated from musicPath.
                if(midiPlayer == null)
                    midiPlayer = Manager.createPlayer(Player2.openResource(getClass(), musicPath), "audio/midi");
                midiPlayer.prefetch();
                ((VolumeControl)midiPlayer.getControl("VolumeControl")).setLevel(100);
                // A loop count of -1 repeats the music until it is stopped.
                midiPlayer.setLoopCount(-1);
                midiPlayer.start();
                playState = 1;
            }
            catch(Exception e) { }
            // Returns true once the checks pass, even if the try block failed.
            return true;
        }
    }

    public synchronized void playEffect(int slot) {
        // Effects play only while paused is true and locked is false, and only with music and
        // effects both on.
        if(!paused || locked)
            return;
        if(!musicOn || slot <= -1)
            return;
        if(!effectsOn)
            return;
        lastSoundId = slot;
        try {
            // Music is stopped first, so playState becomes 0 and playLoop has to run again to
            // restart it.
            stopMidi();
            effectPlayers[lastSoundId].prefetch();
            ((VolumeControl)effectPlayers[lastSoundId].getControl("VolumeControl")).setLevel(100);
            // Plays the effect once. An empty or out-of-range slot throws, and the error is only
            // logged.
            effectPlayers[lastSoundId].setLoopCount(1);
            effectPlayers[lastSoundId].start();
        }
        catch(Exception e) {
            System.out.println("EfSound Play Error!!!!!");
        }
    }

    public void vibrate(int value) {
        try {
            // value is not used. When vibration is enabled, each call vibrates for 200 ms.
            if(vibrationOn)
                DeviceControl.startVibra(3, 200L);
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    public void applySettings(byte[] data) {
        // Byte 0 sets music and byte 1 sets vibration, with nonzero meaning on. effectsOn is left
        // unchanged, and data needs at least two bytes.
        if(data[0] == 0)
            musicOn = false;
        else
            musicOn = true;
        if(data[1] == 0)
            vibrationOn = false;
        else
            vibrationOn = true;
    }
}
