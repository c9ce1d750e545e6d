/*
 * Plays short samples through one Android SoundPool and music through a single MediaPlayer, with
 * volumes that combine a per-call falloff, sfxVol or bgmVol, and masterVolume under Game's mute
 * and boost flags. Samples go into numbered slots that map to SoundPool sample ids; the load
 * listener marks a slot loaded, and each play method refuses an unloaded slot, asking for a reload
 * when the slot came from a resource id. play3DSound and update3DSound derive distance
 * attenuation, left/right pan and area damping from the Scene camera. SoundTrigger fires sounds
 * when scene conditions are met and SoundEmitter keeps positional streams updated; both, like
 * updateEcho, expect to be driven once per frame.
 */
package com.teltedex.mazuna;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SoundManager
{

/**
 * Music level before bgmVol and masterVolume are applied; setMusicVolume stores it and
 * fadeMusicVolume steps it toward target*currentBaseVolume.
 */
public static float currentVolume;
/**
 * Base level of the current track: the value given to registerMusic for that resource, or 1 for
 * asset tracks and unregistered ones.
 */
public static float currentBaseVolume=1f;
public static float bgmVol;
public static float sfxVol;
/**
 * Multiplies every sample and music volume computed in this class.
 */
public static float masterVolume = 1f;
/**
 * When false, play3DSound plays centred at half volume with no distance math, and update3DSound
 * returns at once.
 */
public static boolean enable3DSound=true;

private static AssetManager assets;

private static float echoDelay;
private static float echoDecay;

private SoundPool mSoundPool;
private AudioManager  mAudioManager;
private Context mContext;
private static float panX;
private static float panY;
private static float panZ;
/**
 * panX..triggered are static scratch values shared by the 3D methods and SoundTrigger (trigger
 * reuses falloffDistance for pitch), so they only hold meaning within a single call.
 */
private static int area;
private static float falloffDistance;
private static float attenuation;
private static float length;
private static int triggered;
/**
 * Set true only by the load listener and false by the remove methods; 128 entries, matching
 * sampleResID, so a slot index of 128 or more throws.
 */
private static boolean[] sampleLoaded = new boolean[128];
/**
 * Resource id of the current track, 256 for a track opened from an asset file, 0 after a stop and
 * -1 when the player could not be created.
 */
public static int trackPlaying;
public static PlaybackParams params;
public static MediaPlayer mp;
public boolean musicSpeedSet=false;
public float musicCurrentSpeed=1f;

/**
 * Index of the last registered track, -1 while none are registered; the arrays hold 16, so a 17th
 * registerMusic throws.
 */
public static int regmusicIncr=-1;
public static int[] regmusicRes=new int[16];
public static float[] regmusicBaseVolume=new float[16];
/**
 * Playlist position used by playNextMusic; -1 makes the first call start at entry 0.
 */
private static int regmusicIndex=-1;

/**
 * Raw resource id per slot, or -1 for asset-file and removed slots; play methods use it to request
 * a reload of an unloaded slot.
 */
private static int[] sampleResID = new int[128];
/**
 * Maps slot index to the sample id SoundPool returned from load.
 */
private HashMap<Integer, Integer> mSoundPoolMap;
/**
 * Highest slot in use; addSound(String) appends at maxIndex+1.
 */
private static int maxIndex=-1;
/**
 * maxIndex as it stood when the first SoundTrigger was built; SoundTrigger.clear rolls maxIndex
 * back to it so slots added by triggers are reused.
 */
private static int maxCommonIndex=-1;

public static boolean echoOn = false;
/**
 * Parallel echo queue arrays indexed alike; an entry whose echoQIndex is -1 is free.
 */
private static float[] echoQDelay;
private static int[] echoQIndex;
private static float[] echoQVol;
private static float[] echoQRate;

public static SoundManager sm;

/**
 * Builds a SoundPool of up to 32 simultaneous streams on the music stream type, installs the load
 * listener and sets default levels of bgmVol 1 and sfxVol 0.9.
 */
@SuppressLint("UseSparseArrays") public SoundManager(Context context) {

    mSoundPool = new SoundPool(32, AudioManager.STREAM_MUSIC, 0);

    mContext = context;
    mSoundPoolMap = new HashMap<>();
    mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

            // pause until sound assets are loaded
            while (Game.loadingSounds) {
            }

            int index=-1;
            // Maps the SoundPool sample id back to the slot index. An id that matches none leaves
            // index -1 and is only logged.
            for (Integer i : mSoundPoolMap.keySet()) {
                if (mSoundPoolMap.get(i) == sampleId) {
                    index = i;
                    break;
                }
            }

            // SoundPool reports status 0 for a successful load; the range check keeps an unmatched
            // or oversized index out of sampleLoaded.
            if ((index>-1)&&(index<sampleLoaded.length)) {
                if (status == 0) {
                    sampleLoaded[index] = true;
                    Log.e("sm.onLoadComplete", "sampleLoaded[" + index + "] OK");
                }
                else Log.e("sm.onLoadComplete", "sampleLoaded[" + index + "] FAILED");
            }
            else Log.e("sm.onLoadComplete", "sampleLoaded[" + index + "] NULL REFERENCE!");

        }
    });

    mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    assets = context.getAssets();
    bgmVol = 1f;
    sfxVol = 0.9f;

}

/**
 * Loads a raw resource into the given slot and keeps its id for later reloads; the slot stays
 * unplayable until the load listener marks it.
 */
