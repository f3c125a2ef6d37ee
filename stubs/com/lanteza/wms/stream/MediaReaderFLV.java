package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's FLV media reader: it reads the tags of an FLV file and writes them to the
 * client's stream as FLV tags through StreamUtils, at their timecode plus the cursor's start TC offset.
 * A stream position is the index of a tag.
 */
public class MediaReaderFLV implements IMediaReader
{
	private static final byte[] ON_METADATA = { 2, 0, 10, 'o', 'n', 'M', 'e', 't', 'a', 'D', 'a', 't', 'a' };

	private String ext = null;
	private String path = null;
	private long length = 0;
	private List<Tag> tags = null;
	private int index = 0;
	private int[] header = new int[3];

	static class Tag
	{
		int type = 0;
		long timecode = 0;
		byte[] data = null;

		int getFrameType()
		{
			return this.data.length > 0 ? (this.data[0] >> 4) & 0x0F : 0;
		}

		boolean isKeyFrame()
		{
			return this.type == 9 && this.getFrameType() == 1;
		}
	}

	static class Position implements IMediaReaderStreamPosition
	{
		int index = 0;

		Position(int index)
		{
			this.index = index;
		}

		public boolean isValid()
		{
			return this.index >= 0;
		}
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String ext, String root, String name)
	{
		this.ext = ext;
	}

	/**
	 * Opens root/name, or root/name.ext when the name has no extension; stays closed when the file
	 * cannot be read or is not FLV
	 */
	public void open(String root, String name)
	{
		File file = new File(root, name.indexOf('.') < 0 ? name + "." + this.ext : name);
		this.path = file.getPath();
		this.tags = null;
		this.index = 0;
		try
		{
			ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
			if (in.remaining() < 9 || in.get() != 'F' || in.get() != 'L' || in.get() != 'V')
				return;
			in.position(in.getInt(5) + 4);
			List<Tag> fileTags = new ArrayList<Tag>();
			while (in.remaining() >= 11)
			{
				Tag tag = new Tag();
				int typeAndSize = in.getInt();
				int timecode = in.getInt();
				in.position(in.position() + 3);
				tag.type = typeAndSize >>> 24 & 0x1F;
				tag.timecode = (timecode >>> 8) | (timecode & 0xFF) << 24;
				tag.data = new byte[typeAndSize & 0xFFFFFF];
				if (in.remaining() < tag.data.length)
					break;
				in.get(tag.data);
				in.position(Math.min(in.limit(), in.position() + 4));
				fileTags.add(tag);
			}
			this.length = in.limit();
			this.tags = fileTags;
		}
		catch (IOException e)
		{
		}
	}

	public void close()
	{
		this.tags = null;
	}

	public boolean isOpen()
	{
		return this.tags != null;
	}

	/**
	 * Finds among the video key frames the one at or before the timecode (types 1 and 4, or the first one
	 * after it when none is before), at or after it (type 2) or nearest to it (type 3), and the first tag at
	 * or after the timecode (or the end); null when there are no tags
	 */
	public PlaylistSeekResult seek(long timecode, int type)
	{
		if (this.tags == null || this.tags.isEmpty())
			return null;
		int before = -1;
		int after = -1;
		int streamIndex = this.tags.size();
		for (int i = this.tags.size() - 1; i >= 0; i--)
		{
			Tag tag = this.tags.get(i);
			if (tag.timecode >= timecode)
				streamIndex = i;
			if (tag.isKeyFrame() && tag.timecode >= timecode)
				after = i;
			if (tag.isKeyFrame() && tag.timecode <= timecode && before < 0)
				before = i;
		}
		int videoIndex = type == 2 || before < 0 ? after : before;
		if (type == 3 && (before < 0 || (after >= 0 && this.tags.get(after).timecode - timecode < timecode - this.tags.get(before).timecode)))
			videoIndex = after;
		long resultTimecode = streamIndex < this.tags.size() ? this.tags.get(streamIndex).timecode : this.getDuration();
		if (videoIndex < 0)
			return new PlaylistSeekResult(resultTimecode, -1, new Position(streamIndex), null);
		return new PlaylistSeekResult(resultTimecode, this.tags.get(videoIndex).timecode, new Position(streamIndex), new Position(videoIndex));
	}

	public void rewind()
	{
		this.index = 0;
	}

	public IMediaReaderStreamPosition getStreamPosition()
	{
		return new Position(this.index);
	}

