// Stand-in for the device's audio output. Robolectric's AudioTrack counts every byte written as
// played at once, so a song would end as soon as it had loaded; this one plays the written frames
// at the pace of the clock, as a speaker does, and holds still while paused or run dry.
package ir.norsaza.daramad.host

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    /** Frames played before the current run, and the clock at its start (-1 while not playing). */
    private var playedFrames = 0L
    private var playingSince = -1L

    private fun framesPlayed(): Long =
        playedFrames + if (playingSince < 0) 0 else (SystemClock.uptimeMillis() - playingSince) * track.sampleRate / 1000

    @Implementation
    override fun play() {
        super.play()
        if (playingSince < 0) playingSince = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun pause() {
        playedFrames = framesPlayed()
        playingSince = -1
    }

    /** A track that has run dry waits for more frames, as a device's does. */
    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val written = super.getPlaybackHeadPosition().toLong()
        if (framesPlayed() > written) {
            playedFrames = written
            if (playingSince >= 0) playingSince = SystemClock.uptimeMillis()
        }
        return framesPlayed().toInt()
    }
}