public void addSound(int index, int SoundID)
{
    sampleResID[index]=SoundID;
    mSoundPoolMap.put(index, mSoundPool.load(mContext, SoundID, 1) );
    if (index>maxIndex) maxIndex=index;
}

/**
 * Loads an asset file into the given slot; on IOException no map entry is made, and with
 * sampleResID -1 the play methods never retry it.
 */
public void addSound(int index, String filename)
{
    sampleResID[index]=-1; // no Resource ID
    try
    {
        AssetFileDescriptor afd = assets.openFd(filename);
        mSoundPoolMap.put(index, mSoundPool.load(afd, 1));
        afd.close();
    } catch (IOException e) {
        e.printStackTrace();
    }
    if (index>maxIndex) maxIndex=index;
}

/**
 * Appends an asset sample after maxIndex and returns the new slot even when opening failed; with
 * maxIndex 9 the sample goes to slot 10.
 */
public int addSound(String filename)
{
    maxIndex++;
    sampleResID[maxIndex]=-1; // no Resource ID
    try
    {
        AssetFileDescriptor afd = assets.openFd(filename);
        mSoundPoolMap.put(maxIndex, mSoundPool.load(afd, 1));
        afd.close();
    } catch (IOException e) {
        e.printStackTrace();
    }
    return maxIndex;
}

/**
 * Frees one slot: unloads its SoundPool sample if any and clears the loaded flag so play calls
 * return -1; maxIndex is unchanged.
 */
public void removeSound(int index)
{
    sampleResID[index]=-1;
    sampleLoaded[index]=false;
    if (mSoundPoolMap.containsKey(index)) mSoundPool.unload(mSoundPoolMap.get(index));
    mSoundPoolMap.remove(index);
}

/**
 * Clears the slots after startIndex through maxIndex.
 */
public void removeSoundsAfter(int startIndex)
{
    // With startIndex 4 and maxIndex 9 this clears slots 5 to 9, then maxIndex becomes 4 so the
    // next appended sample reuses slot 5.
    for (int i=startIndex+1;i<maxIndex+1;i++)
    {
        sampleResID[i]=-1;
        sampleLoaded[i]=false;
        if (mSoundPoolMap.containsKey(i)) mSoundPool.unload(mSoundPoolMap.get(i));
        mSoundPoolMap.remove(i);
    }
    maxIndex=startIndex;
}

/**
 * Turning echo on with maxSize above 0 builds a queue of maxSize free entries; otherwise the
 * arrays are dropped and updateEcho does nothing. Delay is counted down in Game.delta units and
 * decay scales the echo volume.
 */
public static void enableEcho(boolean Enabled, float Delay, float Decay, int maxSize) {

    echoOn=Enabled;
    echoDelay=Delay;
    echoDecay=Decay;

    if ((echoOn)&&(maxSize>0)) {
        echoQIndex=new int[maxSize];
        echoQVol=new float[maxSize];
        echoQRate=new float[maxSize];
        echoQDelay=new float[maxSize];
        for (int i=0; i<echoQIndex.length; i++) echoQIndex[i]=-1; // initialize to empty
    }
    else
    {
        echoQIndex=null;
        echoQVol=null;
        echoQRate=null;
        echoQDelay=null;
    }

}

/**
 * Only flips the flag; the queue arrays are left as they are.
 */
public static void enableEcho(boolean Enabled) {
    echoOn=Enabled;
}

/**
 * Takes the first free queue entry; when every entry is busy the echo is dropped. With vol 0.9 and
 * echoDecay 0.4 the queued echo volume is 0.36.
 */
private void addEcho(int soundIndex, float vol, float spd) {
    for (int i=0; i<echoQIndex.length; i++) {
        if (echoQIndex[i]==-1) {
            // registers echo with a delay
            echoQIndex[i]=soundIndex;
            echoQDelay[i]=echoDelay;
            echoQVol[i]=echoDecay*vol;
            echoQRate[i]=spd;
            return;
        }
    }
}

/**
 * Call once per frame: each queued delay drops by Game.delta, and an entry whose delay goes below
 * zero plays once at priority 0 and is freed, whether or not it could play.
 */
public void updateEcho() {

    if ((echoOn)&&(echoQIndex!=null)) {

        for (int i=0; i<echoQIndex.length; i++) {

            if (echoQIndex[i]>-1) {

                echoQDelay[i]-=Game.delta;

                // if an echo reaches zero, play it
                if (echoQDelay[i]<0) {

                    // play
                    if ((sampleLoaded[echoQIndex[i]]) && (Game.config_mute_sfx == 0)) {
                        // Boost raises the stored echo volume by half and then caps it at 1, so
                        // 0.36 becomes 0.54 and 0.8 becomes 1.
                        if (Game.config_audio_boost == 1) echoQVol[i]*=1.5f;
                        if (echoQVol[i]>1.0f) echoQVol[i]=1.0f;
                        mSoundPool.play(mSoundPoolMap.get(echoQIndex[i]), echoQVol[i], echoQVol[i], 0, 0, echoQRate[i]);
                    }

                    // remove from queue
                    echoQIndex[i]=-1;

                }
            }
        }
    }

}

/**
 * Returns the SoundPool stream id, or -1 when muted or not loaded; an unloaded slot with a
 * resource id is loaded again, so the caller must try later. Plays at priority 1, once, at normal
 * rate.
 */
