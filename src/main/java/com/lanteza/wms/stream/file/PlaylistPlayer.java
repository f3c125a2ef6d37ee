/*
 * Plays a Playlist onto an IMediaStream. Each play() call takes the node at nodeIndex and opens an
 * IMediaReader for it if needed. It applies any queued stream switch, runs the start, seek or
 * unpause setup the shared PlaylistCursor asks for, writes packets up to a computed maximum
 * timecode, and moves to the next node when the reader reports the end. seek(), pause(), reset(),
 * shutdown() and startPlay() change the cursor while holding the stream's monitor, the same lock
 * play() takes around its cursor checks, so the next play() pass picks their changes up. Every
 * play() pass that writes bytes pushes a PlaylistTracker onto a linked chain and attaches it to
 * the client's pending write tracker. Later passes compare that chain with the tracker the client
 * has finished sending, to estimate lag and choose filtering or skip a send.
 */
package com.lanteza.wms.stream.file;

import com.google.protobuf.AbstractMessage$2;
import com.google.protobuf.AbstractMessageLite$1;
import com.google.protobuf.AbstractParser$1;
import com.google.protobuf.ByteString$2;
import com.google.protobuf.CodedInputStream$1;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * PlaylistPlayer is used by MediaStreamFilePlay to process playlist instances for playback on a Stream
 * <p>
 * This class is used to play back a Playlist instance and will open/close IMediaReader derivative classes as needed
 * to read the data from the filesystem. 
 * </p>
 * @see Playlist
 */
public class PlaylistPlayer
{
	/**
	 * Seek type codes stored in the cursor. The start branch of play() switches on them to choose
	 * sendPlayStart, sendPlaySeek or sendUnpauseNotify. seekInternal receives SEEK or UNPAUSE, and
	 * startPlay sets NONE.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	/**
	 * Defaults for the two seek-target stream properties read in the constructor. An empty value
	 * skips the matching block, so the cursor keeps its own seek targets.
	 */
	public static final String DEFAULT_SEEKTARGETSTR = "";
	public static final String DEFAULT_SEEKVIDEOTARGETSTR = "";
	
	private Playlist playlist = null;
	/**
	 * Reader for the node at nodeIndex, created lazily. It is closed and set to null when the node
	 * changes, on a full reset, on shutdown and in finalize, so the next user opens a fresh one.
	 */
	private IMediaReader reader = null;
	/**
	 * Per-node playback state shared by play() and the control methods. Its flags are changed
	 * under the stream monitor.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index into the playlist. advanceOrStop increments it and clamps it to size-1 at the end, and
	 * seekInternal can move it to the node that contains a seek time.
	 */
	private int nodeIndex = 0;
	/**
	 * Set once the last node finishes or a zero-length node ends. While it is set, play() skips
	 * its regular send path and advanceOrStop does nothing. reset() and each new start clear it.
	 */
	private boolean atEnd = false;
	/**
	 * Scratch array handed to StreamUtils.directOutput. It is grown to at least the chunk size by
	 * ensureBufferCapacity and never shrunk.
	 */
	private byte data[] = null;
	/**
	 * Five-slot header reused for each directly written packet. Slot 0 takes a type code, slot 1
	 * the payload length and slot 2 the timecode truncated to 32 bits.
	 */
	private int headerBuffer[] = null;
	/**
	 * Guards only bufferTime, so setBufferTime does not contend with the stream monitor held by
	 * the playback and control paths.
	 */
	private Object bufferLock = null;
	private int bufferTime = 0;
	/**
	 * Cleared only by shutdown(). Every checkpoint in play() and in the reader-opening paths tests
	 * it together with cursor.isBreakLoop().
	 */
	private boolean running = true;
	/**
	 * Copied from MediaStreamFilePlay in startPlay(). When false, the send window is held at
	 * currentAudioBuffer instead of following elapsed wall time.
	 */
	private boolean throttled = true;
	/**
	 * True after a start, seek or unpause notification was sent for the current node and no stop
	 * has followed. The end-of-node paths send sendPlayStop only while it is set, and the next
	 * start sends the stop for the previous node first.
	 */
	private boolean stopPending = false;

	private boolean forceFullFilter = false;

	/**
	 * Lag thresholds in milliseconds that play() compares with trackerLag to pick video filter 3,
	 * 1 or 0. With the defaults, a lag of 2500 exceeds the medium limit of 2000 but not the high
	 * limit of 3000, so the filter becomes 1. Stream properties can override each one.
	 */
	private int lowBufferLimit = 1000;
	private int mediumBufferLimit = 2000;
	private int highBufferLimit = 3000;
	/**
	 * Lag above this value turns the audio filter on. The constructor first copies highBufferLimit
	 * into it, so a missing audio property falls back to the configured high buffer limit.
	 */
	private int highAudioLimit = 3000;
	/**
	 * Until more than this many send passes have happened since the last start or buffer increase,
	 * play() forces filter 7 and turns the audio filter off.
	 */
	private int minSeqCount = 2;
	
	/**
	 * Defaults copied into the current* buffer values at every start. play() replaces them with
	 * 1000/1000/500 when the client has set no buffer time.
	 */
	private int defaultBufferTime = 2000;
	private int defaultAudioBuffer = 2000;
	private int defaultMinBuffer = 1000;
	
	private int currentBufferTime = 0;
	private int currentAudioBuffer = 0;
	private int currentMinBuffer = 0;
	
	/**
	 * Upper bound in milliseconds on how far the initial fill reaches past startTC, and on the
	 * throttled send window.
	 */
	private int maxTcLimit = 8000;

	/**
	 * Source of increasing PlaylistTracker sequence numbers. lastTrackerSeq holds the sequence of
	 * the tracker created at the latest start, or -1 after a full reset.
	 */
	private long trackerCounter = 0;
	private long lastTrackerSeq = -1;
	/**
	 * Newest tracker; older ones are reached through previous. play() cuts the chain where
	 * trackers are older than the one the client reported, which keeps it short.
	 */
	private PlaylistTracker trackerHead = null;
	/**
	 * Last video filter applied. It is read only to log a change and reset to 7 on a full reset.
	 */
	private int videoFilterState = 7;
	private long pendingTimeOffset = 0;
	/**
	 * seekInternal refuses a seek or unpause while more countable trackers than this are pending.
	 * A value of 0 or less disables the check.
	 */
	private int maxPendingTrackers = 4;
	
	/**
	 * Holds at most one queued switch. switchName() replaces any request not yet consumed, and
	 * play() takes it with getAndSet(null), so each request is applied at most once.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

	/**
	 * burstAllowed and smartPauseAllowed are worked out once, on the first play() pass that has an
	 * open reader, while burstCheckPending is true. burstAllowed is only probed when
	 * checkBurstAllowed is set.
	 */
	private boolean burstAllowed = false;
	private boolean smartPauseAllowed = true;
	private boolean checkBurstAllowed = true;
	private boolean burstCheckPending = true;

	/**
	 * Record of one play() pass that wrote bytes: byte count, first and last packet timecodes, the
	 * client buffer time used, and a link to the previous record. countable is true only for
	 * trackers created by a start.
	 */
	class PlaylistTracker
	{
		long sentBytes = 0;
		long firstTC = -1;
		long lastTC = -1;
		long sequence = 0;
		boolean countable = false;
		int bufferTime = 0;
		PlaylistTracker previous = null;
		
		public PlaylistTracker()
		{
			// Pre-increments the outer counter, so the first tracker gets sequence 1 and sequences
			// grow strictly within this player.
			this.sequence = ++trackerCounter;
		}
	}
	
	/**
	 * Queued request to replace the current node's stream. play() reads only switchName and
	 * streamExt from it.
	 */
	class PlaylistSwitch
	{
		String switchName = null;
		String streamPath = null;
		String streamExt = null;
		String queryStr = null;
		double playStart = 0.0;
		double playLen = 0.0;
		int playReset = 0;
		
		public PlaylistSwitch(String switchName,String streamPath,String streamExt,String queryStr,double playStart,double playLen,int playReset)
		{
			this.switchName = switchName;
			this.streamPath = streamPath;
			this.streamExt = streamExt;
			this.queryStr = queryStr;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}
		
		@Override
	    public String toString()
		{
			try
			{
				return AbstractParser$1.equals(13 + 58, "")+switchName+ByteString$2.subSequence("", 99 - 86);
			}
			catch(PlaylistPlayer$NullPointerException npe)
			{
				return null;
			}
		}
	}
	
