/*
 * Keeps a static table of MMAPI players, addressed by 1-based handles, in three parallel vectors:
 * the player, its resource name and its format byte, which indexes mimeTypes. A SoundPlayer must
 * be constructed before load, because resources are read through that instance's class. Only one
 * sound plays at a time, since play stops every player when it switches sounds. unload closes a
 * player but keeps its slot, so later handles stay valid.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    public SoundPlayer()
    {
        if (instance == null)
            instance = this;
    }

    // Returns a 1-based handle for the loaded sound, or 0 on failure.
    public static final int load(String name, byte soundFormat)
    {
        int ans = 0;
        // Format 5 is never loaded and yields 0. A missing instance, a missing resource or an
        // out-of-range format throws inside the try and also yields 0.
        if (soundFormat != 5) 
        {
            Player soundPlayer = null;
            InputStream stream = null;
            try
            {
                String mimeType = mimeTypes[soundFormat];
                stream = instance.getClass().getResourceAsStream(name);
                soundPlayer = Manager.createPlayer(stream, mimeType);
                soundPlayer.realize();
                players.addElement(soundPlayer);
                sources.addElement(name);
                types.addElement(new Byte(soundFormat));
                // The handle equals the new vector size, since only this method appends.
                ans = ++playerCount;
            }
            catch (Exception e)
            {
                if (soundPlayer != null)
                    soundPlayer.close();
                try
                {
                    stream.close();
                }
                catch (Exception ignore) {}
                ans = 0;
            }
        }
        return ans;
    }

    public static final int unload(int index)
    {
        index--;
        if (index >= players.size() || index < 0)
            return 0;

        Player player = (Player)players.elementAt(index);
        if (player != null)
            player.close();
        
        players.setElementAt(null, index);
        sources.setElementAt(null, index);
        types.setElementAt(null, index);
        return 0;
    }

    public static final void play(int index, int loops)
    {
        index--;
        if (index >= players.size() || index < 0)
            return;
        Player player = (Player)players.elementAt(index);
        // Nothing plays while the volume is 0 or the loop count is 0.
        if (player == null || volume == 0 || loops == 0)
            return;
        
        if (index != currentIndex)
        {
            stopAll();
            // A closed player is rebuilt from the stored resource name and format and put back in
            // its slot.
            if (player.getState() == Player.CLOSED)
            {
                try
                {
                    player = Manager.createPlayer(instance.getClass().getResourceAsStream((String)sources.elementAt(index)), mimeTypes[((Byte)types.elementAt(index)).byteValue()]);
                    player.realize();
                    players.setElementAt(player, index);
                }
                catch(Exception e)
                {
                    player.close();
                    return;
                }
            }
            
            currentIndex = index;
            try
            {
                player.prefetch();
            }
            catch(Exception e) {}
        }
        else
        if (!skipStop || player.getState() == Player.STARTED)
        {   
            try
            {
                player.stop();
            }
            catch(Exception e) {}
        }
        
        if (!skipStop)
        {
            try
            {
                player.setMediaTime(0L);
            }
            catch(Exception e) {}

            // Any count below -1 is clamped to -1, which MMAPI treats as looping forever.
            if (loops < -1)
                loops = -1;
            player.setLoopCount(loops);
        }

        VolumeControl vol;
        if((vol = (VolumeControl)player.getControl("VolumeControl")) != null)
        {
            vol.setMute(false);
            vol.setLevel(volume);
        }
        
        try
        {
            player.start();
        }
        catch(Exception e) {}
        
        // skipStop applies to one call only.
        skipStop = false;
    }

    public static final void stopAll()
    {
        Player player = null;
        skipStop = false;
        // Clearing currentIndex makes the next play prefetch its player again, even for the same
        // handle.
        currentIndex = -1;
        
        for(int i = 0; i < playerCount; i++)
        {
            player = (Player)players.elementAt(i);
            if (player != null)
                if (player.getState() == Player.PREFETCHED || player.getState() == Player.STARTED)
                {
                    try
                    {
                        player.stop();
                    }
                    catch(Exception e) {}

                    try
                    {
                        player.deallocate();
                    }
                    catch(Exception e) {}
                }
        }

    }

    public static final int setVolume(int level)
    {
        if (level < 0)
            level = 0;
        if (level > 5)
            level = 5;
        // Levels 0 to 5 map to MMAPI volume 0 to 100 in steps of 20, so level 3 sets 60; the
        // clamped level is returned.
        volume = level * 20;
        return level;
    }

    public static final String mimeTypes[] = {
        "audio/x-wav", "audio/mpeg", "audio/x-mmf", "audio/amr", "audio/midi", "audio/x-tone-seq"
    };
    public static Vector players = new Vector();
    public static Vector sources = new Vector();
    public static Vector types = new Vector();
    public static int playerCount = 0;
    public static int currentIndex = -1;
    public static int volume = 100;
    public static SoundPlayer instance = null;
    public static boolean skipStop = false;
}