public int playSound(int index) {

    if (!sampleLoaded[index]) {
        if (sampleResID[index]>-1) mSoundPoolMap.put(index, mSoundPool.load(mContext, sampleResID[index], 1));
        return -1;
    }

    if (Game.config_mute_sfx == 1) return -1;

    // add to reverb queue

    if (echoOn) addEcho(index, sfxVol*masterVolume, 1f);

    // primary mono sound
    float vol = sfxVol*masterVolume;
    return mSoundPool.play(mSoundPoolMap.get(index), vol, vol, 1, 0, 1f);

}

/**
 * falloff is boosted by 1.5 and capped at 1 before sfxVol and masterVolume; falloff 0.8 with boost
 * gives 1.2, capped to 1, so vol is 0.9 at default levels.
 */
public int playSound(int index, float falloff) {

    if (!sampleLoaded[index]) {
        if (sampleResID[index]>-1) mSoundPoolMap.put(index, mSoundPool.load(mContext, sampleResID[index], 1));
        return -1;
    }

    if (Game.config_mute_sfx == 1) return -1;
    if (Game.config_audio_boost == 1) falloff *= 1.5f;
    if (falloff > 1f) falloff = 1f;

    // add to reverb queue
    if (echoOn) addEcho(index, sfxVol*falloff*masterVolume, 1f);

    // primary mono sound
    float vol = falloff*sfxVol*masterVolume;
    return mSoundPool.play(mSoundPoolMap.get(index), vol, vol, 1, 0, 1f);

}

/**
 * rate is the SoundPool playback rate and is also given to the queued echo.
 */
public int playSound(int index, float falloff, float rate)
{
    if (!sampleLoaded[index]) {
        if (sampleResID[index]>-1) mSoundPoolMap.put(index, mSoundPool.load(mContext, sampleResID[index], 1));
        return -1;
    }

    if (Game.config_mute_sfx == 1) return -1;
    if (Game.config_audio_boost == 1) falloff *= 1.5f;
    if (falloff > 1f) falloff = 1f;

    // add to reverb queue
    if (echoOn) addEcho(index, sfxVol*falloff*masterVolume, rate);

    // primary mono sound, controlled by rate
    float vol = falloff*sfxVol*masterVolume;
    return mSoundPool.play(mSoundPoolMap.get(index), vol, vol, 1, 0, rate);

}

/**
 * mode is passed as the SoundPool stream priority.
 */
public int playSound(int index, float falloff, float rate, int mode)
{
    if (!sampleLoaded[index]) {
        if (sampleResID[index]>-1) mSoundPoolMap.put(index, mSoundPool.load(mContext, sampleResID[index], 1));
        return -1;
    }

    if (Game.config_mute_sfx == 1) return -1;
    if (Game.config_audio_boost == 1) falloff *= 1.5f;
    if (falloff > 1f) falloff = 1f;

    // add to reverb queue
    if (echoOn) addEcho(index, sfxVol*falloff*masterVolume, rate);

    // primary mono sound, controlled by rate
    float vol = falloff*sfxVol*masterVolume;

    return mSoundPool.play(mSoundPoolMap.get(index), vol, vol, mode, 0, rate);

}

/**
 * Starts a positional sound: distance from the camera gives linear attenuation up to
 * maxVolumeDist, area visibility can damp volume and rate, and the camera yaw sets the left/right
 * split. Boost is applied but falloff is only clamped after attenuation.
 */
public int play3DSound(int index, float falloff, float rate, float maxVolumeDist, float worldX, float worldY, float worldZ)
{
    if (!sampleLoaded[index]) {
        if (sampleResID[index]>-1) mSoundPoolMap.put(index, mSoundPool.load(mContext, sampleResID[index], 1));
        return -1;
    }

    if (Game.config_mute_sfx == 1) return -1;
    if (Game.config_audio_boost == 1) falloff *= 1.5f;

    // treat as mono if advanced 3D sound is disabled
    if (!enable3DSound)
        return mSoundPool.play(mSoundPoolMap.get(index), falloff * sfxVol * masterVolume * 0.5f, falloff * sfxVol * masterVolume * 0.5f, 1, 0, rate);

    // determine distance
    falloffDistance = Math3D.distance(worldX, worldY, worldZ, Scene.camx, Scene.camy, Scene.camz);
    // Subtracting 1 gives full volume within one unit of the camera.
    falloffDistance = falloffDistance - 1.0f;
    if (falloffDistance < 0) falloffDistance = 0;
    // With maxVolumeDist 10 and a real distance of 6, falloffDistance is 5 and attenuation 0.5;
    // any distance of 11 or more gives 0.
    attenuation = 1.0f - Math3D.clamp(falloffDistance / maxVolumeDist, 0.0f, 1.0f);
    falloff *= attenuation;

    // distance check AND area visibility check
    area = Scene.getArea(worldX, worldY, worldZ, 0);
    // Only when both areas are known and differ: an area not visible from the current one gets
    // volume ×0.2 and rate ×0.95, a visible but hidden one ×0.3 and ×0.98, otherwise volume ×0.98.
    if (area > -1)
        if ((Scene.inArea > -1) && (area != Scene.inArea)) {
            if (Scene.areavis[area][Scene.inArea] == 0) {
                falloff *= 0.2f;
                rate *= 0.95f;
            } else {
                if (Scene.areahide[area] == 1) {
                    falloff *= 0.30f;
                    rate *= 0.98f;
                } else falloff *= 0.98f;
            }
        }

    // distance clamps
    if (falloff < 0) falloff = 0;
    if (falloff > 1) falloff = 1;

    // pan based on camera
    if (falloffDistance < 1f) {
        panX = 0.5f;
        panY = 0.5f;
    } else {
        // determine panning
        panX = worldX - Scene.camx;
        panY = worldY - Scene.camy;
        panZ = worldZ - Scene.camz;
        length = (float) Math.sqrt(panX * panX + panY * panY + panZ * panZ);
        panX = panX / length;
        panY = panY / length;
        panZ = panZ / length;
        // length becomes the unit direction projected on the camera's sideways axis from yaw camry
        // in degrees; panY = (1-length)/2 feeds the right channel and panX the left, so 1 gives
        // all left, 0 gives 0.5 each and -1 all right.
        length = panX * (float) Math.cos(Scene.camry * Math3D.DEG_TO_RAD) - panZ * (float) Math.sin(Scene.camry * Math3D.DEG_TO_RAD);
        panY = (-length + 1) / 2f;
        panX = 1 - panY;
    }

    // primary stereo sound
    return mSoundPool.play(mSoundPoolMap.get(index), falloff * sfxVol * masterVolume * panX, panY * (falloff * sfxVol * masterVolume), 1, 0, rate);

}

