/*
 * Builds the host side of the playlist tests and the FLV files they play. The constructor joins a
 * Client, a MediaStream and a MediaStreamFilePlay marked as playing; writeFlv puts files in the
 * folder, add queues nodes and start creates the PlaylistPlayer, which must come before any pass.
 * Each pass writes into out and reports its bytes as sent on the client's write listener. tags,
 * timecodes and frames parse out back into tags, and notifications reads what the stream was
 * notified.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The host's part in the tests, joined as the example joins it, plus FLV files written for them:
 * a video tag every 100 ms (a key frame every keyEvery ms, else inter frames at even and disposable
 * frames at odd 100 ms) and an audio tag at each 50 ms past it.
 */
class TestHost
{
	final Client client = new Client("rtmp://localhost/vod/");
	final MediaStream stream;
	final Playlist playlist = new Playlist();
	final MediaStreamFilePlay filePlay = new MediaStreamFilePlay();
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Handed to every play call and never reset, so the counts add up across all passes.
	 */
	final long[] stats = new long[6];
	PlaylistPlayer player = null;

	TestHost(Path folder)
	{
		// The folder becomes the application's stream storage path, so writeFlv must write the
		// tests' files there.
		this.stream = new MediaStream("test", this.client, new MediaStreamMap(new ApplicationInstance(folder.toString()), new VHost()));
		this.stream.setPlayer(this.filePlay);
		this.stream.setIsPlaying(true);
	}

