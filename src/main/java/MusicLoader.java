/*
 * Caches tune files from the /music/ resource folder by name and gives the game a copy of a cached
 * tune to play. load must run for a name before play, which otherwise only logs an error;
 * ES.drawStagePage loads the four tunes during loading, and ES.playMusic plays them through
 * musicData.
 */
import java.io.InputStream;
import java.util.Hashtable;

public class MusicLoader {

    public ES game;
    public Hashtable cache = new Hashtable();
    private String path;

    public MusicLoader(ES inst) {
        game = inst;
    }

    /**
     * Names already cached are skipped. The resource is read in 1024-byte chunks, and each chunk
     * grows the array by a fresh copy. A missing resource gives a null stream whose read throws;
     * this is caught and logged, and nothing is cached.
     */
    public void load(String str) {
        if (cache.containsKey(str)) {
            return;
        }
        path = new StringBuffer().append("/music/").append(str).append(".ott").toString();
        try {
            InputStream in = getClass().getResourceAsStream(path);
            int len = 0;
            byte[] data = new byte[0];
            byte[] buffer = new byte[1024];
            byte[] temp = null;
            while ((len = in.read(buffer)) != -1) {
                temp = new byte[data.length + len];
                System.arraycopy(data, 0, temp, 0, data.length);
                System.arraycopy(buffer, 0, temp, data.length, len);
                data = temp;
            }
            cache.put(str, data);
            in.close();
        } catch (Exception exc) {
            System.out.println(new StringBuffer().append("Error reaing file= ").append(str).toString());
            System.out.println(new StringBuffer().append("Error:").append(exc.toString()).toString());
        }
    }

    public void play(String key) {
        if (cache.containsKey(key)) {
            byte[] data = (byte[]) cache.get(key);
            // Copies into a new array, so the Sound object working on musicData does not share the
            // cached bytes.
            game.musicData = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                game.musicData[i] = data[i];
            }
            return;
        }
        System.out.println(new StringBuffer().append("Error reading file= ").append(key).toString());
    }

    public void unload(String str) {
        cache.remove(str);
    }
}