/**
 * Applies the same distance, area and pan math to a stream already playing, through setRate and
 * setVolume; handle is a stream id, and the area comes from the caller rather than Scene.getArea.
 * Sounds are centred only within 0.1 beyond the one-unit offset.
 */
public void update3DSound(int handle, float falloff, float rate, float maxVolumeDist, int setArea, float worldX, float worldY, float worldZ)
{

    if (!enable3DSound) return;
    if (Game.config_mute_sfx == 1) return;
    if (Game.config_audio_boost == 1) falloff *= 1.5f;

    // determine distance
    falloffDistance = Math3D.distance(worldX, worldY, worldZ, Scene.camx, Scene.camy, Scene.camz);
    falloffDistance = falloffDistance - 1f;
    if (falloffDistance < 0) falloffDistance = 0;
    attenuation = 1f - Math3D.clamp(falloffDistance / maxVolumeDist, 0f, 1f);
    falloff *= attenuation;

    // distance check AND area visibility check
    if (setArea > -1)
        if ((Scene.inArea > -1) && (setArea != Scene.inArea)) {
            if (Scene.areavis[setArea][Scene.inArea] == 0) {
                falloff *= 0.2f;
                rate *= 0.95f;
            } else {
                if (Scene.areahide[setArea] == 1) {
                    falloff *= 0.30f;
                    rate *= 0.98f;
                } else falloff *= 0.98f;
            }
        }

    if (falloff > 1f) falloff = 1f;
    if (falloff < 0f) falloff = 0f;

    // pan based on camera
    if (falloffDistance < 0.1f) {
        panX = 0.5f;
        panY = 0.5f;
    } else {
        // determine panning
        panX = worldX - Scene.camx;
        panY = worldY - Scene.camy;
        panZ = worldZ - Scene.camz;
        length = (float) Math.sqrt(panX * panX + panY * panY + panZ * panZ);
        panX = panX / length;
        panY = panY / length;
        panZ = panZ / length;
        length = panX * (float) Math.cos(Scene.camry * Math3D.DEG_TO_RAD) - panZ * (float) Math.sin(Scene.camry * Math3D.DEG_TO_RAD);
        panY = (-length + 1) / 2f;
        panX = 1 - panY;

    }

    // set rate of the playing stream
    mSoundPool.setRate(handle,rate);

    // set pan
    mSoundPool.setVolume(handle, falloff * sfxVol * masterVolume * panX, falloff * sfxVol * masterVolume * panY);

}

/**
 * Scales by the device music-stream level; at 7 of 15 steps volume is about 0.467. Loop -1 repeats
 * until stopSound is given the returned stream id.
 */
public int playLoopedSound(int index) {

    if (!sampleLoaded[index]) {
        if (sampleResID[index]>-1) mSoundPoolMap.put(index, mSoundPool.load(mContext, sampleResID[index], 1));
        return -1;
    }

    if (Game.config_mute_sfx == 1) return -1;

    float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    float streamVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    float volume = streamVolumeCurrent / streamVolumeMax;
    return mSoundPool.play(mSoundPoolMap.get(index), volume * sfxVol * masterVolume, volume * sfxVol * masterVolume, 1, -1, 1f);

}

/**
 * Looped version of playSound with falloff; boost and the cap at 1 apply, echo does not.
 */
public int playLoopedSound(int index, float falloff) {

    if (!sampleLoaded[index]) {
        if (sampleResID[index]>-1) mSoundPoolMap.put(index, mSoundPool.load(mContext, sampleResID[index], 1));
        return -1;
    }

    if (Game.config_mute_sfx == 1) return -1;
    if (Game.config_audio_boost == 1) falloff *= 1.5f;
    if (falloff > 1f) falloff = 1f;

    // primary mono sound, looped
    return mSoundPool.play(mSoundPoolMap.get(index), falloff*sfxVol*masterVolume, falloff*sfxVol*masterVolume, 1, -1, 1f);

}

/**
 * Same as the two-argument looped play, with mode passed as stream priority.
 */