	static void writeFlv(Path file, int durationMs, int keyEvery) throws IOException
	{
		// Room for the 13-byte header and 40 bytes per 50 ms slot. Each 100 ms pair of tags takes
		// 19 + 18 = 37 bytes, and the script tag 29. For 1000 ms that is 11 pairs, 13 + 29 + 407 =
		// 449 bytes, within the 933 allocated.
		ByteBuffer flv = ByteBuffer.allocate(13 + (durationMs / 50 + 3) * 40);
		// The FLV signature, version 1, flags 5 (audio and video), header size 9, then a 0
		// previous-tag size.
		flv.put(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 });
		// Script tag at 0 whose body is the AMF0 string onMetaData followed by an AMF0 null (5).
		putTag(flv, 18, 0, new byte[] { 2, 0, 10, 'o', 'n', 'M', 'e', 't', 'a', 'D', 'a', 't', 'a', 5 });
		for (int tc = 0; tc <= durationMs; tc += 100)
		{
			// The high nibble is the frame type. With keyEvery 1000: 0 and 1000 give key frames
			// (0x12), 200 gives an inter frame (0x22) and 100 a disposable one (0x32). Timecode 0
			// is always a key frame.
			putTag(flv, 9, tc, new byte[] { (byte)(tc % keyEvery == 0 ? 0x12 : tc % 200 == 0 ? 0x22 : 0x32), 1, 2, 3 });
			putTag(flv, 8, tc + 50, new byte[] { (byte)0x2e, 4, 5 });
		}
		// Only the bytes put so far are written, not the spare room at the end of the buffer.
		Files.write(file, Arrays.copyOf(flv.array(), flv.position()));
	}

	private static void putTag(ByteBuffer flv, int type, int tc, byte[] data)
	{
		// Type in the top byte over a 24-bit size. tc << 8 fills the three timestamp bytes and
		// leaves the extended byte 0, so timecodes from 2^24 up lose their high bits. Then a 0
		// stream id, the data, and a previous-tag size of 11 + data length.
		flv.putInt(type << 24 | data.length).putInt(tc << 8).put(new byte[3]).put(data).putInt(11 + data.length);
	}

	/**
	 * Returns the tags written so far as {type, timecode, data size, video frame type}
	 */
	List<long[]> tags()
	{
		List<long[]> tags = new ArrayList<long[]>();
		ByteBuffer in = ByteBuffer.wrap(this.out.toByteArray());
		// 15 bytes is the 11-byte header plus the 4-byte back pointer, so a tag too short for both
		// ends the parse.
		while (in.remaining() >= 15)
		{
			int typeAndSize = in.getInt();
			int tc = in.getInt();
			in.position(in.position() + 3);
			int size = typeAndSize & 0xFFFFFF;
			// The timecode joins its 24 low bits with the extended byte. The frame type is read by
			// absolute get, so the position stays at the data.
			tags.add(new long[] { typeAndSize >>> 24, (tc >>> 8) | (tc & 0xFF) << 24, size, size > 0 ? (in.get(in.position()) >> 4) & 0xF : 0 });
			in.position(in.position() + size + 4);
		}
		return tags;
	}

	/**
	 * Returns the timecodes of the tags of the type that hold data, of the video frame type unless that
	 * is 0, a tag repeated at one timecode once
	 */
	List<Long> timecodes(int type, int frameType)
	{
		List<Long> timecodes = new ArrayList<Long>();
		for (long[] tag : this.tags())
		{
			// Zero-size tags never count, and only a repeat right after the same timecode is
			// dropped.
			if (tag[0] == type && tag[2] > 0 && (frameType == 0 || tag[3] == frameType) && (timecodes.isEmpty() || timecodes.get(timecodes.size() - 1) != tag[1]))
				timecodes.add(tag[1]);
		}
		return timecodes;
	}

	/**
	 * Returns what was written: "a" when audio data, then the video frame types (1 key, 2 inter, 3 disposable)
	 */
	String frames()
	{
		String frames = "";
		for (long[] tag : this.tags())
		{
			String frame = tag[0] == 8 ? "a" : String.valueOf(tag[3]);
			// Each kind is kept once. Sorting puts digits before "a", so key and disposable video
			// with audio gives "13a".
			if ((tag[0] == 8 || tag[0] == 9) && tag[2] > 0 && frames.indexOf(frame) < 0)
				frames += frame;
		}
		char[] sorted = frames.toCharArray();
		Arrays.sort(sorted);
		return new String(sorted);
	}

	/**
	 * Returns the messages that the class's logger logs from now on at the level
	 */
	static List<String> logged(Class<?> cls, final Level level)
	{
		final List<String> messages = new ArrayList<String>();
		// The handler is never removed and only records of exactly this level are kept.
		Logger.getLogger(cls.getName()).addHandler(new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				if (record.getLevel() == level)
					messages.add(record.getMessage());
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		});
		return messages;
	}

	/**
	 * Returns from, from + 100, ... up to to
	 */
	static List<Long> every100(long from, long to)
	{
		List<Long> timecodes = new ArrayList<Long>();
		// Both ends are included: 0 to 300 gives 0, 100, 200, 300. When from is above to, the list
		// is empty.
		for (long tc = from; tc <= to; tc += 100)
			timecodes.add(tc);
		return timecodes;
	}

	PlaylistNode add(String name, int start, int len)
	{
		PlaylistNode node = new PlaylistNode();
		node.setName(name);
		node.setStreamExt("flv");
		node.setPlayStart(start);
		node.setPlayLen(len);
		this.playlist.addNode(node);
		return node;
	}

	PlaylistPlayer start(boolean throttled)
	{
		// Set before the player is made; each call replaces the player.
		this.filePlay.setThrottled(throttled);
		this.player = new PlaylistPlayer(this.playlist, this.stream);
		this.player.startPlay();
		return this.player;
	}

	/**
	 * Runs one pass; all its bytes go out at once unless delivered is false
	 */
	int pass(boolean delivered)
	{
		int size = this.player.play(this.stream, this.out, new AMFObj(), new AMFObj(), new AMFObj(), this.stats);
		// Reporting size as sent makes this the listener's last tracker. With delivered false the
		// bytes stay pending, as if not yet sent.
		if (size > 0 && delivered)
			this.client.getWriteListener().reportSent(size, size);
		return size;
	}

	int pass()
	{
		return this.pass(true);
	}

	/**
	 * Runs passes after clearing what was written so far
	 */
	void passes(int count)
	{
		// Cleared first, so tags and frames see only these passes.
		this.out.reset();
		for (int i = 0; i < count; i++)
			this.pass();
	}

	/**
	 * Runs passes until the playlist stops, at most max of them
	 */
	void playToStop(int max)
	{
		// Stops at the first playStop notification, checked before each pass.
		for (int i = 0; i < max && this.notifications("playStop").isEmpty(); i++)
			this.pass();
	}

	/**
	 * Returns the notifications of the given kinds
	 */
	List<String> notifications(String... kinds)
	{
		List<String> result = new ArrayList<String>();
		for (String notification : this.stream.getNotifications())
		{
			// The kind is the notification's first space-separated word.
			if (Arrays.asList(kinds).contains(notification.split(" ")[0]))
				result.add(notification);
		}
		return result;
	}
}
