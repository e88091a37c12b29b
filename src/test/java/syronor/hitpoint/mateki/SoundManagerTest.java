/*
 * Runs SoundManager against Robolectric's media fakes using a silent raw resource. sounds()
 * registers that resource with a 5000 ms duration so players can prepare and seek, and it records
 * every MediaPlayer in creation order so the tests can pick music and effect players by index. The
 * tests check that music replaces and releases its player, that volumes are percentages applied to
 * their own group, that effects take channel slots released by stopSe, and that the SoundPool path
 * plays by load index until stopAll.
 */
package syronor.hitpoint.mateki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is 0 when the resource is missing, which sounds() rejects before anything is
     * registered.
     */
    private final int silence = context.getResources().getIdentifier("silence", "raw", context.getPackageName());
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    private SoundManager sounds() {
        assertTrue(silence != 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + silence),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The listener is static, so reset() clears it after each test to keep later players out
        // of this list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return new SoundManager(context);
    }

    @After
    public void reset() {
        ShadowMediaPlayer.setCreateListener(null);
    }

    @Test
    public void musicAndEffectsPlayLoopStopAndTakeTheVolumes() {
        SoundManager sm = sounds();
        sm.setMusicVolume(50);
        // A second argument of 0 leaves the music looping, and 1200 is where playback starts.
        sm.playBgmFrom("silence", 0, 1200);
        MediaPlayer music = players.get(0);
        assertEquals(State.STARTED, Shadows.shadowOf(music).getState());
        assertEquals(0.5f, Shadows.shadowOf(music).getLeftVolume(), 0f);
        ShadowLooper.idleMainLooper();
        // The seek finishes through the looper, so the position reads 1200 only after idling.
        assertEquals(1200, sm.getBgmPosition());
        assertTrue(music.isLooping());

        sm.playBgm("silence", 1);
        // Starting new music releases the old player (END) and creates a new one, which a 1 leaves
        // non-looping.
        assertEquals(State.END, Shadows.shadowOf(music).getState());
        music = players.get(1);
        assertEquals(State.STARTED, Shadows.shadowOf(music).getState());
        assertFalse(music.isLooping());
        sm.setMusicVolume(20);
        assertEquals(0.2f, Shadows.shadowOf(music).getRightVolume(), 0f);

        sm.setSeVolume(30);
        sm.playSe(0, "silence", 0);
        sm.playSe(1, "silence", 0);
        MediaPlayer se1 = players.get(2);
        MediaPlayer se2 = players.get(3);
        assertEquals(State.STARTED, Shadows.shadowOf(se2).getState());
        assertEquals(0.3f, Shadows.shadowOf(se2).getLeftVolume(), 0f);
        sm.setSeVolume(80);
        // A new effect volume reaches effect players that are already playing and leaves the music
        // at 0.2.
        assertEquals(0.8f, Shadows.shadowOf(se1).getLeftVolume(), 0f);
        assertEquals(0.2f, Shadows.shadowOf(music).getLeftVolume(), 0f);
        sm.stopSe();
        assertEquals(State.END, Shadows.shadowOf(se1).getState());
        assertEquals(State.END, Shadows.shadowOf(se2).getState());
        assertEquals(State.STARTED, Shadows.shadowOf(music).getState());
        // the next effect takes slot 3 while slot 1 is empty
        sm.playSe(2, "silence", 1);
        MediaPlayer se3 = players.get(4);
        sm.stopSe();
        assertEquals(State.END, Shadows.shadowOf(se3).getState());
        // A -1 marks an empty channel, so every slot is free again after stopSe.
        assertArrayEquals(new int[] {-1, -1, -1}, ReflectionHelpers.getField(sm, "channelTags"));

        sm.stopBgm();
        assertEquals(State.END, Shadows.shadowOf(music).getState());
        // The position reads 0 once the music is stopped.
        assertEquals(0, sm.getBgmPosition());
    }

    @Test
    public void soundPoolLoadsAndPlaysByIndexUntilReleased() {
        SoundManager sm = sounds();
        sm.setSeVolume(40);
        sm.initSoundPool(2);
        // The same resource is loaded three times, so index 1 plays the second loaded sound.
        sm.loadSounds(new String[] {"silence", "silence", "silence"}, 0, 3);
        SoundPool pool = ReflectionHelpers.getField(sm, "soundPool");
        ShadowSoundPool shadow = Shadows.shadowOf(pool);
        sm.playSound(1);
        List<ShadowSoundPool.Playback> played = shadow.getResourcePlaybacks(silence);
        assertEquals(1, played.size());
        assertEquals(0.4f, played.get(0).leftVolume, 0f);
        // A loop value of 0 means the sound plays once, at the 40 percent effect volume.
        assertEquals(0, played.get(0).loop);

        sm.stopAll();
        shadow.clearPlayed();
        sm.playSound(1);
        // After stopAll the pool no longer plays, even for a sound that was loaded.
        assertFalse(shadow.wasResourcePlayed(silence));
    }
}