public int playLoopedSound(int index, float falloff, int mode)
{
    if (!sampleLoaded[index]) {
        if (sampleResID[index]>-1) mSoundPoolMap.put(index, mSoundPool.load(mContext, sampleResID[index], 1));
        return -1;
    }

    if (Game.config_mute_sfx == 1) return -1;
    if (Game.config_audio_boost == 1) falloff *= 1.5f;
    if (falloff > 1f) falloff = 1f;

    // primary mono sound, looped
    return mSoundPool.play(mSoundPoolMap.get(index), falloff*sfxVol*masterVolume, falloff*sfxVol*masterVolume, mode, -1, 1f);

}

/**
 * Appends a track to the playlist used by playNextMusic; its base volume is applied whenever
 * playMusic(Context, ...) starts that resource.
 */
public static void registerMusic(int trackID, float baseVolume) {
    regmusicIncr++;
    regmusicRes[regmusicIncr]=trackID;
    regmusicBaseVolume[regmusicIncr]=baseVolume;
}

/**
 * Linear search over registered tracks; an unregistered resource gets 1.
 */
private static float getBaseVolume(int trackID) {
    for (int i=0; i<regmusicIncr+1; i++) {
        if (regmusicRes[i]==trackID) return regmusicBaseVolume[i];
    }
    return 1f;
}

/**
 * Cycles through registered tracks in order and loops the chosen one; with regmusicIncr 2
 * successive calls play entries 0, 1, 2, 0.
 */
public void playNextMusic(Context context) {

    stopMusic();
    regmusicIndex++;
    if (regmusicIndex>regmusicIncr) regmusicIndex=0;
    playMusic(context, regmusicRes[regmusicIndex], true);

}

/**
 * Releases any previous player first, so one MediaPlayer exists at a time; volume is applied after
 * start with the track's registered base volume.
 */
public void playMusic(Context context, int resource, boolean looping)
{
    if (mp != null)
    {
        mp.stop();
        trackPlaying=0;
        mp.release();
        mp = null;
    }

    mp = MediaPlayer.create(context, resource);
    // A new player runs at default speed, so stored speed state is reset to match.
    params=null;
    musicSpeedSet=false;

    if (mp != null)
    {

        currentBaseVolume=getBaseVolume(resource);
        mp.setLooping(looping);
        mp.start();

        setMusicVolume(currentBaseVolume);
        trackPlaying = resource;

    }
    else
        trackPlaying = -1;
}

/**
 * Opens an asset file and prepares it synchronously; on failure the player is released and
 * trackPlaying becomes -1. Asset tracks have base volume 1.
 */
public void playMusic(String filename, boolean looping)
{
    if (mp != null)
    {
        mp.stop();
        trackPlaying=0;
        mp.release();
        mp = null;
    }

    mp = new MediaPlayer();

    try
    {
        AssetFileDescriptor afd = assets.openFd(filename);
        mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        mp.prepare();

    } catch (IOException e) {
        e.printStackTrace();
        // A track that cannot be opened is not started.
        mp.release();
        mp = null;
    }

    if (mp != null)
    {
            mp.setLooping(looping);
            mp.start();
            setMusicVolume(1f);
            currentBaseVolume=1f;
            trackPlaying = 256;
    }
    else
        trackPlaying = -1;
}

/**
 * Stores the unscaled level even when muted, so mute only silences output; volume 0.8 with bgmVol
 * 1 and masterVolume 0.5 sets the player to 0.4.
 */
public void setMusicVolume(float volume)
{
    currentVolume=volume;
    if (Game.config_mute_bgm == 1) volume = 0;
    // Is the sound loaded already?
    if (mp != null) mp.setVolume(volume*bgmVol*masterVolume, volume*bgmVol*masterVolume);
}

/**
 * Call repeatedly until it returns true: each call moves currentVolume by rate toward
 * target*currentBaseVolume and snaps on reaching it. From 0.25 with target 1, base 1 and rate 0.25
 * it goes 0.5, 0.75, then 1 and returns true on the third call.
 */
public boolean fadeMusicVolume(float target, float rate)
{

    boolean targetReached=true;

    // a rate near 1 jumps straight to the target
    if (rate>0.99f) currentVolume=target*currentBaseVolume;

    if (currentVolume<target*currentBaseVolume)
    {
        currentVolume+=rate;
        if (currentVolume>=target*currentBaseVolume)
        {
            targetReached=true;
            currentVolume=target*currentBaseVolume;
        }
        else targetReached=false;
    }
    else
    if (currentVolume!=target*currentBaseVolume)
    {
        currentVolume-=rate;

        if (currentVolume<=target*currentBaseVolume)
        {
            targetReached=true;
            currentVolume=target*currentBaseVolume;
        }
        else targetReached=false;
    }

    // Mute overwrites currentVolume itself, so a later fade starts from zero.
    if (Game.config_mute_bgm == 1) currentVolume = 0;

    // Is the sound loaded already?
    if (mp != null) mp.setVolume(currentVolume*bgmVol*masterVolume, currentVolume*bgmVol*masterVolume);

    return targetReached;

}

/**
 * PlaybackParams needs API 23 (M); returns false on older devices or with no player. The params
 * object is reused until the next playMusic.
 */
public boolean setMusicSpeed(float m_speed){

    // can only do this for android version 23+
    boolean ok=false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        if (mp!=null) {
            if (params == null) params = new PlaybackParams();
            params.setSpeed(m_speed);
            mp.setPlaybackParams(params);
            musicSpeedSet = true;
            musicCurrentSpeed = m_speed;
            ok=true;
        }
    }
    return ok;

}

