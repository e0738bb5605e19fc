package com.milelio.fenghuangting.media;

import com.milelio.fenghuangting.ui.bean.Playlist;

/**
 * Playback operations that MediaPlayerService maps its intent actions onto. PlayerEngineImpl is
 * the implementation it creates.
 */
public interface PlayerEngine {
    
    /**
     * The service calls this with page type 0 whenever LogicFace holds a different playlist object.
     */
    public void openPlaylist(Playlist list, int page_tag);

    public Playlist getPlaylist();

    public boolean isPlaying();

    public void play();

    public void pause();

    public void prev();

    public void next();

    public void stop();
    
    public void choose(int index);

    public void setListener(PlayerEngineListener listener);

    public void seekTo(int position);
    
    public void removeTimeTask();
}