	/**
	 * Stores the playlist and stream, puts the cursor at node 0 as the first stream, then reads
	 * tuning overrides and seek targets from the stream's properties.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		this.headerBuffer = new int[5];
		this.bufferLock = new Object();
		
		// Initial cursor state is written under the stream monitor, the lock every other method
		// uses for cursor state.
		synchronized(this.stream)
		{
			this.nodeIndex = 0;
			this.atEnd = false;
			this.cursor.setFirstStream(true);
		}

		// logger stays null unless debug logging is on, so the debug block below is skipped
		// otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (stream != null)
		{
			String seekTo = "";
			String seekVideoTo = "";
			
			WMSProperties props = stream.getProperties();
			seekTo = props.getPropertyStr(AbstractParser$1.equals(42 - 29, ""), DEFAULT_SEEKTARGETSTR);
			seekVideoTo = props.getPropertyStr(CodedInputStream$1.split(-18 - 35, ""), DEFAULT_SEEKVIDEOTARGETSTR);

			this.forceFullFilter = props.getPropertyBoolean(AbstractMessageLite$1.startsWith("", 34 - 63, 49), this.forceFullFilter);
			this.lowBufferLimit = props.getPropertyInt(ByteString$2.subSequence("", 51 - 33), this.lowBufferLimit);
			this.mediumBufferLimit = props.getPropertyInt(AbstractMessage$2.toString("", 39 - -4), this.mediumBufferLimit);

			this.highBufferLimit = props.getPropertyInt(CodedInputStream$1.split(6 + (34 + 6) + 34, ""), this.highBufferLimit);
			// The copy happens before highAudioLimit's own property is read, so that property only
			// needs setting when audio should differ.
			this.highAudioLimit = this.highBufferLimit;
			
			this.highAudioLimit = props.getPropertyInt(CodedInputStream$1.split(55 + (57 + (57 + 55)), ""), this.highAudioLimit);
			this.minSeqCount = props.getPropertyInt(CodedInputStream$1.split(39 * 33, ""), this.minSeqCount);
			this.maxPendingTrackers = props.getPropertyInt(AbstractMessageLite$1.startsWith("", 110 + (5 + (5 + 110)), 28), this.maxPendingTrackers);

			this.defaultBufferTime = props.getPropertyInt(CodedInputStream$1.split(91 + (91 + 28 + 28), ""), this.defaultBufferTime);
			this.defaultAudioBuffer = props.getPropertyInt(CodedInputStream$1.split(14 - -27, ""), this.defaultAudioBuffer);
			this.defaultMinBuffer = props.getPropertyInt(CodedInputStream$1.split(-27 - 24, ""), this.defaultMinBuffer);
			this.maxTcLimit = props.getPropertyInt(AbstractMessage$2.toString("", 760 / 146), this.maxTcLimit);
			
			this.checkBurstAllowed = props.getPropertyBoolean(AbstractMessageLite$1.startsWith("", 836 / 148, 32), this.checkBurstAllowed);
			
			// Current buffer values start from the defaults; play() recomputes them at each start.
			this.currentBufferTime = this.defaultBufferTime;
			this.currentAudioBuffer = this.defaultAudioBuffer;
			this.currentMinBuffer = this.defaultMinBuffer;

			if (logger != null)
			{
				logger.debug(AbstractParser$1.equals(561 / 150, "")+this.forceFullFilter);
				logger.debug(AbstractParser$1.equals(10 + 83, "")+this.lowBufferLimit);
				logger.debug(ByteString$2.subSequence("", -33 - -24)+this.mediumBufferLimit);
				logger.debug(AbstractMessageLite$1.startsWith("", 5 + (9 + (5 + 9)), 37)+this.highBufferLimit);
				logger.debug(AbstractParser$1.equals(7 * 53, "")+this.highAudioLimit);
				logger.debug(AbstractParser$1.equals(97 + (27 + (97 + 27)), "")+this.minSeqCount);
				logger.debug(AbstractMessageLite$1.startsWith("", 37 + (40 + (40 + 37)), 101)+this.maxPendingTrackers);
				logger.debug(AbstractMessageLite$1.startsWith("", 16 + (57 + (16 + 57)), 83)+this.defaultBufferTime);
				logger.debug(AbstractMessageLite$1.startsWith("", 49 + 35 + 35 + 49, 25)+this.defaultAudioBuffer);
				logger.debug(AbstractParser$1.equals(800 / 201, "")+this.defaultMinBuffer);
				logger.debug(AbstractMessage$2.toString("", 122 + 30 + 30 + 122)+this.maxTcLimit);
			}
			
			// The value is trimmed and matched case-insensitively against three names. Each match
			// sets a seek target together with a video seek target: pairs 1/3, 3/2 and 4/1. An
			// unmatched value is logged as an error and leaves the cursor unchanged.
			if (seekTo != null && !seekTo.isEmpty())
			{
				if (seekTo.trim().equalsIgnoreCase(CodedInputStream$1.split(23 + (23 + 29 + 29), "")))
				{
					this.cursor.setSeekTarget(1);
					this.cursor.setSeekVideoTarget(3);
				}
				else if (seekTo.trim().equalsIgnoreCase(ByteString$2.subSequence("", 90 + (59 + (59 + 90)))))
				{
					this.cursor.setSeekTarget(3);
					this.cursor.setSeekVideoTarget(2);
				}
				else if (seekTo.trim().equalsIgnoreCase(AbstractMessageLite$1.startsWith("", 812 / 171, 73)))
				{
					this.cursor.setSeekTarget(4);
					this.cursor.setSeekVideoTarget(1);
				}
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(AbstractMessageLite$1.startsWith("", -64 - -63, 53)+seekTo);

				if (logger != null)
					logger.debug(AbstractMessage$2.toString("", 15 * 11)+seekTo);
			}
			
			// Applied after seekTo, so a match here overrides the video target chosen above.
			// Unlike seekTo, this value is compared without trimming.
			if (seekVideoTo != null && !seekVideoTo.isEmpty())
			{
				if (seekVideoTo.equalsIgnoreCase(ByteString$2.subSequence("", 55 + (63 + (55 + 63)))))
					this.cursor.setSeekVideoTarget(3);
				else if (seekVideoTo.equalsIgnoreCase(AbstractMessage$2.toString("", 14 - 40)))
					this.cursor.setSeekVideoTarget(1);
				else if (seekVideoTo.equalsIgnoreCase(AbstractMessageLite$1.startsWith("", 65 + 27, 103)))
					this.cursor.setSeekVideoTarget(2);
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(AbstractMessageLite$1.startsWith("", 62 + (62 + (62 + 62)), 23)+seekVideoTo);

				if (logger != null)
					logger.debug(CodedInputStream$1.split(37 + (26 + (37 + 26)), "")+seekVideoTo);
			}
		}		
	}

	/**
	 * True only when the stream has a client and testFlashVersion with an empty version array
	 * returns 0 or more. A missing client gives false.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		try
		{
			// look at client version
			IClient client = stream.getClient();
			if (client != null)
				return client.testFlashVersion(new int[] { }) >= 0;
			return false;
		}
		catch(PlaylistPlayer$NullPointerException npe)
		{}
		return false;
	}

	/**
	 * Same probe as isBurstCapable; the result decides whether an unpause skips repositioning the
	 * reader.
	 */
	protected boolean isSmartPauseCapable(IMediaStream stream)
	{
		try
		{
			// look at client version
			IClient client = stream.getClient();
			if (client != null)
				return client.testFlashVersion(new int[] { }) >= 0;
			return false;
		}
		catch(PlaylistPlayer$NullPointerException npe)
		{}
		return false;
	}
	
