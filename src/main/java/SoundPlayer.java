/*
 * Plays one sound resource at a time through an MMAPI Player. Type 1 plays only while musicOn is
 * set, type 2 only while soundOn is set, and other types always play. play stops and closes any
 * current player before creating a new one. Failures are printed and playback is skipped.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {

	private int type;
	public Player player;
	public static boolean musicOn = true;
	public static boolean soundOn = true;

	public SoundPlayer(int type) {
		this.type = type;
	}

	public void play(final String name, String format, int looping) {
		if (type == 1 && musicOn == false)
			return;
		if (type == 2 && soundOn == false)
			return;
		try {
			if (player != null) {
				this.stop();
			}
			player = Manager.createPlayer(this
					.getClass().getResourceAsStream(name), format);
			player.realize();
			// Per MMAPI, -1 loops without end and 1 plays once.
			player.setLoopCount(looping);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stop()
    {
        if (player != null)
        {
            try
            {
                player.stop();
                player.close();
                // Cleared so the next play does not stop a closed player again.
                player = null;
            }
            catch (Exception e)
            {
            }
        }
    }

}
