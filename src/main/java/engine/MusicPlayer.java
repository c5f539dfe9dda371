/*
 * Plays sound resources through AdaMusic, with at most one current music player and one current
 * effect player, both recorded in static fields. Players are kept in a static BufferPool keyed by
 * file name, so initCache must run before any play or preload call. Files of 262144 bytes or more
 * are streamed from the resource and reopened on reset; smaller ones are read fully into memory.
 * Volume and mute state are static and reapplied to the current players on each change. The pool
 * asks isExpired to find players that are no longer current and calls unload to free them and
 * release their counted memory.
 */
package engine;

import adapter.AdaMusic;
import adapter.AdaResource;

import common.BufferUtil;

import engine.detail.BufferPool;
import engine.detail.CachedResource;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class MusicPlayer implements CachedResource{ 
    private static class MemoryWavStream implements AdaMusic.WavStream{
        private ByteArrayInputStream data;
        private boolean ended;
        private int playRateValue;

        public MemoryWavStream(String fname)throws Exception{
            // The first int of the resource is the play rate; the remaining bytes are the sample
            // data.
            DataInputStream dis = new DataInputStream(AdaResource.getResourceContent(fname));
            // Room is requested for the whole file plus 2048 bytes before any bytes are read into
            // memory.
            MemoryManager.tryReserve(dis.available() + 2048);
            playRateValue = dis.readInt();
            byte [] rawData = new byte[dis.available() - 4];
            dis.readFully(rawData);
            data = new ByteArrayInputStream(rawData);
            // Marks offset 0, so reset rewinds to the first sample byte.
            data.mark(0);
            dis.close();
        }

        @Override
        public void close(){
        }

        @Override
        public int nextData(){
            try{
                return (data != null && !ended) ? data.read() : 0;
            }
            catch(Exception e){
                ended = true;
                return 0;
            }
        }

        @Override
        public int playRate(){
            return playRateValue;
        }

        @Override
        public int remain(){
            try{
                return (data != null && !ended) ? data.available() : 0;
            }
            catch(Exception e){
                ended = true;
                return 0;
            }
        }

        @Override
        public void reset(){
            data.reset();
        }
    };

    private static class StreamingWavStream implements AdaMusic.WavStream{
        private DataInputStream stream;
        private boolean ended;
        private int playRateValue;
        private String path;

        public StreamingWavStream(String fname)throws Exception{
            path = fname;
            reopen();
        }

        /**
         * Any earlier stream is closed before the file is opened again from its start, and the
         * play-rate header is read again.
         */
        private void reopen()throws Exception{
            if(stream != null){
                stream.close();
            }
            stream = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(path)));
            playRateValue = stream.readInt();
        }

        @Override
        public void close(){
            try{
                if(stream != null){
                    stream.close();
                    stream = null;
                }
            }
            catch(Exception e){
            }
        }

        @Override
        public int nextData(){
            try{
                return (stream != null && !ended) ? stream.read() : 0;
            }
            catch(Exception e){
                ended = true;
                return 0;
            }
        }

        @Override
        public int playRate(){
            return playRateValue;
        }

        @Override
        public int remain(){
            try{
                return (stream != null && !ended) ? stream.available() : 0;
            }
            catch(Exception e){
                ended = true;
                return 0;
            }
        }

        @Override
        public void reset(){
            try{
                reopen();
            }
            catch(Exception e){
                ended = true;
            }
        }
    };
    
    /**
     * Holds every loaded player, keyed by file name, so a file is decoded only once while it stays
     * cached.
     */
    private static BufferPool cache;
    private static MusicPlayer musicPlayer, effectPlayer;
    /**
     * These fields record the players that pauseAll stopped, so resumeAll restarts only those.
     */
    private static MusicPlayer pausedMusic, pausedEffect;
    private static int musicVolume = 100, effectVolume = 100;
    private static boolean muted;
    private AdaMusic player;
    /**
     * size is the number of bytes counted against MemoryManager. type is 1 for music and 2 for
     * effects, and isExpired uses it to choose which current player to compare with.
     */
    private int size, type;
    private String name;

    /**
     * The frame number of the last effect that was started, used to drop repeats within one frame.
     */
    private static int lastFrame;
    private MusicPlayer(String fname, boolean loop, int type){
        try{
            InputStream in = AdaResource.getResourceContent(fname);
            size = in.available();
            in.close();
            // A 300000-byte file is streamed and counted as 262144 bytes; a 100000-byte file is
            // loaded into memory and counted at its full size.
            if(size >= 262144){
                player = AdaMusic.createMusicPlayer(new StreamingWavStream(fname), loop);
                size = 262144;
            }
            else player = AdaMusic.createMusicPlayer(new MemoryWavStream(fname), loop);
            name = fname;
            this.type = type;
            MemoryManager.reserve(size);
        }
        catch(Exception e){
            e.printStackTrace(System.out);
            // Callers catch this exception and skip the sound, so a missing file never stops the
            // game.
            throw new RuntimeException("Don't load " + fname);
        }
    }

    public static String getSoundPath(int id){
        return BufferUtil.fileName(id, ".wav");
    }

    public static void initCache(){
        int memory = GameSettings.getInt("MusicMemory");
        // MusicMemory is given in kilobytes, and 0 means 1024. For example, 1024 becomes 1048576
        // bytes, giving the pool the values 524288 and 1048576.
        if(memory == 0) memory = 1024;
        memory *= 1024; /* KB to Bytes */
        cache = new BufferPool(memory / 2, memory);
        MemoryManager.register(cache);
    }

    public static void playEffect(String fname){
        int frame = GameCore.getFrameCount();
        // A second request for the file already playing as the effect in the same frame returns
        // early. For example, two calls in frame 10 start the sound only once.
        if(lastFrame != frame || effectPlayer == null || !effectPlayer.name.equals(fname)){
            lastFrame = frame;
        }
        else return;
        MusicPlayer player = (MusicPlayer)cache.find(fname);
        if(player == null){
            try{
                player = new MusicPlayer(fname, false, 2);
                cache.add(player);
            }
            catch(Exception e){
                return;
            }
        }
        effectPlayer = player;
        // The volume is set after play(), and muting sends 0.
        player.player.play();
        setEffectVolume(effectVolume);
    }

    public static void preload(String fname, boolean loop){
        MusicPlayer player = (MusicPlayer)cache.find(fname);
        if(player == null){
            try{
                // The loop flag also sets the type, so a looping preload is treated as music and a
                // one-shot preload as an effect. Load errors are ignored here.
                player = new MusicPlayer(fname, loop, loop ? 1 : 2);
                cache.add(player);
            }
            catch(Exception e){
            }
        }
    }

    public static void setMuted(boolean m){
        muted = m;
        // Volumes are reapplied from the stored values, so unmuting restores the earlier levels.
        setMusicVolume(musicVolume);
        setEffectVolume(effectVolume);
    }

    public static void stopAll(){
        if(musicPlayer != null){
            musicPlayer.player.stop();
            musicPlayer = null;
        }
        if(effectPlayer != null){
            effectPlayer.player.stop();
            effectPlayer = null;
        }
        // Clearing the cache happens after both players are stopped, so no player is playing when
        // its resources are dropped.
        cache.clear();
    }

    public static void setMusicVolume(int v){
        // The requested level is stored even while muted, and only the value sent to the player
        // becomes 0.
        musicVolume = v;
        if(muted) v = 0;
        if(musicPlayer != null){
            musicPlayer.player.setVolume(v);
        }
    }

    public static void playMusic(String fname, boolean loop){
        MusicPlayer player = (MusicPlayer)cache.find(fname);
        if(player == null){
            try{
                // A cached player keeps the loop setting it was created with, so loop only takes
                // effect when the file is first loaded.
                player = new MusicPlayer(fname, loop, 1);
                cache.add(player);
            }
            catch(Exception e){
                return;
            }
        }
        // Asking for the music that is already current does not restart it; only its volume is
        // reapplied.
        if(player != musicPlayer){
            if(musicPlayer != null){
                musicPlayer.player.stop();
            }
            musicPlayer = player;
            player.player.play();
        }
        // Uses the saved volume, or 0 while muted.
        setMusicVolume(musicVolume);
    }

    public static String getMusicName(){
        return musicPlayer != null ? musicPlayer.name: null;
    }

    public static void setEffectVolume(int v){
        effectVolume = v;
        if(muted) v = 0;
        if(effectPlayer != null){
            effectPlayer.player.setVolume(v);
        }
    }

    public static void stopMusic(){
        if(musicPlayer != null){
            musicPlayer.player.stop();
            musicPlayer = null;
        }
    }

    public static void stopEffect(){
        if(effectPlayer != null){
            effectPlayer.player.stop();
            effectPlayer = null;
        }
    }

    public static void pauseAll(){
        // A player paused by an earlier call stays marked, since it no longer reports playing.
        if(musicPlayer != null && musicPlayer.player.isPlaying()){
            musicPlayer.player.pause();
            pausedMusic = musicPlayer;
        }
        if(effectPlayer != null && effectPlayer.player.isPlaying()){
            effectPlayer.player.pause();
            pausedEffect = effectPlayer;
        }
    }

    public static void resumeAll(){
        // This only plays a player that pauseAll paused and that is still the current one.
        if(musicPlayer != null && musicPlayer == pausedMusic){
            musicPlayer.player.play();
        }
        if(effectPlayer != null && effectPlayer == pausedEffect){
            effectPlayer.player.play();
        }
        pausedMusic = pausedEffect = null;
    }

    @Override
    public boolean equals(Object obj){
        // Compares the stored file name with obj, so this is true only when obj is a String equal
        // to the name.
        return name.equals(obj);
    }

    @Override
    public boolean isExpired(){
        // A music player expires once it is no longer the current music, and any other type once
        // it is no longer the current effect.
        return !(type == 1 ? musicPlayer == this : effectPlayer == this);
    }

    @Override
    public int getMemorySize(){
        return size;
    }

    @Override
    public void unload(){
        if(player != null){
            AdaMusic.removeMusicPlayer(player);
            player = null;
        }
        MemoryManager.release(size);
        // Zeroing size means that a repeated unload releases nothing more.
        size = 0;
    }
}