	/**
	 * Writes the stream's burst-start packet only when burstAllowed. Protocol 4 outputs go through
	 * the session's wrapWrite and others take a plain write. Write exceptions are discarded, so a
	 * failed marker does not stop the pass.
	 */
	protected void sendBurstStart(OutputStream os, IMediaStream stream)
	{
		if (burstAllowed)
		{
			byte burstStartPacket[] = stream.getBurstStartStop(true);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(os) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(os).wrapWrite(os, burstStartPacket, 0, burstStartPacket.length);
				else
					os.write(burstStartPacket);
			}
			catch (Exception ex)
			{}
		}
	}

	/**
	 * Counterpart of sendBurstStart with the stop packet; play() sends it after the write it
	 * wrapped.
	 */
	protected void sendBurstEnd(OutputStream os, IMediaStream stream)
	{
		if (burstAllowed)
		{
			byte burstEndPacket[] = stream.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(os) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(os).wrapWrite(os, burstEndPacket, 0, burstEndPacket.length);
				else
					os.write(burstEndPacket);
			}
			catch (Exception ex)
			{}
		}
	}

	
	/**
	 * Only queues the request; the swap happens on the next play() pass that has an open reader.
	 */
	public void switchName(String switchName, String streamPath, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		try
		{
			this.pendingSwitch.set(new PlaylistSwitch(switchName,streamPath,streamExt,queryStr,playStart,playLen,playReset));
		}
		catch(PlaylistPlayer$NullPointerException npe)
		{}
	}

	
	/**
	 * Puts the node into the logger's global values so the log call that follows can read it. Each
	 * use here is followed by clearGlobalLogNode.
	 */
	private final void setGlobalLogNode(PlaylistNode node)
	{
		try
		{
			WMSLoggerFactory.putGlobalLogValue(AbstractParser$1.equals(31 * 25, ""),node);
		}
		catch(PlaylistPlayer$NullPointerException npe)
		{}
	}

	/**
	 * Prefers a node placed in the global log values by setGlobalLogNode over the playlist node at
	 * nodeIndex.
	 */
	private final PlaylistNode getCurrentNode()
	{
		PlaylistNode node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(AbstractParser$1.equals(45 + (81 + (81 + 45)), ""));
		if (node == null)
			node = this.playlist.get(this.nodeIndex);
		return node;
	}

	
	/**
	 * Removes the node placed by setGlobalLogNode, so later log calls fall back to the playlist
	 * node.
	 */
	private final void clearGlobalLogNode()
	{
		try
		{
			WMSLoggerFactory.removeGlobalLogValue(ByteString$2.subSequence("", -66 - -61));
		}
		catch(PlaylistPlayer$NullPointerException npe)
		{}
	}
	
	
	/**
	 * Allocates a new array when none exists or the current one is smaller than newSize. Old
	 * contents are not kept.
	 */
	private final void ensureBufferCapacity(int newSize)
	{
		boolean resizeBuffer = false;
		if (this.data == null)
		{
			resizeBuffer = true;
		}
		else
		{
			if (this.data.length < newSize)
			{
				resizeBuffer = true;
			}
		}
		
		if (resizeBuffer)
		{
			this.data = new byte[newSize];
		}
	}
	
	
	/**
	 * Indicates that the copy loop should be terminated
	 */
	public void shutdown()
	{
		// Interrupt flag and running=false are set under the monitor, so play() stops at its next
		// checkpoint. The reader is closed here, and the next open path sees running false and
		// returns without reopening.
		synchronized(stream)
		{
			this.cursor.setInterruptPlay();
			this.running = false;
			if (this.reader != null)
			{
				this.reader.close();
			}
			this.reader = null;
		}
	}
	
	/**
	 * Used to rewind the copy loop back to the beginning of the playlist
	 */
	public void reset(boolean isFullReset)
	{
		// A full reset goes back to node 0 and closes the reader. It marks the cursor as first
		// stream with a pending playlist reset, so the next start sends sendPlayReset, and drops
		// the tracker chain. Either kind clears atEnd.
		synchronized(stream)
		{
			if(isFullReset)
			{
				this.nodeIndex = 0;
				if (this.reader != null)
					this.reader.close();
				this.reader = null;
				this.cursor.setFirstStream(true);
				this.cursor.setPlaylistReset(true);
				this.cursor.setLastTC(0);
				this.lastTrackerSeq = -1;
				this.trackerHead = null;
				this.videoFilterState = 7;
			}
			this.atEnd = false;
		}
	}
	
	/**
	 * Used to start the copy loop
	 */
	public void playStart()
	{
		// Only sets flags; the next play() pass runs the start setup and the initial fill.
		synchronized(stream)
		{
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
		}
	}
	
	/**
	 * Writes a seek-style response message at tc, then each metadata buffer from the reader as a
	 * directly output packet of type 18 at the same timecode. Returns the bytes written, adding
	 * bytes to stats[4] and counting packets in stats[5]. It returns 0 when there is no reader or
	 * no metadata.
	 */
	public int sendMetadata(OutputStream os, long[] stats, AMFObj tmpAMFDataObj, long tc)
	{
		int result = 0;
		
		try
		{
			if (this.reader == null)
				return result;

			List<ByteBuffer> metadataList = this.reader.getMetadata();
			if (metadataList != null)
			{
				int chunkSize = this.cursor.getWriteControl().getChunkSize();
				this.ensureBufferCapacity(chunkSize);
				
				ResponseFunction respFunc = new ResponseFunction(this.stream.getClient(), this.stream.getRespAMFDataObj());
				respFunc.createSeekMessage(AbstractParser$1.equals(26 + 108, ""));
				respFunc.setSrc(this.stream.getSrc());
				respFunc.setType(18);
				respFunc.setTimecode(tc);
				
				AMFDataObj amfDataObj = new AMFDataObj();
				amfDataObj.put(AbstractMessageLite$1.startsWith("", 745 / 155, 115), new AMFDataItem(CodedInputStream$1.split(117 + (37 + 117) + 37, "")));
				
				respFunc.addBody(amfDataObj);
				result += respFunc.write(os, true, chunkSize);

				for(ByteBuffer metadata : metadataList)
				{
					// array() exposes the whole backing array, and its full length goes into the
					// header, whatever the buffer's position or limit.
					byte metadataArray[] = metadata.array();
					
					this.headerBuffer[0] = 18; 
					this.headerBuffer[1] = metadataArray.length;
					// Timecode is masked to its low 32 bits before the cast, so values past
					// Integer.MAX_VALUE wrap to negative ints.
					this.headerBuffer[2] = (int)(tc & 0xFFFFFFFFL);
					
					int size = StreamUtils.directOutput(metadataArray, this.headerBuffer, true, this.stream.getSrc(), os, tmpAMFDataObj, this.data, chunkSize);
					result+=size;
					stats[4] += size;
					stats[5]++;
				}
			}
		}
		catch(PlaylistPlayer$NullPointerException npe)
		{
			return 0;
		}
		
		return result;
	}
	
	/**
	 * advanceOrStop with doAdvance true; returns 0 if a PlaylistPlayer$NullPointerException
	 * escapes it.
	 */
	private final int finishNode(OutputStream os, PlaylistNode node)
	{
		int outSize = 0;
		
		try
		{
			outSize = advanceOrStop(os,node,true);
		}
		catch(PlaylistPlayer$NullPointerException npe)
		{}
		
		return outSize;
	}
	
	/**
	 * Does nothing once atEnd is set. When advancing, it logs and reports the stop if that log
	 * event is still owed, then steps nodeIndex. On the last node it writes an empty type-8 packet
	 * at the absolute timecode, sends status code 2 and a stop only if one is pending, and sets
	 * atEnd. Otherwise it writes the empty packet and status code 1, then closes the reader and
	 * resets the cursor so the next pass opens and starts the next node.
	 */
	private final int advanceOrStop(OutputStream os, PlaylistNode node, boolean doAdvance)
	{
		int outSize = 0;
		
		String nodeName = node.getName();
		
		if (!this.atEnd)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;

			if (doAdvance)
			{
				if (this.stream.isSendPlayStopLogEvent())
				{
					this.setGlobalLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, AbstractMessageLite$1.startsWith("", 416 / 111, 8), ByteString$2.subSequence("", 25 * 33), 200, nodeName);
					this.clearGlobalLogNode();
					this.stream.notifyActionStop();
					this.stream.setSendPlayStopLogEvent(false);
				}
	
				int chunkSize = this.cursor.getWriteControl().getChunkSize();
				this.ensureBufferCapacity(chunkSize);
				
				++this.nodeIndex;
				if (this.nodeIndex >= this.playlist.size())
				{
					// send the play status notify
					long sendTC = this.cursor.getLastTC();
					// Absolute timecode is the node-relative last timecode plus the node's offset
					// in the playlist. For example, lastTC 4000 with an offset of 10000 gives
					// 14000.
					sendTC += this.cursor.getStartTCOffset();
					boolean wasStopPending = this.stopPending;
					this.stopPending = false;
					
					if (logger != null)
						logger.debug(AbstractMessageLite$1.startsWith("", 25 * 15, 122)+this.cursor.getLastTC()+CodedInputStream$1.split(3 + (3 + 98 + 98), "")+sendTC);

					this.headerBuffer[0] = 8;
					this.headerBuffer[1] = 0;
					this.headerBuffer[2] = (int)(sendTC & 0xFFFFFFFFL);
					
					outSize += StreamUtils.directOutput(null, this.headerBuffer, true, this.stream.getSrc(), os, this.stream.getRespAMFAudioObj(), this.data, chunkSize);

					if(wasStopPending)
					{
						// update play time status
						outSize += this.stream.sendPlayStatus(os, sendTC, 2, 0.0, 0.0);
						if (logger != null)
							logger.debug(AbstractParser$1.equals(5 * 27, "")+this.cursor.getLastTC()+CodedInputStream$1.split(52 + (52 + 17) + 17, "")+sendTC);
						
						// NS_PLAY_STOP
						outSize += this.stream.sendPlayStop(os, sendTC, nodeName);
					}

					// Clamped back to the last node so later playlist.get(nodeIndex) calls stay in
					// range.
					this.nodeIndex = this.playlist.size()-1;
					this.atEnd = true;
				}
				else
				{
					// send the play status notify
					long sendTC = this.cursor.getLastTC();
					sendTC += this.cursor.getStartTCOffset();
					this.stopPending = false;
					if (logger != null)
						logger.debug(ByteString$2.subSequence("", 30 + (11 + (30 + 11)))+this.cursor.getLastTC()+CodedInputStream$1.split(1173 / 245, "")+sendTC);
					
					this.headerBuffer[0] = 8;
					this.headerBuffer[1] = 0;
					this.headerBuffer[2] = (int)(sendTC & 0xFFFFFFFFL);

					outSize += StreamUtils.directOutput(null, this.headerBuffer, true, this.stream.getSrc(), os, this.stream.getRespAMFAudioObj(), this.data, chunkSize);
					outSize += this.stream.sendPlayStatus(os, sendTC, 1, 0.0, 0.0);
					
					if (this.reader != null)
						this.reader.close();
					
					this.reader = null;
					// The cursor is reset and the absolute-timecode flags are set, so the next
					// pass runs the start branch and re-sends absolute audio, video and broadcast
					// timecodes.
					this.cursor.reset();
					this.cursor.setStartPlaying(true);
					this.cursor.setSendAbsAudioTC(true);
					this.cursor.setSendAbsVideoTC(true);
					this.cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				// send the play status notify
				long sendTC = this.cursor.getLastTC();
				sendTC += this.cursor.getStartTCOffset();
				boolean wasStopPending = this.stopPending;
				this.stopPending = false;
				
				if(wasStopPending)
				{
					if (logger != null)
						logger.debug(AbstractMessageLite$1.startsWith("", 61 * 57, 77)+this.cursor.getLastTC()+AbstractMessageLite$1.startsWith("", 107 + (13 + 107 + 13), 80)+sendTC);
					
					// NS_PLAY_STOP
					outSize += this.stream.sendPlayStop(os, sendTC, nodeName);
				}

				this.cursor.reset();
			}
		}
		return outSize;
	}
	
	/**
	 * Creates the reader without opening it; callers open it themselves under the stream monitor.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		IMediaReader newReader = null;
		
		try
		{
			newReader = this.createReader(node,false);
		}
		catch(PlaylistPlayer$NullPointerException npe)
		{}

		return newReader;
	}
	
	/**
	 * Picks a reader implementation from the vhost's reader list by lower-cased extension,
	 * returning null when none matches. The reader is initialised with the application's storage
	 * path and the node name, and opened only when asked.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean open)
	{
		IMediaReader newReader = null;
		
		String ext = node.getStreamExt().toLowerCase();
		
		newReader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), ext);
		if (newReader != null)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			String root = appInstance.getStreamStoragePath();
			newReader.init(appInstance, this.stream, node.getStreamExt(), root, node.getName());
			
			if (open)
				newReader.open(root, node.getName());
		}
		
		return newReader;
	}
	
	/**
	 * Fills in the node's start and stop timecodes if they are not yet valid, using short-lived
	 * readers, then returns stop minus start with 0 as the floor. Start is playStart rounded and
	 * snapped by seek type 1. Stop is playStart plus playLen snapped by seek type 4, or the whole
	 * file duration when playLen is not positive. If a seek returns null the requested value is
	 * kept. With playStart 5000.4 and playLen 3000, the seeks target 5000 and 8000.
	 */
	private final long computeNodeDuration(PlaylistNode node)
	{
		IMediaReader tmpReader = null;
		
		long nodeDuration = 0;
		
		try
		{
			if (!node.isStartTCValid())
			{
				long nodeStart = 0;
				// A node without a positive playStart gets start timecode 0 and no reader is
				// opened.
				if (node.getPlayStart() > 0.0)
				{
					nodeStart = Math.round(node.getPlayStart());
					if (tmpReader == null)
						tmpReader = createReader(node,true);
					PlaylistSeekResult seekResult = tmpReader.seek(nodeStart, 1);
					if (seekResult != null)
						nodeStart = seekResult.getResultTimecode();
					if (tmpReader != null)
						tmpReader.close();
					tmpReader = null;
				}
				node.setStartTC(nodeStart);
			}
			
			if (!node.isStopTCValid())
			{
				long nodeStop = 0;
				// Stop is an absolute file timecode, so playStart is added first: start 2000 with
				// length 3000 targets 5000.
				if (node.getPlayLen() > 0.0)
				{
					nodeStop = 0;
					if (node.getPlayStart() > 0.0)
						nodeStop = Math.round(node.getPlayStart());
					nodeStop += Math.round(node.getPlayLen());
					if (tmpReader == null)
						tmpReader = createReader(node,true);
					PlaylistSeekResult seekResult = tmpReader.seek(nodeStop, 4);
					if (seekResult != null)
						nodeStop = seekResult.getResultTimecode();
					if (tmpReader != null)
						tmpReader.close();
					tmpReader = null;
				}
				else
				{
					// use the length of the file
					if (tmpReader == null)
						tmpReader = createReader(node,true);
					nodeStop = tmpReader.getDuration();
					if (tmpReader != null)
						tmpReader.close();
					tmpReader = null;
				}
				node.setStopTC(nodeStop);
			}
			
			// Negative spans, for example when the snapped stop lands before the start, count as
			// 0.
			nodeDuration = node.getStopTC()-node.getStartTC();
			if (nodeDuration < 0)
				nodeDuration = 0;
		}
		catch(PlaylistPlayer$NullPointerException npe)
		{}

		return nodeDuration;
	}

	/**
	 * Returns the offset of the given node in the playlist from the beginning.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		// Sums the durations of the earlier nodes and subtracts this node's start timecode. Adding
		// a node-relative timecode to the result gives playlist time. For example, durations 3000
		// and 5000 with node 2 starting at file timecode 2000 give 6000, so file timecode 2500
		// maps to 8500.
		long result = 0;
		for(int i=0; i<nodeIndex; i++)
			result += computeNodeDuration(this.playlist.get(i));
		result -= this.playlist.get(nodeIndex).getStartTC();
		return result;
	}
	
	/**
	 * Returns the given tracker, or a new one with the given countable flag. The first call in a
	 * pass therefore fixes whether that pass's tracker is counted.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker info, boolean countable)
	{
		if (info == null)
		{
			info = new PlaylistTracker();
			info.countable = countable;
		}
		return info;
	}
	
	/**
	 * Looks up the sequence of the tracker the client last reported (-1 if none can be found). It
	 * then walks back from the tracker before trackerHead, counting countable trackers until it
	 * passes below that sequence. For example, with head 10, reported 8 and trackers 9 and 8
	 * countable, the result is 2. Errors are logged and the count reached so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int result = 0;
		try
		{
			long sequence = -1;
			if (stream != null)
			{
				String streamKey = AbstractMessageLite$1.startsWith("", 17 + (101 + 17 + 101), 92)+stream.getSrc();
					
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker lastTracker = writeListener.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker trackerInfo = (PlaylistTracker)lastTracker.getInfo(streamKey);
							if (trackerInfo != null)
								sequence = trackerInfo.sequence;
						}
					}
				}
			}
			
			// trackerHead itself is not counted. With sequence -1, every countable tracker in the
			// chain is counted.
			if (this.trackerHead != null)
			{
				PlaylistTracker pt = this.trackerHead.previous;
				while(pt != null)
				{
					if (pt.sequence < sequence)
						break;
					if (pt.countable)
						result++;
					pt = pt.previous;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(AbstractParser$1.equals(23 + (49 + (49 + 23)), ""), e);
		}
		return result;
	}
	
	/**
	 * Copies data from the current playlist node to the OutputStream
	 */
	public int play(IMediaStream stream, OutputStream os, AMFObj tmpAMFDataObj, AMFObj tmpAMFAudioDataObj, AMFObj tmpAMFMetaDataObj, long stats[])
	{
		int outSize = 0;
		
		// A null or empty playlist returns 0 before the cursor is touched.
		if (this.playlist == null)
			return outSize;
		
		if (this.playlist.size() <= 0)
			return outSize;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		// make sure we don't interfere with reset
		synchronized(this.stream)
		{
			// Checked under the monitor so that a shutdown or interrupt between passes ends this
			// one. enterReader is paired with leaveReader after sendBlock, which every break out
			// of the block reaches.
			if (this.cursor.isBreakLoop() || !this.running)
			{
				return outSize;
			}
			this.cursor.enterReader();
		}
		
		Client tmpClient = (Client)stream.getClient();
		// Chunk size is refreshed from the client on every pass, and every write helper below
		// takes it from the write control.
		this.cursor.getWriteControl().setChunkSize(tmpClient.getSendChunkSize());
		
		// These values only feed the debug summary at the end of the pass; -1 means the value was
		// not set in this pass.
		int videoFilterValue = -1;
		long lagValue = -1;
		long tcValue = -1;
		long seqValue = -1;
		PlaylistTracker tmpTracker = null;
		
		PlaylistReaderWriteResults results = null;

		ClientWriteListener writeListener = tmpClient.getWriteListener();
		// Key under which this stream's tracker is stored on and read from the client's response
		// trackers.
		String streamKey = ByteString$2.subSequence("", 41 * 47)+stream.getSrc();
		
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		// leaving this block always releases the reader below
		sendBlock:
		if (node != null)
		{
			if (this.reader == null)
				this.reader = this.openReader(node);
			
			if (this.reader != null)
			{
				// Opening happens under the monitor after resetting the cursor, and a successful
				// open requests a start. Stream-not-found is reported only once per node.
				if (!this.reader.isOpen())
				{
					synchronized(this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
						{
							break sendBlock;
						}
						this.cursor.reset();
						String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(root, node.getName());
							this.cursor.setStartPlaying(true);
							if (!this.reader.isOpen() && !node.isSentStreamNotFound())
							{
								outSize += this.stream.sendStreamNotFound(node.getName());
								node.setSentStreamNotFound(true);
							}
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(CodedInputStream$1.split(4 + 20, "")+root+""+node.getName()+CodedInputStream$1.split(12 + (109 + (12 + 109)), ""), ex);
						}
						
						// A reader that still cannot open ends the node, so playback moves on to
						// the next entry instead of retrying the same file on every pass.
						if (!this.reader.isOpen())
						{
							outSize += finishNode(os,node);
							break sendBlock;
						}
					}
				}

				PlaylistWriteControl writeControl = cursor.getWriteControl();
				writeControl.reset();
				
				results = cursor.getWriteResults();
				results.reset();

				FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
				boolean isFastPlayActive = (fastPlaySettings != null);
				
				// Only playReset values above 1 ask the reader to reset the play pipe; the flag
				// goes to every writePackets call in this pass.
				boolean resetPlayPipe = false;
				if (node.getPlayReset() > 1)
					resetPlayPipe = true;

				// Capability probes run once per player, on the first pass that reaches this
				// point.
				if (this.burstCheckPending)
				{
					if (checkBurstAllowed)
						burstAllowed = this.isBurstCapable(this.stream);
					
					smartPauseAllowed = this.isSmartPauseCapable(this.stream);
					this.burstCheckPending = false;
				}
				
				// A queued switch opens a reader for the new name. With nothing sent yet (lastTC ≤
				// 0) it swaps readers at once. Otherwise, when video has been sent, it seeks the
				// new reader to the last video timecode, flushes the old reader up to the new
				// reader's keyframe and swaps there. With audio only, or when the seek fails, the
				// switch is dropped.
				PlaylistSwitch pendingSwitch = this.pendingSwitch.getAndSet(null);
				if (pendingSwitch != null)
				{
					IMediaReader newReaderInstance = null;
					
					// create temporary node for creating the new reader
					PlaylistNode tmpNode = new PlaylistNode();
					tmpNode.setName(pendingSwitch.switchName);
					tmpNode.setStreamExt(pendingSwitch.streamExt);
					newReaderInstance = this.createReader(tmpNode,true);
					
					if (newReaderInstance != null)
					{
						long lastTC = this.cursor.getLastTC();
						long lastVideoTC = this.cursor.getLastVideoTC();
						if (lastTC <= 0)
						{
							// immediately switch
							// update node
							node.setName(pendingSwitch.switchName);
							node.setStreamExt(pendingSwitch.streamExt);
							
							if (this.reader != null)
								this.reader.close();
							this.reader = newReaderInstance;
							newReaderInstance = null;
						}
						else
						{
							// Video timecodes are used whenever any video has been sent; the
							// audio-only case leaves the switch unapplied.
							boolean shouldUseAudioTC = (lastTC > 0 && lastVideoTC <= 0);

							if (!shouldUseAudioTC)
							{
								if (logger != null)
									logger.debug(ByteString$2.subSequence("", 858 / 226)+lastVideoTC);
								
								PlaylistSeekResult seekResult = newReaderInstance.seek(lastVideoTC, 2);
								if (seekResult != null)
								{
									IMediaReaderStreamPosition pos = seekResult.getVideoStreamPos();
									if (pos != null)
									{
										long seekVideoTimecode = seekResult.getResultVideoTimecode();

										if (logger != null)
											logger.debug(AbstractParser$1.equals(282 / 52, "")+lastVideoTC+""+seekVideoTimecode);

										// The old reader writes up to the timecode of the new
										// reader's keyframe, so the two streams meet at that
										// point. Waiting for a keyframe is turned on if filtering
										// was active.
										writeControl.setMaxTC(seekVideoTimecode);
										outSize += this.reader.writePackets(stream, os, tmpAMFDataObj, tmpAMFAudioDataObj, tmpAMFMetaDataObj, cursor, writeControl, results, stats, fastPlaySettings, resetPlayPipe);
										this.cursor.incSendSeqCount();
										if (writeControl.getVideoFilter() != 7)
											this.cursor.setWaitForKeyFrame(true);
										if (this.cursor.isDelayedFillBuffer())
										{
											this.cursor.setDelayedFillBuffer(false);
										}
										
										if (logger != null)
											logger.debug(AbstractParser$1.equals(37 + (37 + 10 + 10), ""));

										// update node
										node.setName(pendingSwitch.switchName);
										node.setStreamExt(pendingSwitch.streamExt);
										
										if (this.reader != null)
											this.reader.close();
										this.reader = newReaderInstance;
										newReaderInstance = null;

										// replace original reader position with new one
										this.reader.setStreamPosition(pos);
										this.stream.sendVODPlaySwitch(os, pendingSwitch.switchName, seekVideoTimecode);
										this.cursor.resetSampleDesc();
									}
								}
							}
						}
					}
					
					// Non-null here only when the new reader was not adopted, so it is closed and
					// the node keeps its old stream.
					if (newReaderInstance != null)
						newReaderInstance.close();
				}
				
				boolean didMetadata = false;
				boolean isSeeking = false;
				boolean isLongDelay = false;
				IMediaReaderStreamPosition seekStreamPos = null;
				
				// The start branch runs after an open, a node advance, startPlay, a seek or an
				// unpause. All of these set startPlaying.
				boolean atStartOfPlayback = cursor.isStartPlaying();
				if (atStartOfPlayback)
				{
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
						{
							break sendBlock;
						}
						
						this.cursor.setFastPlaySettings(fastPlaySettings);
						
						// The reset notice is sent once after a full reset, then the flag is
						// cleared.
						if (this.cursor.isPlaylistReset())
						{
							outSize += this.stream.sendPlayReset(os, node.getName());
							this.cursor.setPlaylistReset(false);
						}
						
						long startTC = 0;
						
						// the end timecode of the range to play
						long endTC = -1;
						
						// seek to the proper start location
						int seekType = this.cursor.getSeekType();
						// seekType was stored by seekInternal or startPlay. NONE sets the start up
						// from the node itself, while SEEK and UNPAUSE reuse the location
						// seekInternal already resolved.
						switch(seekType)
						{
							case SEEKTYPE_NONE:    
								// this is a regular clip or range play
								if (node.getPlayStart() > 0.0 || node.getDuration() == 0)
								{
									// Entered when the node has a positive playStart or reports
									// zero duration. A failed seek rewinds the reader and starts
									// at 0.
									startTC = Math.round(node.getPlayStart());
									long currentTime = System.currentTimeMillis();

									PlaylistSeekResult seekResult = this.reader.seek(startTC, 1);
									long seekEndTime = System.currentTimeMillis();
									if (seekResult == null)
									{
										startTC = 0;
										this.reader.rewind();
									}
									else
									{
										// Target 1 prefers the video position and timecode when
										// valid, keeping the video position for a generated
										// keyframe only when playLen is exactly 0. Targets 3 and 4
										// start at the general result timecode and keep the video
										// position so a keyframe can be written first.
										switch(cursor.getSeekTarget())
										{
											case 1:
												IMediaReaderStreamPosition videoTrackPos = seekResult.getVideoStreamPos();
												if (videoTrackPos == null || !videoTrackPos.isValid())
												{
													startTC = seekResult.getResultTimecode();
													this.reader.setStreamPosition(seekResult.getStreamPos());
												}
												else
												{
													startTC = seekResult.getResultVideoTimecode();
													this.reader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												
												seekStreamPos = null;
												if (node.getPlayLen() == 0.0)
													seekStreamPos = videoTrackPos;
												break;
											case 3:
												startTC = seekResult.getResultTimecode();
												seekStreamPos = seekResult.getVideoStreamPos();
												this.reader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 4:
												startTC = seekResult.getResultTimecode();
												seekStreamPos = seekResult.getVideoStreamPos();
												this.reader.setStreamPosition(seekResult.getStreamPos());
												break;
										}
									}
									
									if (logger != null)
										logger.debug(ByteString$2.subSequence("", -71 + 91)+(seekEndTime-currentTime)+AbstractParser$1.equals(539 / 173, "")+startTC);
									this.cursor.setSeekReqLocation(startTC);
									this.cursor.setSeekResLocation(startTC);
								}

								// Uses the offset currently in the cursor, set by the previous
								// start or seek, to keep the absolute start from going negative.
								// With offset -2000 and startTC 1000, startTC becomes 2000.
								if (startTC + this.cursor.getStartTCOffset() < 0)
									startTC = -this.cursor.getStartTCOffset();

								this.cursor.setFillBuffer(true);
								node.setStartTC(startTC);
								this.cursor.setEndTC(-1);
								// The end of the range is snapped by seek type 4 and stored in
								// both the cursor and the node, so later passes stop at endTC-1.
								if (node.getPlayLen() > 0.0)
								{
									endTC = 0;
									if (node.getPlayStart() > 0.0)
										endTC = Math.round(node.getPlayStart());
									endTC += Math.round(node.getPlayLen());
									
									// compute the timecode of the last keyframe
									PlaylistSeekResult seekResult = this.reader.seek(endTC, 4);
									if (seekResult != null)
										endTC = seekResult.getResultTimecode();
									
									this.cursor.setEndTC(endTC);
									node.setStopTC(endTC);
								}
								else if (node.getPlayLen() == 0.0)
								{
									// the file is single frame and testing will show zero length
									isLongDelay = true;
								}
								
								this.cursor.setSendAbsVideoTC(true);
								this.cursor.setSendAbsBroadcastTC(true);
								this.cursor.setSendAbsAudioTC(true);
								// Offset is recomputed for this node after the range is set up;
								// every absolute timecode sent from here on adds it.
								this.cursor.setStartTCOffset(getNodeOffset(this.playlist, nodeIndex));
								
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}
								
								// A start arriving while the previous node's stop is still pending
								// sends that node's stop and log event first.
								if(this.stopPending)
								{
									// stop the previously playing node first
									PlaylistNode tmpNode = this.cursor.getNode();
									if (tmpNode != null)
									{
										outSize += this.stream.sendPlayStop(os, -1, tmpNode.getName());

										this.setGlobalLogNode(tmpNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, ByteString$2.subSequence("", 111 + (111 + 14 + 14)), AbstractMessage$2.toString("", 27 * 23), 200, tmpNode.getName());
										this.clearGlobalLogNode();
										stream.notifyActionStop();
									}
									this.stopPending = false;
								}
								
								long saTC = startTC + this.cursor.getStartTCOffset();
								
								outSize += this.stream.sendPlayStart(os, node.getName(), !this.cursor.isFirstStream(), saTC, this.cursor.getSeekTypes());
								// Set after each of the three notifications, so whichever path
								// ends the node sends the matching stop.
								this.stopPending = true;
								break;
	
							// A seek reuses the location seekInternal resolved; negative results
							// are clamped to 0 and the absolute time is floored at 0.
							case SEEKTYPE_SEEK:
								// this is a seek call
								startTC = this.cursor.getSeekResLocation();
								seekStreamPos = this.cursor.getSeekVideoStreamPos();
								if (startTC < 0)
									startTC = 0;
								
								if (startTC + this.cursor.getStartTCOffset() < 0)
									startTC = -this.cursor.getStartTCOffset();
								
								long tmpTC =  startTC + this.cursor.getStartTCOffset();
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}
								outSize += this.stream.sendPlaySeek(os, this.cursor.getSeekReqLocation(), tmpTC, node.getName(), this.cursor.getSeekTypes());
								this.stopPending = true;
								
								break;
							// An unpause does the same as a seek but notifies with
							// sendUnpauseNotify.
							case SEEKTYPE_UNPAUSE:
								// this is a play unpause call
								startTC = this.cursor.getSeekResLocation();
								seekStreamPos = this.cursor.getSeekVideoStreamPos();
								if (startTC < 0)
									startTC = 0;
								
								if (startTC + this.cursor.getStartTCOffset() < 0)
									startTC = -this.cursor.getStartTCOffset();
								
								tmpTC =  startTC + this.cursor.getStartTCOffset();
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}
								
								outSize += this.stream.sendUnpauseNotify(os, tmpTC, node.getName(), this.cursor.getSeekTypes());
								this.stopPending = true;
								break;
						}
						
						// The play action and log event fire only when no seek types are queued or
						// NONE is among them. Pure seeks and unpauses are not reported as new
						// plays.
						List seekTypes = this.cursor.getSeekTypes();
						if (seekTypes.size() == 0 || seekTypes.contains(new Integer(SEEKTYPE_NONE)))
						{
							stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
							stream.setSendPlayStopLogEvent(true);
							
							WMSLoggerFactory.putGlobalLogValue(CodedInputStream$1.split(74 - 55, ""), new Long(startTC));

							this.setGlobalLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, AbstractParser$1.equals(-53 - 42, ""), AbstractMessage$2.toString("", 108 + 32), 200, node.getName());
							this.clearGlobalLogNode();
						}

						// If the client has gone, the pass ends with the start flags still set, so
						// a later pass repeats the whole setup.
						if(!tmpClient.isConnected())
							break sendBlock;
								
						this.currentBufferTime = this.defaultBufferTime;
						this.currentAudioBuffer = this.defaultAudioBuffer;
						this.currentMinBuffer = this.defaultMinBuffer;

						// A client buffer time of 0 or less swaps in the smaller 1000/1000/500
						// values for this play.
						if (this.getBufferTime() <= 0)
						{
							this.currentBufferTime = 1000;
							this.currentAudioBuffer = 1000;
							this.currentMinBuffer = 500;
							
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(AbstractMessage$2.toString("", 518 / 146));
						}
						
						// The cursor's timecodes, counters, codec configs and sample descriptors
						// are reset to startTC. The send loop and lag filter below measure from
						// these values.
						this.cursor.setLastAudioWasZero(false);
						this.cursor.resetPacketCounts();
						this.cursor.setNode(node);
						this.cursor.setLastAudioTC(startTC);
						this.cursor.setLastVideoTC(startTC);
						this.cursor.setLastBroadcastTC(startTC);
						this.cursor.setLastVideoFastTC(startTC);
						this.cursor.setLastTC(startTC);
						this.cursor.setStartTC(startTC);

						this.cursor.setFirstStream(false);

						this.cursor.setSeekType(SEEKTYPE_NONE);
						this.cursor.clearSeekTypes();
						this.cursor.setDelayedFillBuffer(false);
						this.cursor.setWaitForKeyFrame(false);
						this.cursor.setForceVideoTC(-1);
						this.cursor.setLastSendBufferTime(0);
						this.cursor.setSendSeqCount(0);
						
						this.cursor.setAudioSampleDesc(-1);
						this.cursor.setVideoSampleDesc(-1);
						
						this.cursor.setLastAudioCodecConfig(null);
						this.cursor.setLastVideoCodecConfig(null);
						
						this.atEnd = false;
	
						// This countable tracker's sequence becomes lastTrackerSeq. It is only
						// attached to the client if the pass writes bytes.
						tmpTracker = this.getOrCreateTracker(tmpTracker, true);
						this.lastTrackerSeq = tmpTracker.sequence;
						
						// Starts reader playback only after the cursor timecodes above are set.
						this.reader.startPlayback();
						
						// send the initial audio packet to activate the audio track
						if (this.cursor.isSendAbsAudioTC())
						{
							// The audio packet is written only without fast play and when the
							// stream receives audio. Its timecode is startTC plus the offset,
							// floored at 0. The cursor's audio timecode is updated either way.
							if (!isFastPlayActive && this.stream.isReceiveAudio())
							{
								int chunkSize = cursor.getWriteControl().getChunkSize();
								this.ensureBufferCapacity(chunkSize);

								this.headerBuffer[0] = 8; 
								this.headerBuffer[1] = 0;
								this.headerBuffer[2] = (int)(startTC & 0xFFFFFFFFL);
								this.headerBuffer[2] += this.cursor.getStartTCOffset();
								if (this.headerBuffer[2] < 0)
									this.headerBuffer[2] = 0;
								outSize += StreamUtils.directOutput(null, this.headerBuffer, true, stream.getSrc(), os, tmpAMFDataObj, this.data, chunkSize);
								results.incAudioPackets();
							}
	
							this.cursor.setLastAudioTC(startTC);
							this.cursor.setSendAbsAudioTC(false);
						}
						
						if (!isFastPlayActive)
						{
							long sendTC = startTC + this.cursor.getStartTCOffset();
							if (sendTC < 0)
								sendTC = 0;
							
							outSize += sendMetadata(os, stats, tmpAMFMetaDataObj, sendTC);
						}

						// Effective buffer is the client's buffer time, capped by its maximum set
						// buffer time when that is positive. It is remembered in the cursor, so
						// later passes can tell when the client raises it.
						int totalBuffer = 0;
						synchronized(bufferLock)
						{
							totalBuffer = this.getBufferTime();
							// check for bandwidth clamp
							int maxSBT = tmpClient.getMaximumSetBufferTime();
							if (maxSBT > 0 && totalBuffer > maxSBT)
								totalBuffer = maxSBT;
							this.cursor.setLastSendBufferTime(totalBuffer);
						}
						
						if(this.cursor.isFillBuffer())
						{						
							writeControl.setVideoFilter(7);
							writeControl.setAudioFilter(false);
							
							// load an amount of initial data before client prebuffers
							if (this.stream.isPlaying() && !isLongDelay)
							{
								// Initial fill window: startTC plus the larger of the client and
								// default buffers, kept below endTC and within maxTcLimit. For
								// example, startTC 10000, buffer 3000 and endTC 12000 give 13000,
								// which is cut to 11999.
								long fillTC = startTC + Math.max(totalBuffer, this.currentBufferTime);
								if (this.cursor.getEndTC() >= 0 && fillTC > this.cursor.getEndTC())
								{
									fillTC = this.cursor.getEndTC();
									if (fillTC > 0)
										fillTC -= 1;
								}
								
								if (fillTC > startTC + this.maxTcLimit)
									fillTC = startTC + this.maxTcLimit;
								
								writeControl.setMaxTC(fillTC);
							}
							else
							{
								// only send zero timecode packets at beginning
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
							}
							
							// A seek during playback writes nothing in the prebuffer pass and sets
							// delayed fill. The regular send path then fills the buffer and resets
							// its sequence count.
							if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
							{
								// send zero length data
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
								this.cursor.setDelayedFillBuffer(true);
								((Client)(this.stream.getClient())).setImmediateIdle(true);
							}
							
							if (seekType == SEEKTYPE_SEEK && !this.stream.isPlaying())
							{
								writeControl.setWriteGeneratedKeyFrameSendSeekFrame(true);
							}
						}
						// The prebuffer pass below runs only when the fill flag is set.
						isSeeking = this.cursor.isFillBuffer();
					}
				}
				
				boolean didBurstStart = false;
				
				// Prebuffer pass: record the real start time for the lag filter, optionally write
				// a generated keyframe at the seek point, then write the fill window unless that
				// window is 0 after a keyframe.
				if (isSeeking)
				{
					this.cursor.setRealStartTC(this.cursor.getStartTC());
					this.cursor.setRealStartTime(System.currentTimeMillis());
					videoFilterValue = writeControl.getVideoFilter();
					lagValue = 0;
					seqValue = this.cursor.getSendSeqCount();

					long preBufMaxTC = writeControl.getMaxTC();
					IMediaReaderStreamPosition tmpStreamPos = this.reader.getStreamPosition();

					boolean sentSeekKeyFrame = false;
					if (seekStreamPos != null && seekStreamPos.isValid())
					{
						sentSeekKeyFrame = true;

						if (!didBurstStart)
						{
							sendBurstStart(os, stream);
							didBurstStart = true;
						}

						// The reader is moved to the video keyframe position only to generate the
						// keyframe, stamped at startTC. Position and window are restored right
						// after.
						this.reader.setStreamPosition(seekStreamPos);
						writeControl.setMaxTC(0);
						this.cursor.setForceVideoTC(this.cursor.getStartTC());
						this.cursor.setSeekStartStreamPos(tmpStreamPos);
						outSize += this.reader.writeGeneratedKeyFrame(stream, os, tmpAMFDataObj, tmpAMFAudioDataObj, tmpAMFMetaDataObj, this.cursor, writeControl, results, stats, fastPlaySettings, resetPlayPipe);
						
						writeControl.setSkipAudio(false);
						this.cursor.setSeekStartStreamPos(null);
						this.reader.setStreamPosition(tmpStreamPos);
						writeControl.setMaxTC(preBufMaxTC);
						// After the keyframe, later video is held until a real keyframe arrives,
						// except with seek target 4.
						this.cursor.setWaitForKeyFrame(this.cursor.getSeekTarget() != 4);
					}
					
					// Nothing more is written when a keyframe went out and the window is 0 or
					// less, except a zero-length type-9 packet for a zero-length node.
					if (sentSeekKeyFrame && preBufMaxTC <= 0)
					{
						if (isLongDelay)
						{
							if (!didBurstStart)
							{
								sendBurstStart(os, stream);
								didBurstStart = true;
							}
							outSize += this.reader.sendZeroLengthPacket(9, 0, false, stream, os, tmpAMFAudioDataObj, this.cursor, writeControl, results, stats, false);
						}
					}
					else
					{
						if (!didBurstStart)
						{
							sendBurstStart(os, stream);
							didBurstStart = true;
						}
						
						outSize += this.reader.writePackets(stream, os, tmpAMFDataObj, tmpAMFAudioDataObj, tmpAMFMetaDataObj, this.cursor, writeControl, results, stats, fastPlaySettings, resetPlayPipe);
						writeControl.setSkipAudio(false);
					}
					
					// A delayed fill leaves the sequence count alone, so the later real fill is
					// the first counted pass.
					if (!this.cursor.isDelayedFillBuffer())
					{
						this.cursor.incSendSeqCount();
					}
					didMetadata = true;
				}
				
				if (this.cursor.isStartPlaying())
				{
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
						{
							break sendBlock;
						}
						
						// When only the initial audio packet went out and the stream is paused or
						// the node has zero length, zero-timecode audio and video packets are
						// written so the client's counters start at 0. Control bytes are added
						// while paused.
						if (didMetadata && results.getAudioPackets() == 1 && (!this.stream.isPlaying() || isLongDelay))
						{
							int chunkSize = cursor.getWriteControl().getChunkSize();
							this.ensureBufferCapacity(chunkSize);

							if (!isFastPlayActive)
							{
								if (this.stream.isReceiveAudio())
								{
									this.headerBuffer[0] = 8; 
									this.headerBuffer[1] = 0;
									this.headerBuffer[2] = 0;
									outSize += StreamUtils.directOutput(null, this.headerBuffer, false, stream.getSrc(), os, tmpAMFDataObj, this.data, chunkSize);
								}
							}
							
							// send one video packet
							if (results.getVideoPackets() > 0)
							{
								if (this.stream.isReceiveVideo())
								{
									// we need a zero length packet to start the video counter at zero
									outSize += this.reader.sendZeroLengthPacket(9, 0, false, stream, os, tmpAMFAudioDataObj, this.cursor, writeControl, results, stats, false);
								}
							}
							
							if (!this.stream.isPlaying())
								outSize += stream.sendControlBytes(1, os);
						}
						
						this.cursor.setFillBuffer(false);
						this.cursor.setStartPlaying(false);
	
						// A zero-length node ends right after its first frames. The stop is logged
						// if owed, status code 2 and a stop are sent if pending, and atEnd is set
						// without moving nodeIndex.
						if (isLongDelay)
						{
							boolean wasStopPending = this.stopPending;
							this.stopPending = false;

							long saTC = this.cursor.getLastTC();
							saTC += this.cursor.getStartTCOffset();
							
							if (stream.isSendPlayStopLogEvent())
							{
								this.setGlobalLogNode(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, AbstractParser$1.equals(305 / 95, ""), AbstractMessageLite$1.startsWith("", 53 * 13, 86), 200, node.getName());
								this.clearGlobalLogNode();
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}

							if (wasStopPending)
							{
								// update play time status
								outSize += this.stream.sendPlayStatus(os, saTC, 2, 0.0, 0.0);

								// NS_PLAY_STOP
								outSize += this.stream.sendPlayStop(os, saTC, node.getName());
							}
							
							this.cursor.reset();
							this.atEnd = true;
						}
						else
						{
							// A prebuffer pass that reached the end of the range finishes the node
							// at once.
							if (results.isHitEnd())
							{
								// we are done
								outSize += this.finishNode(os, node);
							}
						}
					}
				}
				
				// After a prebuffer pass, the burst-end marker is sent only if a start marker was.
				if (didMetadata)
				{
					if (didBurstStart)
					{
						sendBurstEnd(os, stream);
					}
				}
				else if(!this.atEnd)
				{
					// Regular send path. It runs only while playing and not at the end, and
					// computes how far past the last sent timecode to write.
					long currentTcValue;
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
						{
							break sendBlock;
						}
						
						if (!this.stream.isPlaying())
							break sendBlock;
	
						// check for bandwidth clamp
						int totalBuffer = 0;
						int lastBufferTime = 0;

						synchronized(bufferLock)
						{
							totalBuffer = this.getBufferTime();
							int maxSBT = tmpClient.getMaximumSetBufferTime();
							if (maxSBT > 0 && totalBuffer > maxSBT)
								totalBuffer = maxSBT;
							lastBufferTime = this.cursor.getLastSendBufferTime();
							this.cursor.setLastSendBufferTime(totalBuffer);
						}
						
						long currentTime = System.currentTimeMillis();

						// Nominal buffer is the larger of the current default and the client
						// buffer.
						long nominalBufferTime = Math.max(this.currentBufferTime, totalBuffer);
						// Sequence count restarts when a delayed fill is due or the client buffer
						// grew, which forces full filtering again until minSeqCount passes.
						if (this.cursor.isDelayedFillBuffer() || (totalBuffer > lastBufferTime))
						{
							// reset the sendSeqCount value
							this.cursor.setSendSeqCount(0);
						}

						// create a lag filter
						long elapsedTime = currentTime - this.cursor.getRealStartTime();
						long tcTimeDelta = this.cursor.getLastTCAdj() - this.cursor.getStartTC();
						// Window ahead of the last sent timecode is elapsed wall time, minus media
						// time sent since the start, plus the nominal buffer. For example, elapsed
						// 10000, sent span 9000 and buffer 2000 give 3000. The occupancy recorded
						// for the log is then 1000.
						currentTcValue = elapsedTime - tcTimeDelta + nominalBufferTime;

						long trackerLag = 0;
						int maxBufferTime = 0;
						int tmpFilter = 7;
						boolean tmpAudio = false;
						boolean sendForceVideo = false;
						
						long occupancy = currentTcValue - nominalBufferTime;

						// Using the tracker the client last reported, walk back from the head. The
						// walk records the largest buffer time, counts countable trackers not yet
						// acknowledged, and cuts the chain below the reported one.
						ClientResponseTracker lastTracker = writeListener.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker trackerInfo = (PlaylistTracker)lastTracker.getInfo(streamKey);
							if (trackerInfo != null)
							{
								maxBufferTime = this.trackerHead.bufferTime;
								boolean foundSeqGap = false;

								PlaylistTracker tmp = this.trackerHead.previous;
								PlaylistTracker lastGood = null; // nearest tracker before a sequence gap

								int sourceCount = 0;
								// If the reported tracker predates the latest start, lastGood is
								// set to that start's tracker when it is still in the chain, so
								// lag is measured from the current play.
								if (trackerInfo.sequence < this.lastTrackerSeq)
									foundSeqGap = true;
								
								while(tmp != null)
								{
									if (tmp.bufferTime > maxBufferTime)
										maxBufferTime = tmp.bufferTime;

									if (tmp.sequence < trackerInfo.sequence)
									{
										// break the list here to reduce the number of trackers
										tmp.previous = null;
										break;
									}

									if (foundSeqGap && tmp.sequence == this.lastTrackerSeq)
										lastGood = tmp;
									
									if (tmp.countable)
										sourceCount++;
									
									tmp = tmp.previous;
								}
								
								// Without lastGood, a reported tracker older than lastTrackerSeq
								// skips the lag calculation and leaves the filter at 7.
								if (lastGood != null)
									trackerInfo = lastGood;
								
								if (trackerInfo.sequence >= this.lastTrackerSeq)
								{
									long bytesSent = lastTracker.getSent();
									long bytesTotal = lastTracker.getSize();
		
									// Estimates the timecode the client has reached inside that
									// tracker by byte share. For example, 500 of 2000 bytes sent
									// over 1000–3000 gives 1500. With a head last timecode of
									// 9000, max buffer 3000 and audio buffer 2000, the lag is
									// 2500.
									long tmpTC = trackerInfo.firstTC + (((trackerInfo.lastTC-trackerInfo.firstTC)*bytesSent)/bytesTotal);
									
									trackerLag = this.trackerHead.lastTC-tmpTC;
									trackerLag -= maxBufferTime;
									trackerLag -= this.currentAudioBuffer;
									
									// Two or more unacknowledged countable trackers, or lag above
									// both high limits, set sendForceVideo. When throttled, this
									// skips the send and re-bases the start time.
									if (sourceCount >= 2 || trackerLag > Math.max(this.highAudioLimit, this.highBufferLimit))
									{
										sendForceVideo = true;
									}
				
									// Filtering applies only after more than one send pass since
									// the start or buffer change.
									if (this.cursor.getSendSeqCount() > 1)
									{
										if (trackerLag > this.highAudioLimit)
										{
											tmpAudio = true;
										}
										
										if (trackerLag > this.highBufferLimit)
											tmpFilter = 0;
										else if (trackerLag > this.mediumBufferLimit)
											tmpFilter = 1;
										else if (trackerLag > this.lowBufferLimit)
											tmpFilter = 3;
									}
								}
							}
						}
						
						if (this.videoFilterState != tmpFilter)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(AbstractMessageLite$1.startsWith("", 22 + 44, 119)+streamKey+AbstractMessage$2.toString("", 57 * 49)+this.videoFilterState+""+tmpFilter+AbstractMessage$2.toString("", 9 * 27)+trackerLag+ByteString$2.subSequence("", 17 * 7)+maxBufferTime);		
						}

						// Fast play, forceFullFilter or too few send passes override the choice
						// back to 7 with no audio filter.
						if (isFastPlayActive || this.forceFullFilter || this.cursor.getSendSeqCount() < this.minSeqCount)
						{
							tmpFilter = 7;
							tmpAudio = false;
						}
						
						int fpsLimit = this.stream.getReceiveVideoFPS();
						// The stream's receive-FPS setting narrows the filter. -2 turns 7 into 3,
						// and -3 turns 7 or 3 into 1 and waits for a keyframe.
						if (fpsLimit < -1)
						{
							if (fpsLimit == -2)
							{
								if (tmpFilter == 7)
									tmpFilter = 3;
							}
							else if (fpsLimit == -3)
							{
								if (tmpFilter == 7 || tmpFilter == 3)
								{
									tmpFilter = 1;
									this.cursor.setWaitForKeyFrame(true);
								}
							}
						}
						
						writeControl.setVideoFilter(tmpFilter);
						writeControl.setAudioFilter(tmpAudio);
						this.videoFilterState = tmpFilter;

						videoFilterValue = writeControl.getVideoFilter();
						lagValue = occupancy;
						seqValue = this.cursor.getSendSeqCount();
						tcValue = currentTcValue;
	
						if (this.cursor.isBreakLoop() || !this.running)
							break sendBlock;
	
						if (this.throttled)
						{
							// When throttled, a window below -currentMinBuffer, for example -1000,
							// means the client is ahead, so nothing is sent. Smaller shortfalls
							// are raised to currentAudioBuffer.
							if (currentTcValue < -this.currentMinBuffer)
								break sendBlock;
		
							if (currentTcValue < this.currentAudioBuffer)
								currentTcValue = this.currentAudioBuffer;

							// otherwise reset starttime if available
							if (sendForceVideo)
							{
								// Re-bases the real start time so the next computed window comes
								// out near 0 and is then raised to currentAudioBuffer. This pass
								// sends nothing.
								cursor.setRealStartTime(currentTime-tcTimeDelta+nominalBufferTime);
								break sendBlock;
							}
	
							// Don't send more than max buffer ahead of start
							if (currentTcValue > this.maxTcLimit)
								currentTcValue = this.maxTcLimit;
						}
						else
						{
							// keep the buffer full at a minimum level if send throttling is off							
							currentTcValue = this.currentAudioBuffer;
						}
					}
	
					// Absolute send limit is the adjusted last timecode plus the window. Past
					// endTC it is clamped to endTC-1 and marks the end.
					long currentTimeValue = cursor.getLastTCAdj() + currentTcValue;
					boolean hitEnd = false;
					
					// An endTC of -1 means the node has no range end, and only the reader's own
					// end-of-file stops it.
					if (this.cursor.getEndTC() >= 0 && currentTimeValue > this.cursor.getEndTC())
					{
						hitEnd = true;
						currentTimeValue = this.cursor.getEndTC();
						if (currentTimeValue > 0)
							currentTimeValue -= 1;
					}
					
					writeControl.setMaxTC(currentTimeValue);
						
					if (!didBurstStart)
					{
						sendBurstStart(os, stream);
					}
					
					long outPart = this.reader.writePackets(stream, os, tmpAMFDataObj, tmpAMFAudioDataObj, tmpAMFMetaDataObj, this.cursor, writeControl, results, stats, fastPlaySettings, resetPlayPipe);

					sendBurstEnd(os, stream);
					
					outSize += outPart;
					this.cursor.incSendSeqCount();

					if (writeControl.getVideoFilter() != 7)
						this.cursor.setWaitForKeyFrame(true);
					
					if (this.cursor.isDelayedFillBuffer())
						this.cursor.setDelayedFillBuffer(false);
					
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
						{
							break sendBlock;
						}
						
						if (hitEnd)
							results.setHitEnd(true);
						
						// At a natural end of file with a non-zero limit, the node's stop timecode
						// is recorded from the last sent timecode if it was unknown, then the node
						// is finished.
						if (results.isHitEnd())
						{
							// we are done
							if (writeControl.getMaxTC() != 0)
							{
								// natural eof
								if (!node.isStopTCValid())
									node.setStopTC(cursor.getLastTC());
							}
							outSize += this.finishNode(os, node);
						}
					}
				}
			}
		}
		
		// Runs on every path out of sendBlock, pairing the enterReader call above.
		synchronized (this.stream)
		{
			this.cursor.leaveReader();	
		}
		
		if (outSize > 0 && logger != null)
		{
			String valStr = "";
			valStr+=AbstractParser$1.equals(120 - 100, "")+videoFilterValue;
			valStr+=AbstractMessage$2.toString("", 379 / 59)+tcValue;
			valStr+=AbstractParser$1.equals(-23 - -9, "")+lagValue+""+lowBufferLimit+""+mediumBufferLimit+""+highBufferLimit+""+highAudioLimit+"";
			valStr+=ByteString$2.subSequence("", 94 + (94 + 40 + 40))+seqValue+""+this.minSeqCount+"";
			
			logger.debug(AbstractMessageLite$1.startsWith("", 61 + (57 + (61 + 57)), 60)+outSize+ByteString$2.subSequence("", 13 * 59)+this.cursor.getLastTC()+AbstractMessageLite$1.startsWith("", 35 * 47, 74)+(this.cursor.getLastTC()+this.cursor.getStartTCOffset()));
			logger.debug(valStr);
		}
		
		// A pass that wrote bytes pushes its tracker onto the chain, non-countable unless the
		// start created it. It is stored on the client's pending tracker under streamKey, where
		// later passes and countPendingTrackers look it up once the client reports it.
		if (results != null && outSize > 0)
		{
			tmpTracker = this.getOrCreateTracker(tmpTracker, false);
			tmpTracker.sentBytes = outSize;
			tmpTracker.firstTC = results.getFirstTC();
			tmpTracker.lastTC = results.getLastTC();
			tmpTracker.bufferTime = this.cursor.getLastSendBufferTime();
			tmpTracker.previous = this.trackerHead;
			this.trackerHead = tmpTracker;
			writeListener.getPendingTracker().putInfo(streamKey, tmpTracker);
		}
		
		return outSize;
	}
	
	private final void seekInternal(long milliseconds, int requestType)
	{
		// Ignores seeks on a null or empty playlist.
		if (this.playlist == null)
			return;
		
		if (this.playlist.size() <= 0)
			return;
		
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node != null)
		{
			synchronized(stream)
			{
				if (requestType == SEEKTYPE_SEEK || requestType == SEEKTYPE_UNPAUSE)
				{
					// Seek and unpause requests are refused with a warning while too many
					// countable trackers are still unsent by the client.
					if (this.maxPendingTrackers > 0)
					{
						int pendingTrackers = this.countPendingTrackers(stream);
						if (pendingTrackers > this.maxPendingTrackers)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(ByteString$2.subSequence("", 87 + (47 + 87) + 47)+pendingTrackers+""+this.maxPendingTrackers+"", stream, AbstractMessage$2.toString("", 19 + 75), AbstractParser$1.equals(-6 - 21, ""), 500, node.getName());
							return;
						}
					}
				}
					
				// compute which node this should seek to
				long timeEstimate = milliseconds;
				long endOffset = 0; 
				
				int totalNodes = this.playlist.size();
				
				// Finds the node holding the target by accumulating durations, with the last node
				// catching any time past the end. With durations 3000, 5000 and 4000, a seek to
				// 6500 lands in node 1 at 3500. A single-node playlist skips the search.
				if (totalNodes > 1)
				{
					for(int i=0; i<totalNodes; i++)
					{
						long duration = computeNodeDuration(this.playlist.get(i));
						// Changing node closes the current reader, so it is reopened for the new
						// node below.
						if (milliseconds <= endOffset+duration || i == totalNodes-1)
						{
							// this is the correct node
							timeEstimate -= endOffset;
							
							if (this.nodeIndex != i)
							{
								// close old one and open the new one
								if (this.reader != null)
									this.reader.close();
	
								this.reader = null;
								
								this.nodeIndex = i;
								node = this.playlist.get(this.nodeIndex);
							}
							break;
						}
						endOffset += duration;
					}
				}
				
				// make sure reader is already open
				if (this.reader == null)
					this.reader = this.openReader(node);
				
				if (this.reader != null)
				{
					// A failed open is only logged; the rest of the seek runs only if the reader
					// is open.
					if (!this.reader.isOpen())
					{
						String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(root, node.getName());
							this.cursor.setStartPlaying(true);
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(AbstractParser$1.equals(7 * 13, "")+root+""+node.getName()+CodedInputStream$1.split(41 + (26 + (41 + 26)), ""), ex);
						}
					}
					
					if (this.reader.isOpen())
					{
						// setInterruptPlay makes the current play pass stop at its next
						// checkpoint, so it does not write with the old position.
						this.cursor.setSeeking(true);
						this.cursor.setInterruptPlay();
						
						if (!node.isStartTCValid())
						{
							this.computeNodeDuration(node);
						}
	
						// Node-relative estimate plus the node's start timecode gives the file
						// timecode to seek to.
						long seekTC = timeEstimate+node.getStartTC();
						long actualTimecode = seekTC;
						
						IMediaReaderStreamPosition tmpStreamPos = null; 
						// Uses the video seek target, except that an unpause with seek target 1
						// uses 1.
						int target = this.cursor.getSeekVideoTarget();
						if (this.cursor.getSeekTarget() == 1 && requestType == SEEKTYPE_UNPAUSE)
							target = 1;

						// the reader is not repositioned when unpausing with smart pause
						if (requestType != SEEKTYPE_UNPAUSE || !this.smartPauseAllowed)
						{
							PlaylistSeekResult seekResult = this.reader.seek(seekTC, target);
							if (seekResult == null)
							{
								actualTimecode = 0;
								this.reader.rewind();
							}
							else
							{
								// Same target handling as the start branch, except that target 1
								// keeps the video position whenever it is valid. With smart pause
								// on an unpause, the resolved location stays at seekTC and no
								// video position is kept.
								switch(this.cursor.getSeekTarget())
								{
									case 1:
										
										boolean useVideoTrack = false;
										if (seekResult.getVideoStreamPos() != null)
											useVideoTrack = seekResult.getVideoStreamPos().isValid();
										
										if (useVideoTrack)
										{
											actualTimecode = seekResult.getResultVideoTimecode();
											this.reader.setStreamPosition(seekResult.getVideoStreamPos());
											tmpStreamPos = seekResult.getVideoStreamPos();
										}
										else
										{
											actualTimecode = seekResult.getResultTimecode();
											this.reader.setStreamPosition(seekResult.getStreamPos());
										}
										
										break;
									case 3:
										
										actualTimecode = seekResult.getResultTimecode();
										tmpStreamPos = seekResult.getVideoStreamPos();
										this.reader.setStreamPosition(seekResult.getStreamPos());
										break;
									case 4:
										
										actualTimecode = seekResult.getResultTimecode();
										tmpStreamPos = seekResult.getVideoStreamPos();
										this.reader.setStreamPosition(seekResult.getStreamPos());
										break;
								}
							}
						}
						
						// The seek is recorded in the cursor, and startPlaying and fillBuffer are
						// set. The next play() pass then sends the seek or unpause notification
						// from these values.
						this.cursor.setSeekType(requestType);
						this.cursor.addSeekType(requestType);
						this.cursor.setSeekReqLocation(seekTC);
						this.cursor.setSeekResLocation(actualTimecode);
						this.cursor.setSeekVideoStreamPos(tmpStreamPos);
						
						this.cursor.setSendAbsVideoTC(true);
						this.cursor.setSendAbsBroadcastTC(true);
						this.cursor.setSendAbsAudioTC(true);
						
						this.cursor.setStartPlaying(true);
						this.cursor.setFillBuffer(true);
						
						long endTC = -1;
						// The range end is snapped once and cached in the node's stop timecode;
						// later seeks reuse it while it is not -1.
						if (node.getPlayLen() > 0.0)
						{
							if (node.getStopTC() == -1)
							{
								endTC = 0;
								if (node.getPlayStart() > 0.0)
									endTC = Math.round(node.getPlayStart());
								endTC += Math.round(node.getPlayLen());
								
								// compute the timecode of the last keyframe
								PlaylistSeekResult seekResult = this.reader.seek(endTC, 4);
								if (seekResult != null)
									endTC = seekResult.getResultTimecode();
								
								node.setStopTC(endTC);
							}
							else
								endTC = node.getStopTC();
						}
						this.cursor.setEndTC(endTC);
						// Offset is recomputed because the seek may have changed nodeIndex.
						this.cursor.setStartTCOffset(getNodeOffset(this.playlist, nodeIndex));

						this.cursor.setSeeking(false);

						WMSLoggerFactory.putGlobalLogValue(CodedInputStream$1.split(3 - -29, ""), new Long(actualTimecode));
						// An unpause re-arms the stop log event and logs as a resumed play; a seek
						// logs under a different event.
						if (requestType == SEEKTYPE_UNPAUSE)
						{
							stream.setSendPlayStopLogEvent(true);
							this.setGlobalLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, ByteString$2.subSequence("", 48 + (48 + 35 + 35)), AbstractMessage$2.toString("", 36 - -15), 200, node.getName());
							this.clearGlobalLogNode();
						}
						else
						{
							this.setGlobalLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, ByteString$2.subSequence("", 1518 / 240), AbstractParser$1.equals(28 - -62, ""), 200, node.getName());
							this.clearGlobalLogNode();
						}
					}
				}
			}
		}
	}

	/**
	 * Used to seek to a time stamp within the video file currently being copied
	 * @see WMSProperties#getPropertyStr(String name, String def)
	 */
	public void seek(long milliseconds)
	{
		// Seek to a playlist time in milliseconds. Work happens in seekInternal under the stream
		// monitor, and PlaylistPlayer$NullPointerException is swallowed.
		try
		{
			seekInternal(milliseconds,SEEKTYPE_SEEK);
		}
		catch(PlaylistPlayer$NullPointerException npe)
		{}
	}
	
	public void pauseRaw(int position, long localTC)
	{
	}

	public void pause(int position, long localTC)
	{
		// position -1 toggles the pause state, 1 pauses and any other value unpauses. An unpause
		// is treated as a seek to localTC in playlist time.
		synchronized(stream)
		{
			boolean doPause = false;
			if (position == -1)
			{
				// switch the state of the pause state of the stream
				if (this.stream.isPlaying())
					doPause = true;
			}
			else
			{
				if (position == 1)
					doPause = true;
			}
			
			this.stream.setIsPlaying(!doPause);
			
			if (doPause)
			{
				// tell the client we've paused
				PlaylistNode tmpNode = this.playlist.get(this.nodeIndex);
				stream.sendPauseNotify(localTC, tmpNode == null ? this.stream.getName() : tmpNode.getName());
				if (tmpNode != null)
					this.setGlobalLogNode(tmpNode);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, AbstractParser$1.equals(43 * 29, ""), CodedInputStream$1.split(32 - 36, ""), 200, tmpNode == null ? this.stream.getName() : tmpNode.getName());
				if (tmpNode != null)
					this.clearGlobalLogNode();
			}
			else
			{
				this.seekInternal(localTC, SEEKTYPE_UNPAUSE);
			}
		}
	}

	/**
	 * Returns true if the playlist has entries
	 */
	public boolean play()
	{
		// assume we are successful if playlistReader has entries
		return this.playlist.size() > 0;
	}
	
	/**
	 * Stores the client's buffer time under bufferLock. play() reads it each pass, so a change
	 * takes effect on the next pass.
	 */
	public void setBufferTime(int bufferTime)
	{
		synchronized(bufferLock)
		{
			this.bufferTime = bufferTime;
		}
	}

	/**
	 * Reads the buffer time through getBufferTime(false), returning 0 if
	 * PlaylistPlayer$NullPointerException is thrown.
	 */
	public int getBufferTime()
	{
		int result = 0;
		
		try
		{
			result = getBufferTime(false);
		}
		catch(PlaylistPlayer$NullPointerException npe)
		{}
		
		return result;
	}
	
	/**
	 * Reads bufferTime under bufferLock.
	 */
	public int getBufferTime(boolean flush)
	{
		int result = 0;
		synchronized(bufferLock)
		{
			result = this.bufferTime;
		}
		return result;
	}

	public void interruptPlay()
	{
		synchronized(stream)
		{
			this.cursor.setInterruptPlay();
		}
	}

	/**
	 * Requests a plain start: seek type NONE is queued, so the start branch reports a new play and
	 * fills the buffer.
	 */
	public void startPlay()
	{
		synchronized(stream)
		{
			this.cursor.setSeekType(SEEKTYPE_NONE);
			this.cursor.addSeekType(SEEKTYPE_NONE);
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
			// The throttling mode is re-read from the stream's player at every start.
			this.throttled = ((MediaStreamFilePlay)stream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay()
	{

	}

	/**
	 * Returns the duration of the IMediaReader instance in seconds
	 * @see IMediaReader#getDuration()
	 */
	public double length()
	{
		// Opens the current node's reader if needed and returns its duration converted from
		// milliseconds to seconds. The result is 0 when the reader cannot open or playback was
		// interrupted or shut down.
		double result = 0;
		
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node != null)
		{
			if (this.reader == null)
				this.reader = this.openReader(node);
			
			if (this.reader != null)
			{
				if (!this.reader.isOpen())
				{
					synchronized(this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
						{
							return result;
						}
						String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(root, node.getName());
						}
						catch (Exception ex)
						{
						}
					}
				}
				
				if (this.reader.isOpen())
				{
					result = this.reader.getDuration();
					// Reader duration is in milliseconds; dividing by 1000.0 gives seconds, for
					// example 90500 becomes 90.5.
					result /= 1000.0;
				}
			}
		}
		
		return result;
	}

	/**
	 * Returns the size of the IMediaReader source file of the current node
	 * @see IMediaReader#getLength()
	 */
	public long size()
	{
		// Same open-if-needed pattern as length(), returning the reader's byte length, or 0.
		long result = 0;
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node != null)
		{
			if (this.reader == null)
				this.reader = this.openReader(node);

			if (this.reader != null)
			{
				if (!this.reader.isOpen())
				{
					synchronized(stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
						{
							return result;
						}
						String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(root, node.getName());
						}
						catch (Exception ex)
						{
						}
					}
				}
				
				if (this.reader.isOpen())
				{
					result = this.reader.getLength();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Pushes information about the currently played back file(s) into the Logger Global values
	 */
	public void updateLoggingValues()
	{
		// Uses the node set for logging if any, opens its reader if needed, then publishes path,
		// extension, byte length, duration in seconds, node name, last timecode and file name as
		// global log values.
		PlaylistNode node = this.getCurrentNode();
		if (node != null)
		{
			if (this.reader == null)
				this.reader = this.openReader(node);
			
			if (this.reader != null)
			{
				if (!this.reader.isOpen())
				{
					synchronized(stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
						{
							return;
						}
						String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(root, node.getName());
						}
						catch (Exception ex)
						{
						}
					}
				}
				
				if (this.reader.isOpen())
				{
					WMSLoggerFactory.putGlobalLogValue(CodedInputStream$1.split(5 + (56 + (5 + 56)), ""), this.reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(CodedInputStream$1.split(3 * 25, ""), this.reader.getMediaExtension());
		
					WMSLoggerFactory.putGlobalLogValue(AbstractParser$1.equals(31 * 53, ""), new Long(this.reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(CodedInputStream$1.split(56 + 94, ""), new Double(this.reader.getDuration()/1000.0));
		
					WMSLoggerFactory.putGlobalLogValue(AbstractParser$1.equals(8 + (69 + (69 + 8)), ""), node.getName());
					if (WMSLoggerFactory.getGlobalLogValue(ByteString$2.subSequence("", 355 / 102)) != null)
					{
						WMSLoggerFactory.putGlobalLogValue(AbstractMessage$2.toString("", 47 + (31 + (31 + 47))), WMSLoggerFactory.getGlobalLogValue(CodedInputStream$1.split(28 + (6 + (28 + 6)), "")));
					}
					else
					{
						WMSLoggerFactory.putGlobalLogValue(ByteString$2.subSequence("", 59 * 3), node.getName());
					}
					if (!WMSLoggerFactory.isGlobalLogValueSet(AbstractMessage$2.toString("", 405 / 101)))
					{
						WMSLoggerFactory.putGlobalLogValue(AbstractMessageLite$1.startsWith("", 14 + (14 + 104 + 104), 70), new Long(this.cursor.getLastTC()));
					}
					
					// The file name is the client URI joined to the node name. A non-empty query
					// string is published and appended; otherwise the query values are removed so
					// stale ones do not linger.
					String fileName = this.stream.getClient().getUri() + "" + node.getName();
					WMSLoggerFactory.putGlobalLogValue(AbstractMessage$2.toString("", 43 + 103 + 103 + 43), fileName);
					String queryStr = node.getQueryStr();
					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(ByteString$2.subSequence("", 43 + (92 + (43 + 92))), queryStr);
						WMSLoggerFactory.putGlobalLogValue(ByteString$2.subSequence("", 86 + (21 + (86 + 21))), queryStr);
						fileName += "" + queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(ByteString$2.subSequence("", 66 + (57 + 66 + 57)));
						WMSLoggerFactory.removeGlobalLogValue(AbstractMessageLite$1.startsWith("", 37 * 39, 73));
					}
					WMSLoggerFactory.putGlobalLogValue(CodedInputStream$1.split(75 + (19 + (75 + 19)), ""), fileName);
				}
			}
		}
	}
	
	/**
	 * Returns the seek target of the cursor
	 */
	public int getSeekTarget()
	{
		// Returns the cursor's seek target, or 0 if PlaylistPlayer$NullPointerException is thrown.
		int result = 0;
		
		try
		{
			result = this.cursor.getSeekTarget();
		}
		catch(PlaylistPlayer$NullPointerException npe)
		{}
		
		return result;
	}
	

	/**
	 * Closes a reader still held when the player is collected, ignoring close errors.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (this.reader != null)
				this.reader.close();
			this.reader = null;
		}
		catch (Exception e)
		{}
		super.finalize();
	}

}
