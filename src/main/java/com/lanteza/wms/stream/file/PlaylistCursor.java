/*
 * Holds, in plain fields with accessors, the mutable state that one playlist player carries from
 * pass to pass: the node playing, a pending seek and its queue of types, the timecodes sent, the
 * pacing start points, per-node flags and the codec data last sent. The enterReader/leaveReader
 * pair brackets a pass, so an interrupt request takes effect only inside one. reset() clears only
 * the per-node part, so timecodes and counters carry over from node to node. The owned write
 * control and write results objects live as long as the cursor does.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * The play position of a PlaylistPlayer and the state of its copy loop: the node being played, the
 * seek request, the timecodes sent and the write control and results of the reader's passes.
 */
public class PlaylistCursor
{
	/**
	 * This is true only between enterReader and leaveReader, and setInterruptPlay depends on it.
	 */
	private boolean inReader = false;
	/**
	 * It is set only while a pass is running and is always cleared when the pass ends, so it never
	 * carries into the next pass.
	 */
	private boolean interruptPlay = false;
	/**
	 * Seek types are queued in call order with duplicates kept, and getSeekTypes hands out this
	 * list itself, so changes made by a caller change the cursor's queue.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private boolean seeking = false;
	private boolean firstStream = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean playlistReset = false;
	/**
	 * Both seek targets are kept by reset(), unlike the rest of the seek state.
	 */
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private int seekType = PlaylistPlayer.SEEKTYPE_NONE;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private boolean sendAbsVideoTC = false;
	private boolean sendAbsBroadcastTC = false;
	private boolean sendAbsAudioTC = false;
	/**
	 * -1 means no end timecode, and reset() puts it back to -1.
	 */
	private long endTC = -1;
	private long startTCOffset = 0;
	private long startTC = 0;
	private long realStartTC = 0;
	private long realStartTime = 0;
	/**
	 * reset() keeps this, so after a node change it still holds the previous node's last timecode.
	 */
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private boolean lastAudioWasZero = false;
	private PlaylistNode node = null;
	private FastPlaySettings fastPlaySettings = null;
	private boolean waitForKeyFrame = false;
	/**
	 * -1 when no video timecode is forced, and reset() restores -1.
	 */
	private long forceVideoTC = -1;
	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;
	private int audioSampleDesc = -1;
	private int videoSampleDesc = -1;
	/**
	 * The arrays are stored by reference, so a caller that changes an array afterwards changes
	 * what the cursor holds.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;

	/**
	 * These two objects are created once and never replaced. Callers always get the same
	 * instances, and reset() here leaves them untouched; clearing a pass takes their own reset
	 * methods.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	/**
	 * Marks the start of a play pass inside the reader
	 */
	public void enterReader()
	{
		this.inReader = true;
	}

	/**
	 * Marks the end of a play pass: a request to interrupt it ends with it
	 */
	public void leaveReader()
	{
		this.inReader = false;
		// Clearing the flag here means an interrupt that stopped one pass does not also stop the
		// next one.
		this.interruptPlay = false;
	}

	/**
	 * Asks a play pass that is inside the reader to stop at its next check
	 */
	public void setInterruptPlay()
	{
		// A call made while no pass is running is dropped, not saved; the interrupt test depends
		// on the output stream calling it in the middle of a pass.
		if (this.inReader)
			this.interruptPlay = true;
	}

	public boolean isBreakLoop()
	{
		return this.interruptPlay;
	}

	/**
	 * Returns the per-node state to that of a freshly opened node, the start TC offset among it, so that
	 * the next node's start is not clamped by the last node's offset; the seek targets, the first stream
	 * and playlist reset flags and the chunk size are kept
	 */
	public void reset()
	{
		// reset() leaves these untouched: lastTC and the per-type last timecodes, startTC and the
		// real start point, the node, the seek locations and positions, the seeking flag, the send
		// counters, the sample descriptions and the codec configs.
		this.startTCOffset = 0;
		this.startPlaying = false;
		this.fillBuffer = false;
		this.delayedFillBuffer = false;
		this.seekType = PlaylistPlayer.SEEKTYPE_NONE;
		this.seekTypes.clear();
		this.endTC = -1;
		this.waitForKeyFrame = false;
		this.forceVideoTC = -1;
	}

	public void addSeekType(int seekType)
	{
		this.seekTypes.add(seekType);
	}

	public List<Integer> getSeekTypes()
	{
		return this.seekTypes;
	}

	public void clearSeekTypes()
	{
		this.seekTypes.clear();
	}

	/**
	 * Returns the last timecode written, never below the start timecode
	 */
	public long getLastTCAdj()
	{
		// Example: lastTC 900 with startTC 1000 gives 1000. Before anything is written lastTC is
		// 0, so the result is startTC whenever startTC is not negative.
		return Math.max(this.lastTC, this.startTC);
	}

	public void incSendSeqCount()
	{
		// This is a plain increment with no bound check, so an int past its maximum turns
		// negative.
		this.sendSeqCount++;
	}

	public void resetPacketCounts()
	{
		// Delegates to the owned results: only the audio and video packet counts go back to 0; the
		// end flag and the timecodes stay.
		this.writeResults.resetPacketCounts();
	}

	public void resetSampleDesc()
	{
		// -1 is the value the fields start with, and it means no sample description is recorded.
		this.audioSampleDesc = -1;
		this.videoSampleDesc = -1;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return this.writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return this.writeResults;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public boolean isFirstStream()
	{
		return this.firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isStartPlaying()
	{
		return this.startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return this.fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return this.delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isPlaylistReset()
	{
		return this.playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public int getSeekTarget()
	{
		return this.seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return this.seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public int getSeekType()
	{
		return this.seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public long getSeekReqLocation()
	{
		return this.seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return this.seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return this.seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public boolean isSendAbsAudioTC()
	{
		return this.sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public long getEndTC()
	{
		return this.endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getStartTCOffset()
	{
		return this.startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getStartTC()
	{
		return this.startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return this.realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getLastTC()
	{
		return this.lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return this.lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public PlaylistNode getNode()
	{
		return this.node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public boolean isWaitForKeyFrame()
	{
		return this.waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public long getForceVideoTC()
	{
		return this.forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public int getLastSendBufferTime()
	{
		return this.lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return this.sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void setAudioSampleDesc(int audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public void setVideoSampleDesc(int videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}
}