	public void setStreamPosition(IMediaReaderStreamPosition position)
	{
		this.index = ((Position)position).index;
	}

	public void startPlayback()
	{
	}

	/**
	 * Returns the timecode of the last tag, 0 when there is none
	 */
	public long getDuration()
	{
		if (this.tags == null || this.tags.isEmpty())
			return 0;
		return this.tags.get(this.tags.size() - 1).timecode;
	}

	public long getLength()
	{
		return this.length;
	}

	public String getPath()
	{
		return this.path;
	}

	public String getMediaExtension()
	{
		return this.ext;
	}

	/**
	 * Returns the bodies of the file's onMetaData script tags
	 */
	public List<ByteBuffer> getMetadata()
	{
		if (this.tags == null)
			return null;
		List<ByteBuffer> metadata = new ArrayList<ByteBuffer>();
		for (Tag tag : this.tags)
		{
			if (tag.type == 18 && tag.data.length >= ON_METADATA.length && ByteBuffer.wrap(tag.data, 0, ON_METADATA.length).equals(ByteBuffer.wrap(ON_METADATA)))
				metadata.add(ByteBuffer.wrap(tag.data));
		}
		return metadata;
	}

	/**
	 * Writes the audio and video tags from the current position up to the write control's max TC, less
	 * the audio it skips or filters, the video frame types outside its filter, and the video before a
	 * key frame while the cursor waits for one; script tags are left to the player. The cursor's last
	 * timecode follows every tag read, written or dropped
	 */
	public int writePackets(IMediaStream stream, OutputStream os, AMFObj dataObj, AMFObj audioObj, AMFObj metaDataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings, boolean resetPlayPipe)
	{
		int outSize = 0;
		while (this.index < this.tags.size() && this.tags.get(this.index).timecode <= writeControl.getMaxTC())
		{
			Tag tag = this.tags.get(this.index++);
			cursor.setLastTC(tag.timecode);
			if (tag.type == 8 && (writeControl.isSkipAudio() || writeControl.isAudioFilter()))
				continue;
			if (tag.type == 9)
			{
				if ((writeControl.getVideoFilter() & (1 << (tag.getFrameType() - 1))) == 0)
					continue;
				if (cursor.isWaitForKeyFrame() && !tag.isKeyFrame())
					continue;
				cursor.setWaitForKeyFrame(false);
			}
			if (tag.type == 8 || tag.type == 9)
				outSize += this.write(tag, tag.timecode, stream, os, cursor, writeControl, results, stats);
		}
		if (this.index >= this.tags.size())
			results.setHitEnd(true);
		return outSize;
	}

	/**
	 * Writes the key frame at the current position at the cursor's forced video timecode
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream os, AMFObj dataObj, AMFObj audioObj, AMFObj metaDataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings, boolean resetPlayPipe)
	{
		if (this.index >= this.tags.size() || !this.tags.get(this.index).isKeyFrame())
			return 0;
		return this.write(this.tags.get(this.index), cursor.getForceVideoTC(), stream, os, cursor, writeControl, results, stats);
	}

	public int sendZeroLengthPacket(int type, long timecode, boolean isAbsolute, IMediaStream stream, OutputStream os, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, boolean resetPlayPipe)
	{
		this.header[0] = type;
		this.header[1] = 0;
		this.header[2] = (int)timecode;
		return StreamUtils.directOutput(null, this.header, isAbsolute, stream.getSrc(), os, amfObj, null, writeControl.getChunkSize());
	}

	private int write(Tag tag, long timecode, IMediaStream stream, OutputStream os, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats)
	{
		this.header[0] = tag.type;
		this.header[1] = tag.data.length;
		this.header[2] = (int)(timecode + cursor.getStartTCOffset());
		int size = StreamUtils.directOutput(tag.data, this.header, true, stream.getSrc(), os, null, null, writeControl.getChunkSize());
		int stat = tag.type == 8 ? 0 : 2;
		stats[stat] += size;
		stats[stat + 1]++;
		if (tag.type == 8)
		{
			cursor.setLastAudioTC(timecode);
			results.incAudioPackets();
		}
		else
		{
			cursor.setLastVideoTC(timecode);
			results.incVideoPackets();
		}
		if (results.getFirstTC() < 0)
			results.setFirstTC(timecode);
		results.setLastTC(timecode);
		return size;
	}
}
