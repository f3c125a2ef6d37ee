/*
 * Each test writes its own FLV files, builds a playlist through TestHost and plays it, then checks
 * the notifications and tag timecodes that come out. Together they cover how nodes follow one
 * another, how a node's range is cut, what a length of zero or a missing file does, how the first
 * fill is sized and what an empty playlist does.
 */
package com.lanteza.wms.stream.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaylistPlayerPlayTest
{
	@TempDir
	Path folder;

	@Test
	void playsTwoFilesOneAfterTheOther() throws Exception
	{
		TestHost host = new TestHost(this.folder);
		TestHost.writeFlv(this.folder.resolve("a.flv"), 2000, 1000);
		TestHost.writeFlv(this.folder.resolve("b.flv"), 1500, 1000);
		host.add("a.flv", 0, -1);
		// This name has no extension, and the notifications keep it as given: b.
		host.add("b", 0, -1);
		assertTrue(host.start(false).play());
		host.playToStop(50);

		// The status and stop notices carry 2050 and 3600. 2050 is a's last tag, and adding b's
		// 1550 ms on top gives 3600.
		assertEquals(Arrays.asList("playStart a.flv 0", "playStatus 1 2050", "playStart b 2050", "playStatus 2 3600", "playStop b 3600"), host.notifications("playStart", "playStatus", "playStop"));
		// b follows on from a's last tag, at 2050
		List<Long> video = TestHost.every100(0, 2000);
		video.addAll(TestHost.every100(2050, 3550));
		assertEquals(video, host.timecodes(9, 0));
		List<Long> audio = TestHost.every100(50, 2050);
		audio.addAll(TestHost.every100(2100, 3600));
		// Audio runs 50 ms after video in each file: a's audio goes from 50 to 2050, and b's,
		// shifted by 2050, from 2100 to 3600.
		assertEquals(audio, host.timecodes(8, 0));
	}

	@Test
	void playsANodeFromTheKeyFrameBeforeItsStartToItsEnd() throws Exception
	{
		TestHost host = new TestHost(this.folder);
		TestHost.writeFlv(this.folder.resolve("a.flv"), 4000, 1000);
		TestHost.writeFlv(this.folder.resolve("b.flv"), 1000, 1000);
		host.add("a.flv", 1500, 1000);
		host.add("b.flv", 0, -1);
		host.start(false);
		host.playToStop(50);

		// from the key frame at 1000 to the last frame before 2500, sent from 0, then all of b from the node's end at 1500
		List<Long> video = TestHost.every100(0, 1400);
		// The range of 1500 plus 1000 ends at 2500, so a's frames 1000 to 2400 go out as 0 to
		// 1400.
		video.addAll(TestHost.every100(1500, 2500));
		assertEquals(video, host.timecodes(9, 0));
	}

	@Test
	void playsTheSingleFrameAtTheStartForALengthOfZeroAndStops() throws Exception
	{
		TestHost host = new TestHost(this.folder);
		TestHost.writeFlv(this.folder.resolve("a.flv"), 4000, 1000);
		TestHost.writeFlv(this.folder.resolve("b.flv"), 1000, 1000);
		host.add("a.flv", 1300, 0);
		host.add("b.flv", 0, -1);
		host.start(false);
		host.pass();

		// one key frame (the one at 1000), sent at 0, and no audio
		assertEquals(Arrays.asList(0L), host.timecodes(9, 0));
		assertEquals("1", host.frames());
		host.passes(5);
		assertEquals(0, host.out.size());
		// b is never started: playStop comes right after a's single frame, at 0.
		assertEquals(Arrays.asList("playStart a.flv 0", "playStatus 2 0", "playStop a.flv 0"), host.notifications("playStart", "playStatus", "playStop"));
	}

	@Test
	void sendsStreamNotFoundOnceAndGoesOn() throws Exception
	{
		TestHost host = new TestHost(this.folder);
		TestHost.writeFlv(this.folder.resolve("a.flv"), 1000, 1000);
		host.add("missing.flv", 0, -1);
		host.add("a.flv", 0, -1);
		host.start(false);
		host.playToStop(50);
		// The missing first node is skipped without sending data, and a plays from 0.
		assertEquals(TestHost.every100(0, 1000), host.timecodes(9, 0));
		host.player.reset(true);
		host.pass();
		host.pass();

		// streamNotFound appears only once in total; playing again after reset(true) does not send
		// it a second time.
		assertEquals(Arrays.asList("streamNotFound missing.flv", "playStart a.flv 0", "playStop a.flv 1050", "playReset a.flv", "playStart a.flv 0"), host.notifications("streamNotFound", "playStart", "playStop", "playReset"));
	}

	@Test
	void fillsTheFirstPassToTheLargerOfBufferTimeAndDefault() throws Exception
	{
		TestHost.writeFlv(this.folder.resolve("a.flv"), 12000, 1000);
		List<Long> lastVideo = new ArrayList<Long>();
		// buffer time and node start: the fill is counted from the start, also past the max TC limit (8000)
		for (int[] bufferAndStart : new int[][] { { 3000, 0 }, { 1000, 0 }, { 0, 0 }, { 1000, 9000 } })
		{
			TestHost host = new TestHost(this.folder);
			host.add("a.flv", bufferAndStart[1], -1);
			host.start(true).setBufferTime(bufferAndStart[0]);
			host.pass();
			List<Long> video = host.timecodes(9, 0);
			lastVideo.add(video.get(video.size() - 1));
		}
		// Traced values: a buffer of 3000 fills to 3000, 1000 to 2000, and 0 only to 1000. From a
		// start of 9000 the fill again reaches 2000 past the start, even though 11000 is beyond
		// the limit.
		assertEquals(Arrays.asList(3000L, 2000L, 1000L, 2000L), lastVideo);
	}

	@Test
	void emptyPlaylistDoesNotPlay() throws Exception
	{
		TestHost host = new TestHost(this.folder);
		// An empty playlist is not an error: play() returns false and passes do nothing.
		assertFalse(host.start(true).play());
		assertEquals(0, host.pass());
		assertEquals(0, host.out.size());
	}
}
