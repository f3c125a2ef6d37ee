/*
 * Builds a client, a stream and a file player by hand, turns the command-line arguments into a
 * playlist, then calls PlaylistPlayer.play in a loop that appends each pass's bytes to one FLV
 * file. The loop ends when the stream's notifications contain playStop, or when ten seconds pass
 * with no output. Afterwards the player is shut down, and the notifications and the six byte and
 * packet counters are printed.
 */
package com.lanteza.wms.example;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.stream.file.Playlist;
import com.lanteza.wms.stream.file.PlaylistNode;
import com.lanteza.wms.stream.file.PlaylistPlayer;
import com.lanteza.wms.vhost.VHost;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Example host: plays a playlist of media files from the current folder into one FLV file, paced to
 * real time like a real client unless --unthrottled is given.
 * Usage: PlaylistExample [--unthrottled] out.flv name[,startMs[,lengthMs]]...
 * (no length plays to the end, a length of 0 the single frame at the start).
 */
public class PlaylistExample
{
	public static void main(String[] args) throws Exception
	{
		// first is the index of the output file argument: 1 when the flag leads, else 0. The flag
		// is recognised only in first place; anywhere else it is read as a file or node name.
		int first = args.length > 0 && args[0].equals("--unthrottled") ? 1 : 0;
		if (args.length < first + 2)
		{
			System.err.println("usage: PlaylistExample [--unthrottled] out.flv name[,startMs[,lengthMs]]...");
			System.exit(2);
		}

		Client client = new Client("rtmp://localhost/vod/");
		MediaStreamMap streams = new MediaStreamMap(new ApplicationInstance(System.getProperty("user.dir")), new VHost());
		MediaStream stream = new MediaStream("example", client, streams);
		MediaStreamFilePlay filePlay = new MediaStreamFilePlay();
		filePlay.setThrottled(first == 0);
		stream.setPlayer(filePlay);
		stream.setIsPlaying(true);

		Playlist playlist = new Playlist();
		for (int i = first + 1; i < args.length; i++)
		{
			String[] parts = args[i].split(",");
			PlaylistNode node = new PlaylistNode();
			node.setName(parts[0]);
			// The extension is the text after the last dot, and flv when there is no dot: clip.mp4
			// gives mp4, and a plain a gives flv.
			node.setStreamExt(parts[0].indexOf('.') < 0 ? "flv" : parts[0].substring(parts[0].lastIndexOf('.') + 1));
			if (parts.length > 1)
				node.setPlayStart(Double.parseDouble(parts[1]));
			if (parts.length > 2)
				node.setPlayLen(Double.parseDouble(parts[2]));
			playlist.addNode(node);
		}

		PlaylistPlayer player = new PlaylistPlayer(playlist, stream);
		player.startPlay();
		// The six counters are, in the order printed below: audio bytes, audio packets, video
		// bytes, video packets, metadata bytes and metadata packets.
		long[] stats = new long[6];
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(args[first])))
		{
			// This is the FLV file header: the signature, version 1, flags 5 for audio plus video,
			// and header length 9, followed by the zero previous-tag-size that comes before the
			// first tag.
			os.write(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 });
			// until the playlist stops, or nothing went out for 10 seconds (its last file is missing)
			long lastOutput = System.currentTimeMillis();
			while (!String.join(" ", stream.getNotifications()).contains("playStop") && System.currentTimeMillis() - lastOutput < 10000)
			{
				int size = player.play(stream, os, new AMFObj(), new AMFObj(), new AMFObj(), stats);
				if (size > 0)
				{
					// Every byte is reported as both sent and received, as for a client that keeps
					// up; the tuning tests show that unreceived bytes make the player drop frames.
					client.getWriteListener().reportSent(size, size);
					lastOutput = System.currentTimeMillis();
				}
				// Throttled, the loop polls every 100 ms; unthrottled, it does not wait between
				// passes.
				Thread.sleep(first == 0 ? 100 : 0);
			}
		}
		player.shutdown();

		for (String notification : stream.getNotifications())
			System.out.println(notification);
		System.out.println("stats (audio bytes, packets, video bytes, packets, metadata bytes, packets): " + Arrays.toString(stats));
	}
}