/**
 * Seeks the current track to the given position in milliseconds.
 */
public void seekMusic(int ms_begin){

    mp.seekTo(ms_begin);

}

/**
 * 1 pauses the track; any other value resumes it.
 */
public void pauseMusic(int pause)
{
    if (mp != null) {
        if (pause == 1) mp.pause();
        else mp.start();
    }
}

/**
 * Takes a stream id as returned by the play methods, not a slot index.
 */
public void stopSound(int index)
{
    mSoundPool.stop(index);
}

/**
 * Stops and releases the player; trackPlaying becomes 0 and the speed flag clears.
 */
public void stopMusic()
{
    if (mp != null)
    {
        mp.stop();
        trackPlaying=0;
        mp.release();
        mp = null;
        musicSpeedSet=false;
    }
}

/**
 * Scene sound sources that register themselves in a static list when built; update runs every
 * frame, checks each trigger's condition, fires it, then handles retrigger delay and one delayed
 * echo.
 */
public static class SoundTrigger
{

    /**
     * Shared cursor set by every loop here; trigger() reads strig rather than this, so callers set
     * it to the instance first.
     */
    public static SoundTrigger strig;
    private static ArrayList<SoundTrigger> striggers = new ArrayList<>();
    public static boolean enableReverb=true;
    private static float echo_decay=0.20f; // decay of reverberation
    private static float echo_delay=250f; // delay before the reverberation plays

    private int audioType;
    private int area;
    private int triggerType;
    private String name; // for external trigger
    private String filename;
    /**
     * Sample slot for types 0 and 1, -1 for music triggers.
     */
    private int handle;
    /**
     * True when this trigger loaded its slot and must remove it in clear; slots found through
     * findHandle belong to the trigger that loaded them.
     */
    private boolean ownsHandle;
    private float x;
    private float y;
    private float z;
    private float volume;
    private float triggerRadius;
    private float falloffRadius;
    private float pitchVariance;
    /**
     * Below 1 the trigger goes dead after firing; otherwise tm counts it down before conditions
     * are checked again.
     */
    private float retriggerDelay;
    private float maxLength;
    private float tm;
    private int echo; // do we apply echo?
    private int loop;
    private int once;
    /**
     * Set when an echo is pending; echotm counts down to it and echoPitch repeats the fired pitch.
     */
    private boolean waitecho;
    private float echotm;
    private float echoPitch;
    private boolean dead;
    private boolean waiting;

    /**
     * Stores the trigger settings and, for types 0 and 1, reuses the slot of an earlier trigger
     * with the same file or loads it from audio/ambient/.
     */
    public SoundTrigger(int tarea, String tname, String fname, float tx, float ty, float tz, float vol, float tradius, float tfalloff, float maxVar, float delay, int doonce, int doloop, int doecho, int dostreamed, int triggerBy, int maxLen)
    {
        // Recorded once, by the first trigger, so clear can roll maxIndex back past every
        // trigger-loaded slot.
        if (maxCommonIndex==-1) maxCommonIndex=maxIndex;
        area=tarea;
        name=tname;
        filename=fname;
        x=tx;
        y=ty;
        z=tz;
        volume=vol;
        triggerRadius=tradius;
        falloffRadius=tfalloff;
        pitchVariance=maxVar;
        retriggerDelay=delay;
        maxLength=maxLen;
        tm=0f;
        once=doonce;
        loop=doloop;
        echo=doecho;
        waitecho=false;
        echotm=0f;
        echoPitch=1f;
        // A one-shot trigger gets no retrigger delay, so trigger marks it dead after the first
        // fire.
        if (once==1) retriggerDelay=0f;
        audioType=dostreamed; // 0 = positional sound effect, 1 = non-directional sound, 2 = music
        triggerType=triggerBy; // 1 = always, 2 = radius, 3 = area entry, 4 = radius and on screen, 5 = radius while moving
        dead=false;
        waiting=false;

        handle=-1;

        // Music triggers load nothing here; their file is streamed from audio/music/ when fired.
        if (audioType<2) {
            handle=findHandle(filename);
            if (handle==-1) {
                handle = Game.sm.addSound("audio/ambient/" + filename);
                ownsHandle=true;
            }
            else ownsHandle=false;
        }

        striggers.add(this);

    }

    /**
     * Removes slots that triggers loaded themselves, empties the list and restores maxIndex so the
     * next level's samples reuse those slots.
     */
    public static void clear() {
        for (int i=0; i< striggers.size(); i++) {
            strig = striggers.get(i);
            if ((strig.ownsHandle) && (strig.handle>-1)) Game.sm.removeSound(strig.handle);
        }
        striggers.clear();
        // With no trigger ever made there is nothing to roll back.
        if (SoundManager.maxCommonIndex > -1) SoundManager.maxIndex=SoundManager.maxCommonIndex;
    }

    /**
     * Returns the slot of the first listed trigger with this filename; it runs before the new
     * trigger is added, so it never finds itself.
     */
    private static int findHandle(String fname) {
        for (int i=0; i< striggers.size(); i++) {
            strig = striggers.get(i);
            if (strig.handle>-1)
                if (strig.filename.equals(fname)) return strig.handle;
        }
        return -1;
    }

