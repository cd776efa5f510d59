/*
 * Wraps one media Player built from a class-path resource: the constructor creates and realizes
 * it, play rewinds and starts it, looping without end when asked, and stop halts it. When creation
 * fails the player stays null and both methods do nothing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound resource through the phone's media player.
 */
public final class MusicPlayer
{
    private Player player;

    public MusicPlayer(String resource, String contentType)
    {
        try
        {
            InputStream in = getClass().getResourceAsStream(resource);
            this.player = Manager.createPlayer(in, contentType);
            this.player.realize();
        }
        catch (Exception e)
        {
            // No audio device or no resource: the game runs without music.
            e.printStackTrace();
            this.player = null;
        }
    }

    /**
     * Starts from the beginning, over and over when loop is true.
     */
    public void play(boolean loop)
    {
        if (this.player == null)
        {
            return;
        }
        try
        {
            // Stopping and rewinding first makes every call start from the beginning, even while
            // the sound is already playing.
            this.player.stop();
            this.player.setMediaTime(0);
            // A loop count of -1 repeats without end; 1 plays once.
            this.player.setLoopCount(loop ? -1 : 1);
            this.player.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void stop()
    {
        if (this.player == null)
        {
            return;
        }
        try
        {
            this.player.stop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