    /**
     * echo_delay is read when a trigger fires, echo_decay when its echo plays, so a new decay also
     * reaches echoes already pending.
     */
    public static void setEcho(float decay, float delay) {
        echo_decay=decay;
        echo_delay=delay;
    }

    /**
     * Sets the echo flag on every non-looping sample trigger; music triggers are left out.
     */
    public static void setEchoAll(int echo) {
        for (int i=0; i<striggers.size(); i++) {
            strig = striggers.get(i);
            if (strig.audioType<2) if (strig.loop==0) strig.echo=echo;
        }
    }

    /**
     * Like setEchoAll, limited to triggers in targetArea.
     */
    public static void setEchoAllByArea(int echo, int targetArea) {
        for (int i=0; i<striggers.size(); i++) {
            strig = striggers.get(i);
            if ((strig.audioType<2)&&(strig.area==targetArea)) if (strig.loop==0) strig.echo=echo;
        }
    }

    /**
     * Fires every trigger with this name, whatever its triggerType, dead or waiting state.
     */
    public static void triggerByName(String name) {
        for (int i=0; i<striggers.size(); i++) {
            strig = striggers.get(i);
            if (strig.name.equals(name)) strig.trigger();
        }
    }

    private void trigger()
    {
        // Sound Effect
        if (strig.audioType == 0) {
            if (strig.pitchVariance > 0.001f) {
                // Pitch is uniform in [1-v, 1+v]; v 0.1 gives 0.9 to 1.1.
                falloffDistance = (1f - strig.pitchVariance) + (float) Math.random() * (strig.pitchVariance * 2);
            } else falloffDistance = 1f;
            // The emitter registers itself, so the new instance needs no reference here.
            new SoundManager.SoundEmitter(strig.handle, strig.area, strig.x, strig.y, strig.z, strig.volume, falloffDistance, strig.falloffRadius, strig.loop, strig.maxLength);
            if (strig.retriggerDelay < 1f) strig.dead = true;
            else {
                strig.waiting = true;
                strig.tm = strig.retriggerDelay;
            }
            // The echo reuses this fire's pitch.
            if (strig.echo == 1) {
                strig.waitecho = true;
                strig.echotm = echo_delay;
                strig.echoPitch=falloffDistance;
            }
        }

        // Mono, Non-Directional Sound Effect
        else if (strig.audioType == 1) {
            if (strig.loop == 0) {
                if (strig.pitchVariance > 0.001f) {
                    falloffDistance = (1f - strig.pitchVariance) + (float) Math.random() * (strig.pitchVariance * 2);
                } else falloffDistance = 1f;
                // Priority 5 keeps trigger sounds ahead of priority-1 plays when SoundPool runs
                // out of streams.
                Game.sm.playSound(strig.handle, strig.volume, falloffDistance, 5);
            }
            else Game.sm.playLoopedSound(strig.handle, strig.volume, 5);
            if (strig.retriggerDelay < 1f) strig.dead = true;
            else {
                strig.waiting = true;
                strig.tm = strig.retriggerDelay;
            }
            if (strig.echo == 1) {
                strig.waitecho = true;
                strig.echotm = echo_delay;
                strig.echoPitch=falloffDistance;
            }
        }

        // Streamed Music Track
        else {
            // Streamed music replaces any track already playing.
            if (strig.loop == 1) Game.sm.playMusic("audio/music/"+strig.filename, true);
            else Game.sm.playMusic("audio/music/"+strig.filename, false);
            if (strig.retriggerDelay < 1f) strig.dead = true;
            else {
                strig.waiting = true;
                strig.tm = strig.retriggerDelay;
            }
        }
    }

    /**
     * Timers drop by delta*33.33 per call; with echo_delay 250 and delta 1 the echo plays on the
     * eighth update (250 - 8×33.33 < 0).
     */
    public static void update(float delta)
    {

        for (int i=0; i<striggers.size(); i++) {

            strig=striggers.get(i);

            // reverberation component, which a trigger that fired once and went dead still plays
            if ((enableReverb)&&(strig.echo==1)&&(strig.waitecho)) {

                // Checked before the dead test so a one-shot trigger still plays its echo.
                strig.echotm = (float) (strig.echotm - delta*33.33);
                if (strig.echotm < 0)
                {
                    // Sound Effect
                    if (strig.audioType==0)
                        new SoundEmitter(strig.handle, strig.area, strig.x, strig.y, strig.z, strig.volume*echo_decay, strig.echoPitch, strig.falloffRadius, strig.loop, strig.maxLength);

                    // Mono, Non-Directional Sound Effect
                    else if (strig.audioType==1)
                        Game.sm.playSound(strig.handle, strig.volume*echo_decay, strig.echoPitch, 0);

                    // Cleared after one echo; it is set again only when the trigger fires.
                    strig.waitecho=false;
                }
            }

            if (!strig.dead)
            {

                // trigger component
                if (strig.waiting)
                {
                    // When the delay runs out the trigger returns to condition checks on the next
                    // update.
                    strig.tm = (float) (strig.tm - delta*33.33);
                    if (strig.tm <0)
                    {
                        strig.waiting=false;
                        strig.tm=strig.retriggerDelay;
                    }
                }
                else
                {

                    // Reset for each trigger because it is a shared static.
                    triggered=0;

                    // trigger = always
                    if (strig.triggerType==1)
                        triggered=1;

                    // trigger = within a set radius
                    else if (strig.triggerType==2)
                    {
                        // Distance uses x and z only, ignoring height.
                        falloffDistance=Math3D.distance(strig.x, strig.z, Scene.camx, Scene.camz);
                        if (falloffDistance<strig.triggerRadius) triggered=1;
                    }

                    // trigger = area entry
                    else if (strig.triggerType==3)
                    {
                        if (Scene.inArea==strig.area) triggered=1;
                    }

                    // trigger = within a set radius and near the centre of the screen
                    else if (strig.triggerType==4)
                    {
                        falloffDistance=Math3D.distance(strig.x, strig.z, Scene.camx, Scene.camz);
                        if (falloffDistance<strig.triggerRadius) {
                            Scene.getProjectedXY(strig.x, strig.y, strig.z); // Projection check
                            // Fires only when the projected point lies in the middle half of the
                            // screen on both axes.
                            if ((Scene.projectedX > MyGLRenderer.scr_width * 0.25f) && (Scene.projectedX < MyGLRenderer.scr_width * 0.75f) && (Scene.projectedY > MyGLRenderer.scr_height * 0.25f) && (Scene.projectedY < MyGLRenderer.scr_height * 0.75f)) triggered = 1;
                        }
                    }

                    // trigger = within a set radius, when moving
                    else if (strig.triggerType==5)
                    {
                        falloffDistance=Math3D.distance(strig.x, strig.z, Scene.camx, Scene.camz);
                        if (falloffDistance<strig.triggerRadius)
                            if ((Math.abs(Game.ctrl_dirx)>0.0)||(Math.abs(Game.ctrl_dirz)>0.0)) triggered = 1;
                    }

                    if (triggered == 1) strig.trigger();

                }
            }
        }
    }


}

/**
 * A positional sound instance that registers itself and is kept in place by update each frame;
 * non-looping long sounds are removed after their scaled length.
 */
public static class SoundEmitter
{

    private float x;
    private float y;
    private float z;
    private float volume;
    private float rate;
    private float falloffRadius;
    private int area;
    /**
     * Remaining lifetime, in the same units as the trigger timers.
     */
    private float killtm;
    private int kill;
    private int loop;

    private static SoundEmitter currentEmitter;
    private static ArrayList<SoundEmitter> soundEmitters = new ArrayList<>();

    private int sfxindex;
    private int handle=-1;

    public SoundEmitter(int index, int audioArea, float setx, float sety, float setz, float setvolume, float setrate, float radius, int setloop, float length)
    {
        area=audioArea;
        x=setx;
        y=sety;
        z=setz;
        loop=setloop;
        volume=setvolume;
        rate=setrate;
        falloffRadius=radius;
        killtm=length;
        // A slower rate lengthens the lifetime: length 100 at rate 0.5 gives 200; a rate near zero
        // leaves the length unchanged.
        if (Math.abs(rate)>0.001f) killtm/=rate;

        // Looping emitters and lengths under 1 are never removed by update.
        if ((loop==1)||(killtm<1f)) kill=0;
        else kill=1;

        sfxindex=index;
        // Emitters start at volume 0. SoundEmitter.update sets the real positional volume and pan
        // through update3DSound. With 3D sound off update3DSound does nothing, so the emitter
        // starts at its plain mono volume, as play3DSound gives it. A sample that is not loaded
        // gives handle -1, and that emitter is never updated.
        float startVolume = enable3DSound ? 0f : volume * 0.5f;
        if (loop==1) handle=Game.sm.playLoopedSound(index, startVolume, 5);
        else handle=Game.sm.playSound(index, startVolume, rate, 5);

        soundEmitters.add(this);

    }

    /**
     * Stops and removes only the first emitter playing that slot.
     */
    public static void killByIndex(int sfx)
    {
        for (int i=0; i< soundEmitters.size(); i++) {
            currentEmitter = soundEmitters.get(i);
            if (currentEmitter.sfxindex==sfx)
            {
                Game.sm.stopSound(currentEmitter.handle);
                soundEmitters.remove(i);
                currentEmitter = null;
                return;
            }
        }
    }

    /**
     * Stops every emitter's stream and empties the list.
     */
    public static void clear() {
        for (int i=0; i< soundEmitters.size(); i++) {
            currentEmitter = soundEmitters.get(i);
            Game.sm.stopSound(currentEmitter.handle);
        }
        soundEmitters.clear();
    }

    /**
     * Call once per frame: counts down removable emitters, stops expired ones and refreshes
     * volume, rate and pan of the rest.
     */
    public static void update(float delta)
    {
        for (int i=0; i< soundEmitters.size(); i++) {

            currentEmitter = soundEmitters.get(i);
            if (currentEmitter.kill == 1) {
                currentEmitter.killtm = (float) (currentEmitter.killtm - delta * 33.33);
                if (currentEmitter.killtm < 0) {
                    Game.sm.stopSound(currentEmitter.handle);
                    soundEmitters.remove(i);
                    currentEmitter = null;
                    // Stepping back keeps the element that moved into slot i from being skipped.
                    i--;
                    continue;
                }
            }

            // An emitter whose sample was not loaded holds -1 and is left alone.
            if (currentEmitter.handle>-1) Game.sm.update3DSound(currentEmitter.handle, currentEmitter.volume, currentEmitter.rate, currentEmitter.falloffRadius, currentEmitter.area, currentEmitter.x, currentEmitter.y, currentEmitter.z);

        }
    }

}

}
